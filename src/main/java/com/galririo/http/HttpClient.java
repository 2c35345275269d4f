package com.galririo.http;

import com.MobileApplication;
import com.galririo.common.MessageBundle;
import com.galririo.common.TextUtils;
import com.galririo.ui.DeviceInfo;
import com.galririo.ui.ScriptRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 *
 * Handle communication details for a single HTTP GET or POST request.
 * The synchronous methods may block for several seconds; startRequest runs
 * the request on a separate worker thread.
 *
 */
public final class HttpClient implements Runnable {

    public static final int httpProtocolLength = "http://".length();
    private String errorType;

    ScriptRunner listener = null;
    String url = null;
    String query = null;
    Object callbackToken = null;
    Hashtable params = null;
    TextUtils formEncoder = null;
    Thread worker = null;
    private MobileApplication app;
    boolean active = false;
    HttpCipher codec = null;
    boolean useRawEncoding = false;

    public HttpClient(MobileApplication app) {
        this.app = app;
        formEncoder = new TextUtils();
    }

    public HttpClient() {
        formEncoder = new TextUtils();
    }

    /**
     * Assign the HttpCipher used to encrypt request bodies and decrypt encrypted responses.
     *
     * @param cipher
     *          The HttpCipher to set to this HttpClient
     */
    public final void setCodec(HttpCipher cipher) {
        codec = cipher;
    }

    public final void run() {
        try {
            // If cancel() interrupts the thread during this sleep, the InterruptedException
            // reaches the generic catch and the listener gets message 303.
            Thread.sleep(10);
            if (isHttpUrl(url)) {
                byte[] result = executeRequest(url, -1, null);
                notifyResult(result, errorType);
            } else {
                // isHttpUrl has already reported the bad protocol. onResponse then follows with
                // null content and a null error type.
                active = false;
                notifyResult(null, null);
            }
        } catch (HttpResponseException ee) {
	    // don't print the stack: all needed reporting has taken place
	    return;
        }
        catch (Exception e) {
            if (listener != null) {
                String msg = MessageBundle.getMessage(303)
                + " (" + e.getMessage() + ")";
                listener.onConfirm(msg, callbackToken);
            }
        }
	finally {
	    try {System.gc(); } catch(Exception ee) {}
	}
    }

    /**
     * Stop any effort to continue this task.
     */
    public final void cancel() {
        // Clearing active stops only the unknown-length read loop. readBody does not check it.
        if (worker != null && worker.isAlive()) {
            active = false;
            worker.interrupt();
        }
    }

    private void notifyResult(byte[] content, String errorType) {
        if (listener == null) {
            return;
        }
        listener.onResponse(content, errorType, callbackToken);
    }

    private boolean isHttpUrl(String urlStr) {
        // read the protocol part from the URL
        int protocolEnd = urlStr.indexOf("://");
        if (protocolEnd < 0) {
            protocolEnd = (urlStr.length() >= httpProtocolLength
                ? httpProtocolLength : urlStr.length());
        }
        else {
            protocolEnd += "://".length();
        }
        String protocol = urlStr.substring(0, protocolEnd);
        if (protocol.equals("http://")
            || protocol.equals("https://")) {
            return true;
        }
        else if (listener != null) {
            String msg = MessageBundle.getMessage(307)
            + " (" + protocol + ")";
            listener.onConfirm(msg, callbackToken);
        }
        return false;
    }

    /**
     * @param key
     *            The generic key to map to an HTTP header name
     * @return The mapped value, if found; or null if <i>key</i> cannot be found in lookup table
     */
    private static String toHeaderName(String key) {
	if (key.equals("JmSoftwareId")) {
	    return "X-GalriRio-SoftId";
	}
	else if (key.equals("JmAppId")) {
	    return "X-GalriRio-AppId";
	}
	else if (key.equals("JmDeviceId")) {
	    return "X-GalriRio-Id";
	}
	else if (key.equals("JmUserAgent")) {
	    return "User-Agent";
	}
	// sendWithParams passes this null as a Hashtable key. That throws, and its catch skips the
	// item.
	return null;
    }

    /**
     * CAUTION: This method executes synchronously, blocks the running thread, and must be
     * called only in a secondary thread.
     * Call an URL and fetch its body as a byte array.
     * This method is safe in that it handles and ignores the HttpResponseException
     *
     * @param requestString
     *            The URL to fetch
     * @param maxSize
     *            The maximum number of bytes to fetch
     * @return A byte array of data read from <i>requestString</i>; or a null if cannot read.
     */
    public final byte[] fetchBytes(String requestString, int maxSize) {
        byte[] result = null;
        try {
            result = sendHttpRequest(requestString, null, maxSize, false, null);
        }
        catch (HttpResponseException e) {
        }
        return result;
    }

