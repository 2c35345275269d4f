package com.galririo.multimedia;

/**
 * Invalid snapshot encoding exception.
 *
 */
public final class EncodingException extends Exception {

    /**
     * Default constructor.
     */
    public EncodingException() {
    }

    /**
     * Instantiates an exception.
     * @param message the detail message.
     */
    public EncodingException(final String message) {
        // SnapshotEncoding passes the rejected spec here, or "NULL" for a null spec.
        super(message);
    }

}
