/*
 * Builds a multipart/form-data upload body once, at construction, and posts it through a MIDP
 * HttpConnection each time send is called. The body holds any form fields from the Hashtable, then
 * one file part, then the closing boundary. The boundary is a fixed string, so send can rebuild
 * the Content-Type header from createBoundary and it will match the body. send returns the
 * response bytes, turns a non-200 status into HttpResponseException and wraps other failures in
 * ConnectionException.
 */
package com.galririo.http;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This class defines a multipart http upload request
 */
public final class MultipartRequest {
    /**
     * the request body
     */
    byte[] body = null;

    /**
     * the target url
     */
    String url = null;

    /**
     * Checked between bytes only while reading a response of unknown length; once it is true,
     * reading stops and the bytes read so far are returned.
     */
    boolean aborted = false;

    /**
     * Constructor MultipartRequest
     *
     * @param url
     *            the request url
     * @param params
     *            optional form fields sent before the file part
     * @param dataName
     *            the form field name of the file part
     * @param fileName
     *            the file name of the file part
     * @param contentType
     *            the content type of the file part
     * @param fileData
     *            the file content
     */
    public MultipartRequest(String url, final Hashtable params, final String dataName,
                            final String fileName, final String contentType, final byte[] fileData) {
        this.url = url;
        final String boundary = createBoundary();
        // fileData must not be null, since its length goes into the file part's Content-Length
        // header before anything is written.
        final String header = buildPartHeaders(boundary, params, dataName, fileName, contentType,
                fileData.length);
        final String footer = "\r\n" + "--" + boundary + "--\r\n";
        final ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();

        // If a write fails, the exception is ignored and body keeps its earlier value of null.
        try {
            bodyStream.write(header.getBytes());
            bodyStream.write(fileData);
            bodyStream.write(footer.getBytes());

            body = bodyStream.toByteArray();

            /**
             * Clean up
             */
            bodyStream.close();

        } catch (Exception ignored) {
        }
    }

    private static String createBoundary() {
        return "----------V2ymHFg03ehbqgZCaKO6jy";
    }

    private static String buildPartHeaders(final String boundary, final Hashtable params, final String dataName,
                                           final String fileName, final String contentType, final int fileDataLength) {
        final StringBuffer s = new StringBuffer();

        s.append("--").append(boundary).append("\r\n");

        if (params != null) {
            // Each field gets its own Content-Disposition block followed by a boundary line, so
            // the file part that follows always starts after a boundary. Values are cast to
            // String, so params may hold only strings.
            for (final Enumeration e = params.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String value = (String) params.get(key);

                s.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n")
                        .append("\r\n").append(value).append("\r\n").append("--").append(boundary)
                        .append("\r\n");
            }
        }

        // The file part headers end with a blank line, after which the constructor writes the raw
        // file bytes and then the closing boundary.
        s.append("Content-Disposition: form-data; name=\"").append(dataName).append("\"; filename=\"")
                .append(fileName).append("\"\r\n").append("Content-Type: ").append(contentType)
                .append("\r\n")
                .append("Content-Length: ").append("" + fileDataLength).append("\r\n\r\n");

        return s.toString();
    }

    /**
     * Method send
     *
     * @return the response body
     *
     * @throws HttpResponseException
     *             if the server returns a status code other than 200
     * @throws ConnectionException
     *             if any IO error occurs during the request
     */
    public final byte[] send() throws HttpResponseException, ConnectionException {
        HttpConnection con = null;
        int responseCode;
        DataInputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = null;

        try {

            con = (HttpConnection) Connector.open(this.url);

            // Headers and the method are set before openOutputStream, because a MIDP connection
            // accepts request properties only while it is still in the setup state.
            con.setRequestProperty("Content-Length", "" + body.length);
            con.setRequestProperty("Content-Type", ("multipart/form-data; boundary=")
                    .concat(createBoundary()));
            con.setRequestMethod(HttpConnection.POST);

            os = con.openOutputStream();
            os.write(body);
            os.close();

            // Reading the response code sends the request. The body is then read whatever the
            // status, so error responses are available as well.
            responseCode = con.getResponseCode();
            is = con.openDataInputStream();

            int length = (int) con.getLength();

            if (length >= 0) {
                // A declared length above 64000 is capped, so only the first 64000 bytes are read
                // and the rest stays unread.
                if (length > 64000) {
                    length = 64000;
                }
                data = new byte[length];
                is.readFully(data);
            } else {
                ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
                int nextByte = 0;

                // With no declared length, bytes are read one at a time until the end of the
                // stream or until aborted becomes true.
                while (!aborted &&
                        (nextByte = is.read()) != -1) {
                    responseStream.write(nextByte);
                }
                data = responseStream.toByteArray();
                responseStream.close();
            }
            if (responseCode != HttpConnection.HTTP_OK) {
                String msg = con.getResponseMessage();

                if (data != null) {
                    // For an error status, the response body decoded as UTF-8 replaces the
                    // server's status message.
                    msg = new String(data, "UTF-8");
                }

                throw new HttpResponseException(responseCode, msg, data);
            }
        } catch (HttpResponseException hre) {
            throw hre;
        } catch (Exception e) {
            throw new ConnectionException(e);
        } finally {
            // Errors while closing are printed, not thrown, so they never replace the result or
            // the exception from the try block.
            try {
                baos.close();
                if (is != null) {
                    is.close();
                }

                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }
}
