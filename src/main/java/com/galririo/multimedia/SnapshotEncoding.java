package com.galririo.multimedia;

import com.galririo.common.TextUtils;

import java.util.Vector;

/**
 * Thin wrapper around snapshot encoding.
 *
 */
public final class SnapshotEncoding {

    private String encoding = null;

    /**
     * -1 marks a dimension that is absent from the spec or not a valid number.
     */
    int height = -1;

    int width = -1;

    private String spec = null;

    /** The encoding property name. */
    private static final String PROP_ENCODING = "encoding";

    /** The width property name. */
    private static final String PROP_WIDTH = "width";

    /** The height property name. */
    private static final String PROP_HEIGHT = "height";

    /**
     * Gets encoding (raw string).
     * @return encoding (raw string).
     */
    public final String getEncoding() {
        return encoding;
    }

    /**
     * Gets encoding specification.
     * @return encoding specification. 
     */
    public final String getSpec() {
        return spec;
    }

    /**
     * The encoding string is slightly different to mime type. For example 
     * instead of using "image/jpeg", "jpeg" should be used. This allows 
     * additional parameters to be added (as key/value pairs).
     * @param encodingString encoding spec.
     * @throws EncodingException if passed encodingString is invalid.
     */
    public SnapshotEncoding(final String encodingString) throws EncodingException {
        System.out.println("SnapshotEncoding: " + encodingString);
        // Null is rejected before splitting. Otherwise the spec is split on & into key=value
        // pairs, for example "encoding=jpeg&width=640&height=480".
        if (encodingString == null) {
            throw new EncodingException("NULL");
        }
        Vector pairs = TextUtils.split(encodingString, "&");
        for (int i = 0; pairs != null && i < pairs.size(); i++) {
            Vector parts = TextUtils.split((String) pairs.elementAt(i), "=");
            // Pairs without exactly two parts around = are skipped. Keys and values are trimmed.
            if (parts.size() != 2) {
                continue;
            }
            parseParameter(((String) parts.elementAt(0)).trim(), ((String) parts.elementAt(1)).trim());
        }
        // Only the encoding key is required; width and height may remain -1.
        if (encoding == null) {
            throw new EncodingException(encodingString);
        }
        spec = encodingString;
    }

    /**
     * Unknown keys are ignored, and a later duplicate key overrides an earlier one. A value that
     * is not a number leaves the previous width or height in place.
     */
    private void parseParameter(final String key, final String value) {
        if (PROP_ENCODING.equals(key)) {
            encoding = value;
        } else if (PROP_WIDTH.equals(key)) {
            try {
                width = Integer.parseInt(value);
            } catch (Exception ex) {
            }
        } else if (PROP_HEIGHT.equals(key)) {
            try {
                height = Integer.parseInt(value);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Gets associated image size.
     * @return image size.
     */
    public final Size getSize() {
        // Returns a new Size on each call. With both dimensions missing it is -1 by -1, whose area
        // is 1 and which is not empty.
        return new Size(width, height);
    }

    /**
     * Gets associated encoding mime type.
     * @return encoding mime type.
     */
    public final String getMimeType() {
        // jpeg and png keep the spec's own casing, so "JPEG" gives "image/JPEG". Encodings not
        // listed fall back to image/jpeg.
        if ("jpeg".equalsIgnoreCase(encoding) || "png".equalsIgnoreCase(encoding)) {
            return new StringBuffer().append("image/").append(encoding).toString();
        } else if ("gray8".equalsIgnoreCase(encoding)) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    /**
     * Gets associated encoding file extension.
     * @return encoding file extension.
     */
    public final String getFileExtension() {
        // Matches getMimeType: encodings not listed default to jpg.
        if ("jpeg".equalsIgnoreCase(encoding)) {
            return "jpg";
        } else if ("png".equalsIgnoreCase(encoding)) {
            return "png";
        } else if ("gray8".equalsIgnoreCase(encoding)) {
            return "gif";
        }
        return "jpg";
    }

}
