package com.galririo.http;

public final class CipherException extends Exception {
    /**
     * Constructor CipherException
     *
     */
    public CipherException() {
    }

    /**
     * Constructor CipherException
     *
     * @param s
     *            the exception message
     */
    public CipherException(String s) {
        super(s);
    }
}