    /**
     * Send a list of parameters as a HTTP request.
     *
     * @param requestUrl
     *            The URL of the HTTP request
     * @param entries
     *            Key-value pairs to send as the request body; or null for a GET request
     * @param toEncode
     *            Whether to encrypt the request body with the codec
     * @param customHeaders
     *            Configuration keys whose values are sent as HTTP headers
     * @return The body content of the server's reply
     *
     * @throws HttpResponseException
     *             if the request fails
     */
    public final byte[] sendWithParams(String requestUrl, Hashtable entries, boolean toEncode,
                                       Vector customHeaders) throws HttpResponseException {
        Hashtable headers = new Hashtable();
        // customHeaders must be non-null; this loop is outside the try. An item is also skipped
        // when its config lookup throws or yields null.
        for (int i = 0; i < customHeaders.size(); i++) {
            try {
                Object value = app.getRequiredConfig((String)customHeaders.elementAt(i));
                String key = toHeaderName((String)customHeaders.elementAt(i));
                headers.put(key, value);
            }
            catch (Exception e) {}  // skip this config item
        }
        // requestUrl is opened as given, its query with it; the body holds the entries alone, not
        // the query field that an earlier request on this instance left.
        byte[] queryBytes = (entries != null) ? formEncoder.toQueryBytes(entries, null): null;
        return sendEncoded(requestUrl, queryBytes, toEncode, headers);
    }

    /**
     * CAUTION: This method executes synchronously, blocks the running thread, and must be
     * called only in a secondary thread.
     * Send parameters to a server and return the body of the reply.
     *
     * @param requestUrl
     *            The URL to send. The URL may contain query parameters.
     * @param params
     *            A Hashtable of key-value pairs that are passed to the server; or null
     *            for a GET request.
     * @param maxSize
     *            The maximum number of bytes to read when the response length is known;
     *            a negative value sets no limit.
     * @param useRawEncoding
     *            A flag to indicate whether to encrypt the encoded parameters with the codec
     *            instead of sending them in the default POST encoding.
     * @param reqHeaders
     *            Optional custom HTTP headers to set to this request
     * @return The body content of the server's reply; or null if the request failed
     *            with an unexpected error.
     */
    public final byte[] sendHttpRequest(String requestUrl, Hashtable params, int maxSize,
                            boolean useRawEncoding, Hashtable reqHeaders) throws HttpResponseException {
        // sendHttpRequest sets the url, query, params and useRawEncoding fields shared with
        // startRequest. Two requests on one instance at the same time overwrite each other's
        // state.
        byte[] response = null;
        try {
            parseUrl(requestUrl);
            this.params = params;
            this.useRawEncoding = useRawEncoding;
            response = executeRequest(url, maxSize, reqHeaders);
        }
        catch (HttpResponseException ex) {
            logError("Exception in sendHttpDataRequest method: ", ex);
            // Reporting has already happened in executeRequest; any other exception makes this
            // method return null.
            throw new HttpResponseException();
        } catch (Exception ex) {
            ex.printStackTrace();
            logError("Thread failed", ex);
            
            if (listener != null) {
                String msg = MessageBundle.getMessage(303)
                + " (" + ex.getMessage() + ")";
                listener.onConfirm(msg, callbackToken);
            }
        }
    finally {
	try { System.gc(); } catch(Exception ee) {}
    }
    return response;
    }

