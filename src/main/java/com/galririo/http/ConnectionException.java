package com.galririo.http;

/**
 * This exception will be thrown when a generic connection exception happens
 */
public final class ConnectionException extends Exception {
    /**
     * the deep-nested exception
     */
    Exception cause = null;

    /**
     * Constructor ConnectionException
     *
     */
    public ConnectionException() {
    }

    /**
     * Constructor ConnectionException
     *
     * @param e
     *            the exception cause
     */
    public ConnectionException(Exception e) {
        super("Http error");

        cause = e;
    }

    /**
     * Method getCause
     *
     * @return the nested exception
     */
    public final Exception getCause() {
        return cause;
    }
}
