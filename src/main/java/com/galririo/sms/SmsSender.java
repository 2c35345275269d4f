package com.galririo.sms;

import com.galririo.ui.ScriptRunner;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Seperate SMS send thread. Allows (canceler) to cancel sending operation.
 */
public final class SmsSender implements Runnable {

    String port = null;

    String address = null;

    String body = null;

    ScriptRunner callback = null;

    Object callbackContext = null;

    Thread worker = null;

    /**
     * Default constructor.
     */
    public SmsSender() {
    }

    /**
     * Cancel sending operation.
     */
    public final void cancel() {
        // Has no effect before send() is called or after the worker has finished.
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }
    }

    public final synchronized void send(final String addr, final String text,
                        final ScriptRunner eventCallback, final Object context) {
        // each send runs on its own copy, so a later send leaves this one's message and callback alone
        SmsSender job = new SmsSender();
        job.callback = eventCallback;
        job.callbackContext = context;
        String smsAddress = addr;
        if (!addr.startsWith("sms://")) {
            smsAddress = new StringBuffer().append("sms://").append(smsAddress).toString();
        }
        // keep a port given in the address apart; run() appends it again
        int index = smsAddress.lastIndexOf(':');
        if (index >= "sms://".length()) {
            job.port = smsAddress.substring(index + 1);
            smsAddress = smsAddress.substring(0, index);
        }
        job.address = smsAddress;
        job.body = text;
        worker = new Thread(job);
        worker.start();
    }

    public final void run() {
        try {
            // Short pause before connecting; an interrupt (cancel) in it ends the send.
            Thread.sleep(100);
        } catch (final InterruptedException ex) {
            return;
        }
        // The port is appended only when the port field has been set.
        String dest = new StringBuffer().append(address).append(port == null ? "" : ":" + port).toString(); 
        MessageConnection msgConn = null;
        try {
            msgConn = (MessageConnection) Connector.open(dest);
            TextMessage msg = (TextMessage) msgConn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(dest);
            msg.setPayloadText(body);
            msgConn.send(msg);
            if (callback != null) {
                callback.onCancel();
            }
        } catch (final Throwable th) {
            // Any failure, including a bad address, is reported along with the full destination
            // string.
            if (callback != null) {
                callback.onSendFailure(dest, th, callbackContext);
            }
        } finally {
            // The connection is closed on every path, and close errors are ignored.
            if (msgConn != null) {
                try {
                    msgConn.close();
                } catch (final Exception ex) {
                }
            }
        }
    }

}
