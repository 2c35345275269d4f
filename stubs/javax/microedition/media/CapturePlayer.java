/*
 * Stand-in for the device camera behind Manager.createPlayer("capture://video"): a live player
 * whose VideoControl snapshots are generated test pictures of the asked encoding and size
 * ("encoding=jpeg&width=640&height=480"; any javax.imageio format), with the JSR-234 focus, zoom
 * and exposure controls, whose settings show in the picture.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.amms.control.camera.ExposureControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer extends ClockPlayer
        implements VideoControl, FocusControl, ZoomControl, ExposureControl {

    private static final int[] ISOS = {100, 200, 400, 800};

    private static final String[] METERINGS = {"matrix", "center-weighted", "spot"};

    private boolean macro;
    private int focus = AUTO;
    private int opticalZoom = 100;
    private int digitalZoom = 100;
    private int iso = 100;
    private String metering = METERINGS[0];
    private int shots;

    /**
     * The body is empty, so realizing never fails and the duration stays TIME_UNKNOWN, which makes
     * the player a live source that setMediaTime refuses; a device's capture player can fail here
     * with MediaException when it cannot get the camera.
     */
    void doRealize() {
    }

    String contentType() {
        return "video/x-camera";
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        // JSR-135 throws IllegalStateException when initDisplayMode has not been called; this stub
        // checks only that the player is realized.
        checkRealized();
        String encoding = "png";
        int width = 640;
        int height = 480;
        String[] pairs = (imageType == null ? "" : imageType).split("&");
        try {
            for (int i = 0; i < pairs.length; i++) {
                String[] kv = pairs[i].split("=");
                if (kv.length != 2) {
                    continue;
                }
                String key = kv[0].trim();
                if ("encoding".equals(key)) {
                    encoding = kv[1].trim().toLowerCase();
                } else if ("width".equals(key)) {
                    width = Integer.parseInt(kv[1].trim());
                } else if ("height".equals(key)) {
                    height = Integer.parseInt(kv[1].trim());
                }
            }
        } catch (NumberFormatException ex) {
            throw new MediaException("Bad image type " + imageType);
        }
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096
                || !ImageIO.getImageWritersByFormatName(encoding).hasNext()) {
            throw new MediaException("Unsupported image type " + imageType);
        }
        BufferedImage image = picture(width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, encoding, out);
        } catch (IOException ex) {
            throw new MediaException(ex.toString());
        }
        return out.toByteArray();
    }

    /** A test picture: gradient, a target scaled by the zoom, and the camera settings as text. */
    private synchronized BufferedImage picture(int width, int height) {
        shots++;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float light = Math.min(1f, 0.4f + iso / 1600f);
        g.setPaint(new GradientPaint(0, 0, new Color(0.2f * light, 0.4f * light, 0.8f * light),
                width, height, new Color(0.9f * light, 0.8f * light, 0.3f * light)));
        g.fillRect(0, 0, width, height);
        int zoom = opticalZoom * digitalZoom / 100;
        int radius = Math.min(width, height) * zoom / 400;
        g.setColor(Color.WHITE);
        for (int r = radius; r > 0; r -= Math.max(2, radius / 4)) {
            g.drawOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 20)));
        int line = g.getFontMetrics().getHeight();
        String[] text = {"Camera #" + shots + " " + width + "x" + height,
            "zoom " + zoom + "% ISO " + iso + " " + metering + (macro ? " macro" : "")
                + (focus == AUTO ? " AF" : focus == AUTO_LOCK ? " AF-L" : " " + focus + "mm"),
            new Date().toString()};
        for (int i = 0; i < text.length; i++) {
            g.drawString(text[i], line / 2, line * (i + 1));
        }
        g.dispose();
        return image;
    }

    /**
     * This is fixed to true here, as is isAutoFocusSupported, whatever the settings; on a device
     * both report what the camera really has.
     */
    public boolean isMacroSupported() {
        return true;
    }

    public boolean getMacro() {
        return macro;
    }

    public void setMacro(boolean enable) {
        macro = enable;
    }

    public boolean isAutoFocusSupported() {
        return true;
    }

    public int setFocus(int distance) throws MediaException {
        if (distance != AUTO && distance != AUTO_LOCK && distance <= 0) {
            throw new MediaException("Unsupported focus " + distance);
        }
        focus = distance;
        return focus;
    }

    /**
     * The maxima are fixed here at 300 optical and 400 digital, where 100 means no zoom, so the
     * combined zoom drawn in the picture ranges from 100 to 1200; a device reports its own limits.
     */
    public int getMaxOpticalZoom() {
        return 300;
    }

    public int setOpticalZoom(int level) {
        opticalZoom = Math.max(100, Math.min(level, getMaxOpticalZoom()));
        return opticalZoom;
    }

    public int getMaxDigitalZoom() {
        return 400;
    }

    public int setDigitalZoom(int level) {
        digitalZoom = Math.max(100, Math.min(level, getMaxDigitalZoom()));
        return digitalZoom;
    }

    public int[] getSupportedISOs() {
        return ISOS.clone();
    }

    public void setISO(int value) throws MediaException {
        for (int i = 0; i < ISOS.length; i++) {
            if (ISOS[i] == value) {
                iso = value;
                return;
            }
        }
        throw new MediaException("Unsupported ISO " + value);
    }

    public String[] getSupportedLightMeterings() {
        return METERINGS.clone();
    }

    public void setLightMetering(String value) {
        for (int i = 0; i < METERINGS.length; i++) {
            if (METERINGS[i].equals(value)) {
                metering = value;
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported metering " + value);
    }
}
