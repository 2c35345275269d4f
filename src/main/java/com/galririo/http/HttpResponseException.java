package com.galririo.http;

import com.galririo.common.MessageBundle;

/**
 * This exception will be thrown when a response code other than 200 is
 * returned from server
 */
public final class HttpResponseException extends Exception {
    /**
     * the HTTP response status code
     */
    int statusCode = -1;

    /** To contain raw bytes of the response data */
    private byte[] responseBody = null;

    /**
     * Constructor HttpResponseException
     *
     */
    public HttpResponseException() {
    }

    /**
     * Constructor HttpResponseException
     *
     * @param msg
     *            the message
     */
    public HttpResponseException(String msg) {
        super(msg);
    }

    /**
     * Constructor HttpResponseException
     *
     * @param statusCode
     *            the HTTP response status code
     * @param msg
     *            the specified message
     * @param responseBody
     *            the raw response data
     */
    public HttpResponseException(int statusCode, String msg, byte[] responseBody) {
        super(msg);

        this.responseBody = responseBody;
        this.statusCode = statusCode;
    }

    /**
     * Returns the exception text.
     *
     * @return the formatted exception message
     */
    public final String describe() {
        StringBuffer buff = new StringBuffer();

        buff.append(MessageBundle.getMessage(309));
        buff.append("\r\n");
        buff.append(getMessage());
        buff.append(" (").append(statusCode).append(")");

        return buff.toString();
    }
}
