/*
 * Stand-in for the device's media player behind Manager.createPlayer("http://..."): connects at
 * creation, downloads the bytes on realize and plays them by the media clock (no sound device);
 * the duration is a WAV's own, else 10 s. Volume is kept by its VolumeControl.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.media.control.VolumeControl;

final class HttpPlayer extends ClockPlayer implements VolumeControl {

    /** Content types this player takes; the extensions are guessed when the server names none. */
    static final String[] TYPES = {"audio/x-wav", "audio/wav", "audio/mpeg", "audio/amr",
        "audio/aac", "audio/mp4", "audio/midi", "video/mp4", "video/3gpp", "video/mpeg"};

    private static final String[] EXTENSIONS = {"wav", "", "mp3", "amr", "aac", "m4a", "mid",
        "mp4", "3gp", "mpg"};

    private static final long DEFAULT_DURATION = 10000000L;

    private final HttpURLConnection connection;

    private final String type;

    private int level = 100;

    private boolean muted;

    HttpPlayer(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        if (code >= 400) {
            throw new IOException("HTTP " + code + " for " + url);
        }
        String header = connection.getContentType();
        String guess = header == null ? "" : header.split(";")[0].trim().toLowerCase();
        if (!guess.startsWith("audio/") && !guess.startsWith("video/")) {
            String path = connection.getURL().getPath().toLowerCase();
            for (int i = 0; i < TYPES.length; i++) {
                if (EXTENSIONS[i].length() > 0 && path.endsWith("." + EXTENSIONS[i])) {
                    guess = TYPES[i];
                }
            }
        }
        // Any type is kept, even one outside TYPES or not audio/video at all, and the result is
        // null when the server names none and no extension matches; a device's
        // Manager.createPlayer instead throws MediaException for content it cannot play.
        type = guess.length() == 0 ? null : guess;
    }

    void doRealize() throws MediaException {
        byte[] data;
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (IOException ex) {
            throw new MediaException(ex.toString());
        } finally {
            connection.disconnect();
        }
        long wav = wavDuration(data);
        duration = wav > 0 ? wav : DEFAULT_DURATION;
    }

    String contentType() {
        return type;
    }

    /** Microseconds of a RIFF/WAVE file's data chunk at its byte rate, or -1. */
    private static long wavDuration(byte[] d) {
        if (d.length < 12 || !"RIFF".equals(new String(d, 0, 4))
                || !"WAVE".equals(new String(d, 8, 4))) {
            return -1;
        }
        long byteRate = 0;
        for (int p = 12; p + 8 <= d.length; ) {
            String id = new String(d, p, 4);
            long size = int32(d, p + 4);
            if ("fmt ".equals(id) && p + 20 <= d.length) {
                byteRate = int32(d, p + 16);
            } else if ("data".equals(id) && byteRate > 0) {
                return Math.min(size, d.length - p - 8) * 1000000L / byteRate;
            }
            if (p + 8 + size > d.length) {
                break;
            }
            p += (int) (8 + size + (size & 1));
        }
        return -1;
    }

    private static long int32(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16
                | (long) (d[p + 3] & 0xff) << 24;
    }

    public synchronized void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int setLevel(int value) {
        value = Math.max(0, Math.min(value, 100));
        if (value != level) {
            level = value;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }
}
