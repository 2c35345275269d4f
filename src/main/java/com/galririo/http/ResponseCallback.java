package com.galririo.http;

public interface ResponseCallback {
    /**
     * Invoked when the response body is successfully fetched.
     *
     * @param data
     *            the response body raw bytes array
     * @param token
     *            optional token used to track multiple requests
     */
    public void onSuccess(byte[] data, Object token);

    /**
     * Invoked when an error occurs.
     *
     * @param message
     *            the error message; for an HTTP error this is the response
     *            body. It may be null
     * @param cause
     *            the underlying exception, or null
     * @param token
     *            optional token used to track multiple requests
     */
    public void onError(String message, Exception cause, Object token);

    public void onStart(Object token);
}
