package com.galririo.ui;

/**
 * UnsupportedCommandException is thrown when a command is not supported.
 *
 */
public final class UnsupportedCommandException extends Exception {

    /**
     * Construct UnsupportedCommandException with error code.
     * @param errorCode unique error code.
     */
    public UnsupportedCommandException(final byte errorCode) {
        // The error code is not kept, so every instance carries the same message.
        super("Command is not supported.");
    }

}
