package com.galririo.ui;

import com.MobileApplication;
import com.galririo.db.KeyedRecordStore;
import com.sun.lwuit.util.e;

import java.util.Timer;
import java.util.TimerTask;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * SmsReceiver is incoming message handler. Reads message asynchronously in thread.<br>
 * Interrupts the reading thread if it is still running after a timeout.
 *
 */
public final class SmsReceiver implements MessageListener, Runnable {

    KeyedRecordStore store = null;

    MessageConnection connection = null;

    MobileApplication app = null;

    Thread receiverThread = null;

    Timer timeoutTimer = null;

    TimerTask timeoutTask = null;

    public SmsReceiver(final KeyedRecordStore recordStore,
                       final MobileApplication application) {
        app = application;
        store = recordStore;
    }

    /**
     * Process incoming message.
     * @param conn connection with incoming message.
     */
    public final void notifyIncomingMessage(final MessageConnection conn) {
        // The read runs on its own thread so this listener callback returns at once. The reader
        // has 6000 ms before the timer interrupts it.
        e.a("notifyIncomingMessage");
        // connection is shared with run(). A second notification before the first read ends
        // replaces it, along with the thread and timer references.
        connection = conn;
        synchronized (this) {
            receiverThread = new Thread(this);
            try {
                e.a("start receiverThread");
                receiverThread.start();
            } catch (final Exception ex) {
                // ignore
            }
            timeoutTask = new TimerTask() {
                public void run() {
                    try {
                        if (receiverThread != null && receiverThread.isAlive()) {
                            e.a("notifyIncomingMessage() Interrupt receiver thread on timeout");
                            receiverThread.interrupt();
                        }
                    } catch (final Exception ex) {
                    }
                }
            };
            try {
                timeoutTimer = new Timer();
                timeoutTimer.schedule(timeoutTask, 6000);
            } catch (final Exception ex) {
                e.a(new StringBuffer().append("timeout schedule error,").
                                append(ex.getMessage()).toString());
            }
        }
    }

    private int receiveMessage(final MessageConnection conn)
                                throws Exception {
        // The listener is removed during the read; run() sets it again once the read ends, whether
        // it succeeded or failed.
        conn.setMessageListener(null);
        Message msg = conn.receive();
        byte[] payload = null;
        // Text payloads are converted with the platform default charset. Binary payloads are
        // stored as received.
        if (msg != null && msg instanceof javax.wireless.messaging.TextMessage) {
            payload = ((javax.wireless.messaging.TextMessage) msg).getPayloadText().getBytes();
        } else if (msg != null && msg instanceof javax.wireless.messaging.BinaryMessage) {
            payload = ((javax.wireless.messaging.BinaryMessage) msg).getPayloadData();
        } else {
            throw new Exception(new StringBuffer()
                             .append("Message type of supported ")
                             .append(msg.getClass().getName()).toString());
        }

        int recordId;
        // Payloads of up to 133 bytes are stored unchanged.
        if (payload.length <= 133) {
            recordId = store.addEntry(msg.getAddress(), payload, 0, payload.length, null);
        } else {
            // drop 0xff filler bytes at the end of each 128-byte block and at the end
            byte[] stripped = new byte[payload.length];
            int keptCount = 0;
            for (int i = 0; i < payload.length; i++) {
                // Example: for 256 bytes, 0xff at indices 127 and 255 is dropped while 0xff
                // elsewhere is kept. keptCount counts the bytes kept.
                if (payload[i] == (byte) 0xff &&
                                ((i + 1) % 128 == 0 ||
                                i == payload.length - 1)) {
                    continue;
                }
                stripped[keptCount] = payload[i];
                keptCount++;
            }
            // Only the first keptCount bytes of the buffer are stored.
            recordId = store.addEntry(msg.getAddress(), stripped, 0, keptCount, null);
        }
        return recordId;
    }

    public final void run() {
        try {
            int recordId = receiveMessage(connection);
            if (app != null) {
                app.runStoredScript(store, recordId);
            }
        } catch (final Exception ex) {
            e.a(new StringBuffer().append("IncomingMessageHandler run() ").append(ex.toString()).toString());
        } finally {
            receiverThread = null;
            try {
                connection.setMessageListener(this);
            } catch (final Exception ex) {
            }

            // Cancelling the timer drops the pending interrupt once the read ends, whether it
            // succeeded or failed; the lock waits until notifyIncomingMessage has set the timer.
            synchronized (this) {
                timeoutTimer.cancel();
            }
        }
    }
}