    /**
     * Open the HTTP connection for the parsed URL, send the parameters (plain form-encoded,
     * or encrypted with the codec when useRawEncoding is set) and read the reply, decrypting
     * it if the server's headers mark it as encrypted.
     *
     * @param requestUrl
     * @param maxSize
     *            The maximum length of the result to process, useful in testing and in some
     *            cases where result larger than a certain number does not make sense.
     *            Specifying a negative value will not set any limit, and the result is
     *            completely received.
     * @param reqHeaders
     *            Optional custom HTTP headers to set to this request
     *
     * @return A byte array of data as received from the server.
     */
private byte[] executeRequest(String requestUrl, final int maxSize, final Hashtable reqHeaders)
                throws HttpResponseException {
    this.active = true;
    HttpConnection c = null;
    DataInputStream dataInputStream = null;
    OutputStream os = null;
    byte[] resData = null;
    try {
        byte[] rawBytes = null;
        // Only a GET carries the query in the URL. For a POST, toQueryBytes merges the query into
        // the body instead. Clearing query keeps a later call from appending it twice.
        if (params == null && query != null) {
                requestUrl += "?" + query;
                query = null;
        }
        c = (HttpConnection) Connector.open(requestUrl);
        if (params != null) {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        else {
            c.setRequestMethod(HttpConnection.GET);
        }
        // When reqHeaders is given, it is the same table. The codec and the protocol header below
        // add entries that the caller will see.
        Hashtable headers = reqHeaders == null? new Hashtable(): reqHeaders;
        // add additional header and get the content-length field
        if (params != null) {
        
            // These keys are written into the caller's params table and replace any existing
            // entries with the same names.
            params.put("jm_timestamp", Long.toString(System.currentTimeMillis()));                        
            String imei = DeviceInfo.getImei();
            if(imei != null)
                params.put("jm_imei", imei);
        
            if (!useRawEncoding) {
                rawBytes = formEncoder.toQueryBytes(params, query);
            }
            else {
                // set the actual data length into the message header
                rawBytes = encodeParams(params, headers);
                // Only the encrypted path sets Content-Length here. The form-encoded path sets
                // none.
                c.setRequestProperty("Content-Length", Integer.toString(rawBytes.length));

            }
        }
        headers.put("X-GalriRio-Protocol", "1.0");
        // add all custom headers to the request header
        if (headers.size() > 0) {
            Object key, val;
            Enumeration hdrs = headers.keys();
            while (hdrs.hasMoreElements()) {
                key = hdrs.nextElement();
                val = headers.get(key);
                // The method and all headers must be set before getResponseCode, which sends the
                // request.
                c.setRequestProperty(key.toString(), val.toString());
            }
        }
        if (rawBytes != null) {
            // send the data to the server
            os = c.openOutputStream();
            os.write(rawBytes);
            os.flush();
        }
        // check the server's response header
        if (c.getResponseCode() != HttpConnection.HTTP_OK) {
            if (listener != null) {
                String msg = MessageBundle.getMessage(301)
                + " (" + c.getResponseCode() + ")";
                listener.onConfirm(msg, callbackToken);
            }
            throw new HttpResponseException();
        }
        
        // cache the error type
        // Instance state read by run() after this returns. It is null when the header is absent
        // and is overwritten by each request.
        errorType = c.getHeaderField("Error-Type");
        
        dataInputStream = c.openDataInputStream();
        String ctype = c.getHeaderField("Content-Type");

        // read data from server's response
        int len = (int) c.getLength();
        // A known length is capped by maxSize. For example, a length of 10000 with maxSize 2048
        // reads 2048 bytes, and the rest is dropped when the connection closes. A negative maxSize
        // means no cap.
        if (len >= 0) {
            if (maxSize >= 0 && len > maxSize) {
                len = maxSize;
            }
            resData = readBody(dataInputStream, len);
        }
        else {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            int ch;
            while (active && (ch = dataInputStream.read()) != -1) {
                bOut.write(ch);
            }
            bOut.flush();
            bOut.close();
            resData = bOut.toByteArray();
        }
        int bodyLen = c.getHeaderFieldInt("X-GalriRio-Len", -1);
        int keyIdx = c.getHeaderFieldInt("X-GalriRio-Ki", -1);
        int softwareId = c.getHeaderFieldInt("X-GalriRio-SoftId", -1);
	// Decryption runs only when X-GalriRio-Len is positive and at least one of X-GalriRio-Ki or
	// X-GalriRio-SoftId is present. Absent headers read as -1. If only SoftId is sent, keyIdx -1 is
	// passed to decryptResponse.
	if (bodyLen <= 0 || (keyIdx < 0 && softwareId < 0)) {
	    // server did not encrypt the response; don't decrypt locally
	    return resData;
	}
        else {
	    return codec.decryptResponse(resData, keyIdx, bodyLen);
	}
    }
    catch (HttpResponseException ex) {
        throw ex;
    }
    catch (IOException ex) {
        if (listener != null) {
            String msg = MessageBundle.getMessage(302)
            + " (" + ex.getMessage() + ")";
            listener.onConfirm(msg, callbackToken);
        }
        throw new HttpResponseException(ex.toString());
    }
    catch (SecurityException ex) {
        if (listener != null) {
            String msg = MessageBundle.getMessage(302)
            + " (" + ex.getMessage() + ")";
            listener.onConfirm(msg, callbackToken);
        }
        throw new HttpResponseException(ex.toString());
    }
    catch (CipherException cex) {
	if (listener != null) {
            String msg = MessageBundle.getMessage(311)
            + " (" + cex.getMessage() + ")";
            listener.onConfirm(msg, callbackToken);
        }
	throw new HttpResponseException(cex.toString());
    }
    catch (Exception ex) {
        if (listener != null) {
            String msg = MessageBundle.getMessage(304)
            + " (" + ex.getMessage() + ")";
            listener.onConfirm(msg, callbackToken);
        }
        throw new HttpResponseException(ex.toString());
    }
    finally {
        // close the I/O connections before returning
        closeQuietly(c, dataInputStream, os);
        // startRequest reads active to refuse overlapping requests, so it must be cleared on every
        // exit path.
        this.active = false;
    }
}   // End of executeRequest

/**
 * Read all response from the helper streams after sending a HTTP request.
 * Decrypt the result if necessary.
 */
private byte[] readResponse(HttpConnection c, DataInputStream dataInputStream)
								throws IOException, CipherException {
    byte[] resData = null;

    // read data from server's response
    int len = (int) c.getLength();
    if (len >= 0) {
        resData = readBody(dataInputStream, len);
    }
    else {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        int ch;
        while ((ch = dataInputStream.read()) != -1) {
            bOut.write(ch);
        }
        bOut.flush();
        bOut.close();
        resData = bOut.toByteArray();
    }
    int bodyLen = c.getHeaderFieldInt("X-GalriRio-Len", -1);
    int keyIdx = c.getHeaderFieldInt("X-GalriRio-Ki", -1);
    int softwareId = c.getHeaderFieldInt("X-GalriRio-SoftId", -1);
    if (bodyLen <= 0 || (keyIdx < 0 && softwareId < 0)) {
	// server did not encrypt the response; don't decrypt locally
	return resData;
    }
    else {
	return codec.decryptResponse(resData, keyIdx, bodyLen);
    }
}

    /**
     * Carry a complete trading cycle: send a message to the server, then wait and read the reply.
     * This method optionally encrypts data and sets custom headers as stipulated by the
     * GalriRio protocol, then sends the (optional) body content over the HTTP wire.
     *
     * @param requestUrl
     *            The URL of the remote server to send data to.
     * @param msg
     *            The message body to be sent; or null for a GET request.
     * @param encrypt
     *            A flag to specify whether to encrypt <i>msg</i>, or to send it in plain form.
     * @param reqHeaders
     *            Custom HTTP headers to set to this request
     * @return The body content of the server's reply, decrypted if the server encrypted it.
     */
    private byte[] sendEncoded(String requestUrl, byte[] msg, boolean encrypt, Hashtable reqHeaders)
                                                    throws HttpResponseException {
        HttpConnection c = null;
        DataInputStream dataInputStream = null;
        OutputStream os = null;
        try {
            int keyIdx = -1;
            byte[] toSend = msg;
            // This overwrites any X-GalriRio-Id derived from the JmDeviceId custom header.
            reqHeaders.put("X-GalriRio-Id",
                           app.getRequiredConfig("JmDeviceId"));  // a UDID
            if (encrypt) {
                reqHeaders.put("X-GalriRio-Version",
                                    app.getRequiredConfig("MIDlet-Version"));
		// headers is the reqHeaders table, so Ki and Len are sent with the custom headers below.
		Hashtable headers = (reqHeaders == null) ? new Hashtable() : reqHeaders;
		// A key index is sent whenever encrypt is set, even with no body. Len is sent only for a
		// non-empty body.
		keyIdx = codec.pickKeyIndex();
		headers.put("X-GalriRio-Ki", Integer.toString(keyIdx));
		if (toSend != null && toSend.length > 0) {
		    CipherResult encrypted = codec.encryptPayload(toSend, keyIdx);
		    headers.put("X-GalriRio-Len", Integer.toString(encrypted.getLength()));
		    toSend = encrypted.getData();
		}
            }
            c = (HttpConnection) Connector.open(requestUrl);
            // add all custom headers to the request header
            if (reqHeaders.size() > 0) {
                Object key, val;
                Enumeration hdrs = reqHeaders.keys();
                while (hdrs.hasMoreElements()) {
                    key = hdrs.nextElement();
                    val = reqHeaders.get(key);
                    c.setRequestProperty(key.toString(), val.toString());
                }
            }
	    // This is set after the custom headers, so it replaces any custom value with this name.
	    c.setRequestProperty("X-GalriRio-Protocol", "1.0");
            // send the data to the server
            if (toSend != null) {
                // A non-null but empty body still makes a POST, with Content-Length 0.
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Length", Integer.toString(toSend.length));
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                os = c.openOutputStream();
                os.write(toSend);
                os.flush();
            }
            else {
                c.setRequestMethod(HttpConnection.GET);
            }
            // check the server's response header
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                // Unlike executeRequest, this path does not notify the listener; the caller gets
                // the message in the exception.
                String error = MessageBundle.getMessage(301)
                + " (" + c.getResponseCode() + ")";
                throw new HttpResponseException(error);
            }

            dataInputStream = c.openDataInputStream();

	    // readResponse applies no maxSize and ignores active.
	    return readResponse(c, dataInputStream);
        }
        catch (HttpResponseException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new HttpResponseException(ex.toString());
        }
        finally {
            // close the I/O connections before returning
            closeQuietly(c, dataInputStream, os);
        }
    }

