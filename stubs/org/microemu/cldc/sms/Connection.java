/*
 * Stand-in for microemu-jsr-120's "sms://" connection (same name, shadowing it; MicroEmulator's
 * Connector loads org.microemu.cldc.<protocol>.Connection), whose messages are null: an SMS
 * network of files under the system property sms.dir (default "sms"). A sent message is appended
 * to sent.txt as "<address>\t<text, or hex of a binary payload>" (\\, \n, \r, \t escaped) and
 * printed. A file dropped into inbox/ (name "<sender>[.anything]", ".bin" for binary; names
 * starting with "." are skipped, so write and then rename) is taken, deleted and delivered to
 * every open server connection ("sms://:port").
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private static final Vector SERVERS = new Vector();

    private static Thread watcher;

    /** "sms://number[:port]" for a client connection, null for a server one. */
    private String address;

    private final Vector queue = new Vector();

    private MessageListener listener;

    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection c = new Connection();
        String rest = name.substring("sms://".length());
        if (rest.startsWith(":")) {
            Integer.parseInt(rest.substring(1));
            synchronized (SERVERS) {
                SERVERS.addElement(c);
                if (watcher == null) {
                    watcher = new Thread("sms-inbox") {
                        public void run() {
                            watchInbox();
                        }
                    };
                    watcher.setDaemon(true);
                    watcher.start();
                }
            }
        } else if (rest.length() == 0) {
            throw new IllegalArgumentException("No address in " + name);
        } else {
            c.address = name;
        }
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        Sms m;
        if (TEXT_MESSAGE.equals(type)) {
            m = new Text();
        } else if (BINARY_MESSAGE.equals(type)) {
            m = new Binary();
        } else {
            throw new IllegalArgumentException("Message type " + type);
        }
        m.address = to;
        return m;
    }

    /** Segments of 160 (153 chained) characters or 140 (133) bytes; 0 above three. */
    public int numberOfSegments(Message msg) {
        int n = msg instanceof Text ? length(((Text) msg).text) : length(((Binary) msg).data);
        int one = msg instanceof Text ? 160 : 140;
        // Every text counts 160 characters a segment (153 chained) whatever its characters, where
        // JSR-120 counts UCS-2 text at fewer; the division is a ceiling, so 161 characters give
        // (161 + 152) / 153 = 2.
        int segments = n <= one ? 1 : (n + one - 8) / (one - 7);
        return segments > 3 ? 0 : segments;
    }

    public Message receive() throws IOException, InterruptedIOException {
        if (address != null) {
            throw new IOException("receive on a client connection");
        }
        synchronized (queue) {
            while (queue.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    queue.wait();
                } catch (InterruptedException ex) {
                    throw new InterruptedIOException("interrupted");
                }
            }
            Message m = (Message) queue.elementAt(0);
            queue.removeElementAt(0);
            return m;
        }
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        // A null message gives IllegalArgumentException here, where JSR-120 names
        // NullPointerException; nothing goes over a network, the line only reaches sent.txt and
        // standard output.
        if (msg == null || msg.getAddress() == null) {
            throw new IllegalArgumentException("No address");
        }
        String payload;
        if (msg instanceof Text) {
            payload = ((Text) msg).text == null ? "" : ((Text) msg).text;
            payload = payload.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")
                    .replace("\t", "\\t");
        } else {
            StringBuffer hex = new StringBuffer();
            byte[] data = ((Binary) msg).data == null ? new byte[0] : ((Binary) msg).data;
            for (int i = 0; i < data.length; i++) {
                hex.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
            }
            payload = hex.toString();
        }
        String line = msg.getAddress() + "\t" + payload;
        File dir = dir();
        dir.mkdirs();
        synchronized (SERVERS) {
            Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, "sent.txt"), true),
                    "UTF-8");
            out.write(line + "\n");
            out.close();
        }
        System.out.println("SMS sent: " + line);
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (address != null && l != null) {
            throw new IOException("listener on a client connection");
        }
        int pending;
        synchronized (queue) {
            listener = l;
            pending = l == null ? 0 : queue.size();
        }
        for (int i = 0; i < pending; i++) {
            notifyListener();
        }
    }

    public void close() throws IOException {
        synchronized (queue) {
            closed = true;
            listener = null;
            queue.notifyAll();
        }
        SERVERS.removeElement(this);
    }

    private void deliver(Message m) {
        synchronized (queue) {
            queue.addElement(m);
            queue.notifyAll();
        }
        notifyListener();
    }

    private void notifyListener() {
        final MessageListener l = listener;
        if (l != null) {
            new Thread("sms-listener") {
                public void run() {
                    l.notifyIncomingMessage(Connection.this);
                }
            }.start();
        }
    }

    private static File dir() {
        return new File(System.getProperty("sms.dir", "sms"));
    }

    private static int length(Object payload) {
        return payload == null ? 0 : payload instanceof String
                ? ((String) payload).length() : ((byte[]) payload).length;
    }

    /** Polls the inbox every 500 ms while a server connection is open. */
    private static void watchInbox() {
        while (true) {
            try {
                Thread.sleep(500);
                File[] files = new File(dir(), "inbox").listFiles();
                if (files == null || SERVERS.isEmpty()) {
                    continue;
                }
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName();
                    if (name.startsWith(".") || !files[i].isFile()) {
                        continue;
                    }
                    byte[] data = Files.readAllBytes(files[i].toPath());
                    if (!files[i].delete()) {
                        continue;
                    }
                    Object[] servers = SERVERS.toArray();
                    for (int s = 0; s < servers.length; s++) {
                        Sms m;
                        if (name.endsWith(".bin")) {
                            m = new Binary();
                            ((Binary) m).data = data.clone();
                        } else {
                            m = new Text();
                            ((Text) m).text = new String(data, "UTF-8");
                        }
                        int dot = name.indexOf('.');
                        m.address = "sms://" + (dot < 0 ? name : name.substring(0, dot));
                        ((Connection) servers[s]).deliver(m);
                    }
                    System.out.println("SMS received: " + name);
                }
            } catch (InterruptedException ex) {
                return;
            } catch (IOException ex) {
                System.out.println("SMS inbox: " + ex);
            }
        }
    }

    private static class Sms implements Message {

        String address;

        final Date timestamp = new Date();

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setAddress(String to) {
            address = to;
        }
    }

    private static final class Text extends Sms implements TextMessage {

        String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }

    private static final class Binary extends Sms implements BinaryMessage {

        byte[] data;

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] payload) {
            data = payload;
        }
    }
}
