package com.galririo.multimedia;

import com.galririo.common.TextUtils;

import java.util.Vector;

/**
 * Definitions of snapshot config and size predefinitions.
 */

public final class SnapshotConfig {

    /** Default capture size */
    public static final Size DEFAULT_SIZE = new Size(640, 480);

    /** Tiny capture size */
    public static final Size TINY_SIZE = new Size(160, 120);

    /** Small capture size */
    public static final Size SMALL_SIZE = new Size(320, 240);

    /** Medium capture size */
    public static final Size MEDIUM_SIZE = new Size(640, 480);

    /** Large capture size */
    public static final Size LARGE_SIZE = new Size(1152, 864);

    private static final Size HI_RES_SIZE = new Size(1600, 1200);

    private static final Size LANDSCAPE_SIZE = new Size(640, 480);

    private static final Size PORTRAIT_SIZE = new Size(480, 640);

    /**
     * Returns a snapshot encoding for the requested size.
     * <p>
     * This uses the system property "video.snapshot.encodings". A JPEG
     * encoding is preferred, then PNG, then any other format; within a
     * format an encoding whose area equals the requested size is preferred.
     * 
     * @param sizeName requested size: "tiny", "small", "medium", "large"
     *        (or "t", "s", "m", "l") or "WIDTHxHEIGHT".
     * @return snapshot encoding, or null if none is available.
     */
    public static SnapshotEncoding pickEncoding(final String sizeName) {
        // Input that is not recognised or cannot be parsed falls back to DEFAULT_SIZE, so a
        // non-null size is always passed on.
        return chooseEncoding(parseSize(sizeName));
    }

    /**
     * Reads the space-separated encodings property. A missing property, or an exception while
     * reading it, leaves no candidates, so null is returned.
     */
    private static SnapshotEncoding chooseEncoding(final Size size) {
        String encodings = null;
        try {
            encodings = System.getProperty("video.snapshot.encodings");
        } catch (Exception ex) {
            // ignore
        }
        Vector supportedEncodings = null;
        if (encodings != null) {
            supportedEncodings = TextUtils.split(encodings, " ");
        }

        SnapshotEncoding jpgEnc = null;
        SnapshotEncoding pngEnc = null;
        SnapshotEncoding otherEnc = null;
        SnapshotEncoding bestSizeEnc = null;

        for (int i = 0; supportedEncodings != null && 
                i < supportedEncodings.size(); i++) {
            try {
                // Entries the SnapshotEncoding constructor rejects are skipped.
                SnapshotEncoding enc = new SnapshotEncoding((String) supportedEncodings.elementAt(i));
                // Only the area is compared, so 480x640 matches a 640x480 request. A matching
                // entry overrides the earlier pick for its format, so the last matching entry per
                // format wins.
                if (enc.getSize().area() == size.area()) {
                    if ("jpeg".equalsIgnoreCase(enc.getEncoding())) {
                        jpgEnc = enc;
                    } else if ("png".equalsIgnoreCase(enc.getEncoding())) {
                        pngEnc = enc;
                    } else {
                        otherEnc = enc;
                    }

                    if (bestSizeEnc == null) {
                        bestSizeEnc = enc;
                    } else if (!enc.getSize().isEmpty() && 
                            enc.getSize().area() < bestSizeEnc.getSize().area()) {
                        bestSizeEnc = enc;
                    }
                } else {
                    // A non-matching entry fills a format slot only while it is empty. It never
                    // displaces a size match, and a later size match can still replace it.
                    if (jpgEnc == null && "jpeg".equalsIgnoreCase(enc.getEncoding())) {
                        jpgEnc = enc;
                    } else if (pngEnc == null && "png".equalsIgnoreCase(enc.getEncoding())) {
                        pngEnc = enc;
                    } else if (otherEnc == null) {
                        otherEnc = enc;
                    }
                }
            } catch (final EncodingException ex) {
                // ignore invalid encoding
            }
        }

        // Format outranks size: any JPEG entry is returned before a PNG entry of exactly the
        // requested area.
        if (jpgEnc != null) {
            return jpgEnc;
        }
        if (pngEnc != null) {
            return pngEnc;
        }
        if (otherEnc != null) {
            return otherEnc;
        }
        return null;
    }

    /**
     * Keywords are case-insensitive. Anything else is read as WIDTHxHEIGHT split on a lowercase x,
     * so "800x600" gives 800x600. A wrong token count or a non-numeric part gives DEFAULT_SIZE.
     */
    private static Size parseSize(final String sizeName) {
        if (sizeName == null) {
            return DEFAULT_SIZE;
        } else if ("tiny".equalsIgnoreCase(sizeName) || "t".equalsIgnoreCase(sizeName)) {
            return TINY_SIZE;
        } else if ("large".equalsIgnoreCase(sizeName) || "l".equalsIgnoreCase(sizeName)) {
            return LARGE_SIZE;
        } else if ("small".equalsIgnoreCase(sizeName) || "s".equalsIgnoreCase(sizeName)) {
            return SMALL_SIZE;
        } else if ("medium".equalsIgnoreCase(sizeName) || "m".equalsIgnoreCase(sizeName)) {
            return MEDIUM_SIZE;
        } else {
            Vector tokens = TextUtils.split(sizeName, "x");
            if (tokens != null && tokens.size() == 2) {
                try {
                    int w = Integer.parseInt((String) tokens.elementAt(0));
                    int h = Integer.parseInt((String) tokens.elementAt(1));
                    return new Size(w, h);
                } catch (final Exception ex) {
                    return DEFAULT_SIZE;
                }
            } else {
                return DEFAULT_SIZE;
            }
        }
    }

    /**
     * Returns default encoding ("image/jpeg") with size: 640x480.
     * @return default encoding.
     */
    public static SnapshotEncoding defaultEncoding() {
        // The fixed spec carries an encoding key, which is the only key the constructor requires.
        try {
            return new SnapshotEncoding("encoding=jpeg&width=640&height=480");
        } catch (EncodingException ex) {
            //impossible
        }
        return null;
    }

}
