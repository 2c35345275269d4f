/*
 * Stand-in for the JSR-135 Manager (shadows microemu-midp's, whose createPlayer(String) returns
 * null): a camera player for "capture://..." and a clock-driven player for http(s) media.
 */
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

/**
 * Chooses a player by the locator's lowercased prefix (capture video or image, http or https) and
 * plays tones through one lazily created PCTone.
 */
public final class Manager {

    private static PCTone tone;

    static {
        // The camera's snapshot encodings, as a device reports them, unless the run sets its own.
        if (System.getProperty("video.snapshot.encodings") == null) {
            StringBuffer list = new StringBuffer();
            int[] sizes = {160, 120, 320, 240, 640, 480, 1152, 864};
            for (int e = 0; e < 2; e++) {
                for (int i = 0; i < sizes.length; i += 2) {
                    list.append(list.length() == 0 ? "" : " ").append("encoding=")
                            .append(e == 0 ? "jpeg" : "png").append("&width=").append(sizes[i])
                            .append("&height=").append(sizes[i + 1]);
                }
            }
            System.setProperty("video.snapshot.encodings", list.toString());
        }
    }

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        // Null gives only the HTTP types here, while JSR-135 returns every supported type.
        if (protocol == null || "http".equals(protocol) || "https".equals(protocol)) {
            return HttpPlayer.TYPES.clone();
        }
        return "capture".equals(protocol) ? new String[] {"image/jpeg", "image/png"} : new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        String lower = locator.toLowerCase();
        if (lower.startsWith("capture://video") || lower.startsWith("capture://image")) {
            return new CapturePlayer();
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return new HttpPlayer(locator);
        }
        throw new MediaException("Cannot create a player for " + locator);
    }

    public static synchronized void playTone(int note, int duration, int volume)
            throws MediaException {
        if (tone == null) {
            tone = new PCTone();
        }
        tone.play(note, duration, volume);
    }
}
