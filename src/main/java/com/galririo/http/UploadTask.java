package com.galririo.http;

import com.sun.lwuit.util.Log;
import java.util.Hashtable;
import java.util.Random;

public final class UploadTask implements Runnable {
    Thread worker = null;
    MultipartRequest request = null;

    ResponseCallback callback = null;
    Object token = null;

    /**
     * Sends the request on the worker thread and reports the result to the
     * callback.
     */
    public final void run() {
        byte[] data;

        try {
            data = request.send();

            if (callback != null) {
                callback.onSuccess(data, token);
            }
        } catch (ConnectionException ce) {
            callback.onError(ce.getMessage(), ce.getCause(), token);
        } catch (HttpResponseException hre) {
            callback.onError(hre.getMessage(), null, token);
        } catch (Exception e) {
            callback.onError(e.getMessage(), null, token);
        } finally {
            synchronized (this) {
                worker = null;
                notifyAll();
            }
        }
    }

    /**
     * Uploads the data asynchronously as a multipart file; the result is
     * delivered through the callback.
     *
     * @param pUrl
     *            the remote resource
     * @param pRequestProperties
     *            optional form fields
     * @param pData
     *            the file content
     * @param pExtension
     *            the file name extension
     * @param contentType
     *            the content type of the file
     * @param callBack
     *            the callback implementation to handle the responses
     * @param pToken
     *            optional token used to track multiple requests
     */
    public final void upload(final String pUrl, final Hashtable pRequestProperties,
                       final byte[] pData, final String pExtension, final String contentType,
                       final ResponseCallback callBack, final Object pToken) {

        if (worker != null) {
            waitUntilDone();
        }

        Log.p("Uploading image to " + pUrl + "\n", 1);

        long tstamp = System.currentTimeMillis();
        Random generator = new Random();
        String filename = tstamp + "_" + generator.nextInt(1000000) + "." + pExtension;

        this.request = new MultipartRequest(pUrl, pRequestProperties, "file",
                filename, contentType, pData);
        this.callback = callBack;
        this.token = pToken;

        callback.onStart(token);

        worker = new Thread(this);
        worker.start();
    }

    private void waitUntilDone() {
        synchronized (this) {
            while (worker != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