    /**
     * Read exactly <i>len</i> bytes, growing the buffer only as data arrives.
     */
    private static byte[] readBody(DataInputStream in, int len) throws IOException {
        // Capacity grows as data arrives, so a large declared length does not allocate its full
        // size up front. A length of 0 skips the loop and returns an empty array. For 10000 bytes,
        // full reads arrive as 4096, 4096 and 1808.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(Math.min(len, 4096));
        byte[] buf = new byte[4096];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            // A stream that ends before len bytes raises EOFException. executeRequest reports it
            // as an IOException with message 302.
            if (n < 0) {
                throw new EOFException();
            }
            bOut.write(buf, 0, n);
            remaining -= n;
        }
        return bOut.toByteArray();
    }

    /**
     * Streams are closed before the connection. Each close has its own try, so one failure does
     * not skip the others.
     */
    private static void closeQuietly(HttpConnection connection,
				     DataInputStream in, OutputStream out) {
	try {
	    if (in != null) { in.close(); }
	}
	catch (Exception e) {} // "absorb" any close error
	try {
	    if (out != null) { out.close(); }
	}
	catch (Exception e) {} // "absorb" any close error
	try {
	    if (connection != null) { connection.close(); }
	}
	catch (Exception e) {} // "absorb" any close error
    }

    /**
     * The codec receives the header table, which is the one later sent with the request.
     */
    private byte[] encodeParams(Hashtable kvPairs, Hashtable customHeaders) throws CipherException {
        byte[] queryBytes = formEncoder.toQueryBytes(kvPairs, query);
        return codec.encryptRequest(queryBytes, customHeaders);
    }

    /**
     * Start a trading cycle in a separate thread. The listener is notified after the
     * request is ended.
     *
     * @param requestUrl
     *            The URL to send. The URL may contain query parameters.
     * @param params
     *            A Hashtable of key-value pairs that are passed to the server; or null
     *            for a GET request.
     * @param remoteListener
     *            The object to receive notification after a request is ended.
     * @param token
     *            An object passed back to the listener with every notification.
     * @param useRawEncoding
     *            A flag to specify whether the parameters are sent encrypted with the codec.
     * @return false if another request of this instance is still running; true otherwise.
     */
    public final boolean startRequest(String requestUrl, Hashtable params,
                                      ScriptRunner remoteListener, Object token, boolean useRawEncoding) {
        // active is set here and cleared when executeRequest ends (or the URL is refused).
        if (worker != null && active) {
            return false;   // cannot launch another connection while the I/O thread is alive
        }
        listener = remoteListener;
        query = null;   // reset cached value in case the same instance is being re-used
        parseUrl(requestUrl);
        callbackToken = token;
        this.params = params;
        this.useRawEncoding = useRawEncoding;
        active = true;
        // start the trading cycle via a separate thread
        worker = new Thread(this);
        worker.start();
        return true;
    }

    /**
     * Split a URL into its address and its query string.
     * This method does NOT connect to any server.
     *
     * @param urlStr
     *            An input URL string to parse
     */
    private void parseUrl(String urlStr) {

        String address = urlStr;
        String parameters = "";
        int splitterPos;

        // split the URL into two parts: address along with parameters
        if ((splitterPos = urlStr.indexOf('?')) > 0) {
            address = urlStr.substring(0, splitterPos);
            if (splitterPos < urlStr.length() - 1) {
                parameters = urlStr.substring(splitterPos + 1, urlStr.length()).trim();
            }
        }
        url = address;
        query = (parameters.length() > 0) ? parameters: null;
    }

    // --------------------------------------------------
    private static void logError(String msg, Exception ex) {
        int level;
        if (ex == null) {
            msg += "\n";
            level = 1;
        }
        else {
            msg += " " + ex.toString();
            level = 4;
        }
        com.sun.lwuit.util.e.a(msg, level);
    }


}   // End of HttpClient class
