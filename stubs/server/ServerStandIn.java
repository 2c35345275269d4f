/*
 * Stands in for the app's server (JmServiceUrl): a small HTTP server on localhost speaking the app's
 * cipher protocol (CRC-32 frame, padding, DES3 with key index Ki; Ki -1 is the key derived from the
 * JmSoftwareId). It serves what it finds in a folder and prints every request it receives.
 *
 * Run: java -cp <classes> server.ServerStandIn [--port 8280] [--dir server]
 *
 * Folder layout (all optional; server.properties is read once, at start; the other files are read
 * at each request, so they may change while it runs):
 *   server.properties   activation=true|false      checkVersion's answer (default false)
 *                       softwareId=GR-SOFT-1       the phone's JmSoftwareId, for the Ki -1 key
 *                                                  (default: the request's X-GalriRio-SoftId)
 *                       keys=3                     number of DES3 keys sent by loadClientSettings
 *                       key.0=<Base64>             a fixed key (24 bytes); missing keys are random
 *                                                  per start and printed, to be pinned here
 *                       validationCode=1234        if set, loadClientSettings refuses (403) another
 *                                                  non-empty JmValidationCode
 *                       location=52.37,4.89        lat,lon answered by location
 *                       config.<Key>=<Value>       client config values (no ": " inside a value)
 *                       path=/                     base path of the endpoints
 *   startup.hex         the start-up workflow script (hex, whitespace ignored)
 *   receive/*, sync/*   replies to receive and sync, served in file-name order, the last repeated;
 *                       *.hex is a script (whitespace ignored), anything else text; a first line
 *                       "Error-Type: jm_validation_err" (or jm_server_err) becomes that header
 *   images/<id>.<ext>   image?id=<id> (then media/<id>.<ext>, for media downloads)
 *   media/*, files/*, download/*   served as they are; upload/file stores into files/
 */
package server;

import com.galririo.common.CipherUtil;
import com.galririo.crypto.BlockCipher;
import com.galririo.http.BigEndianUtil;
import com.galririo.http.Crc32Checksum;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * One HttpServer on the loopback address maps the base path to this handler; the synchronized
 * handle strips that base and dispatches on the rest, which also serializes the log, forms and
 * rounds state that requests and lastForm read. Encrypted endpoints pass through decrypt, which
 * cuts the decrypted body to X-GalriRio-Len and checks the CRC-32 of bytes 4 onward against the
 * first four, and through encryptedReply, which builds the same frame, pads it with 1 to 8 bytes
 * each equal to the pad count, and encrypts with the request's key index. start must run before
 * getPort or stop.
 */
public final class ServerStandIn implements HttpHandler {

    private final File dir;
    private final int port;
    private final Properties props = new Properties();
    private final byte[][] keys;
    private final String base;
    private HttpServer http;
    private final List<String> log = new ArrayList<String>();
    private final Map<String, Map<String, String>> forms = new HashMap<String, Map<String, String>>();
    private final Map<String, Integer> rounds = new HashMap<String, Integer>();

    public ServerStandIn(File dir, int port) throws IOException {
        this.dir = dir;
        this.port = port;
        File f = new File(dir, "server.properties");
        if (f.exists()) {
            InputStream in = new FileInputStream(f);
            try { props.load(in); } finally { in.close(); }
        }
        String p = props.getProperty("path", "/");
        base = (p.startsWith("/") ? "" : "/") + p + (p.endsWith("/") ? "" : "/");
        keys = new byte[Integer.parseInt(props.getProperty("keys", "3").trim())][];
        SecureRandom rnd = new SecureRandom();
        for (int i = 0; i < keys.length; i++) {
            String k = props.getProperty("key." + i);
            if (k != null) {
                keys[i] = Base64.getDecoder().decode(k.trim());
            } else {
                rnd.nextBytes(keys[i] = new byte[24]);
                System.out.println("key." + i + "=" + Base64.getEncoder().encodeToString(keys[i]));
            }
        }
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(base, this);
        http.start();
        System.out.println("Server stand-in on http://localhost:" + getPort() + base + " serving " + dir);
    }

    public void stop() {
        http.stop(0);
    }

    /** The port listened on (useful when 0 was given). */
    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Every request received so far, in the form printed. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(log);
    }

    /**
     * The last (decrypted) form or query received by an endpoint, e.g. "sync"; null if none. A key
     * sent several times (a list) holds its values joined by ','.
     */
    public synchronized Map<String, String> lastForm(String endpoint) {
        return forms.get(endpoint);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(base.length());
        StringBuilder note = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI());
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getKey().startsWith("X-galririo") || h.getKey().equals("User-agent")) {
                note.append("\n  ").append(h.getKey()).append(": ").append(h.getValue().get(0));
            }
        }
        try {
            byte[] body = readAll(ex.getRequestBody());
            int ki = intHeader(ex, "X-GalriRio-Ki");
            if (path.equals("checkVersion")) {
                reply(ex, 200, ("activation=" + props.getProperty("activation", "false")).getBytes("UTF-8"));
            } else if (path.equals("register")) {
                record(note, path, parseForm(new String(body, "UTF-8")));
                reply(ex, 200, "OK".getBytes("UTF-8"));
            } else if (path.equals("loadClientSettings")) {
                Map<String, String> form = record(note, path, parseForm(decrypt(ex, body, ki)));
                String code = props.getProperty("validationCode");
                String sent = form.get("JmValidationCode");
                if (code != null && sent != null && sent.length() > 0 && !code.equals(sent)) {
                    reply(ex, 403, "Wrong validation code".getBytes("UTF-8"));
                } else {
                    encryptedReply(ex, settings().getBytes("UTF-8"), ki, ex.getRequestHeaders().getFirst("X-GalriRio-SoftId"));
                }
            } else if (path.equals("receive") || path.equals("sync")) {
                record(note, path, parseForm(decrypt(ex, body, ki)));
                File f = nextReply(path);
                if (f == null) {
                    reply(ex, 404, ("No reply in " + path + "/").getBytes("UTF-8"));
                } else {
                    note.append("\n  -> ").append(f.getName());
                    String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
                    if (text.startsWith("Error-Type: ")) {
                        int nl = text.indexOf('\n');
                        ex.getResponseHeaders().set("Error-Type", text.substring(12, nl < 0 ? text.length() : nl).trim());
                        text = nl < 0 ? "" : text.substring(nl + 1);
                    }
                    text = f.getName().endsWith(".hex") ? text.replaceAll("\\s", "") : text.trim();
                    encryptedReply(ex, text.getBytes("UTF-8"), ki, null);
                }
            } else if (path.equals("image")) {
                Map<String, String> q = record(note, path, parseForm(ex.getRequestURI().getRawQuery()));
                String id = q.get("id");
                File f = id == null ? null : findById(new File(dir, "images"), id);
                serveFile(ex, f != null ? f : id == null ? null : findById(new File(dir, "media"), id));
            } else if (path.equals("location")) {
                String[] ll = props.getProperty("location", "").split(",");
                if (ll.length == 2) {
                    reply(ex, 200, ("lng:" + ll[1].trim() + ";lat:" + ll[0].trim()).getBytes("UTF-8"));
                } else {
                    reply(ex, 404, "No location set".getBytes("UTF-8"));
                }
            } else if (path.equals("upload/file")) {
                reply(ex, 200, upload(ex, body, note).getBytes("UTF-8"));
            } else if ((path.startsWith("files/") || path.startsWith("media/") || path.startsWith("download/"))
                    && !path.contains("..")) {
                serveFile(ex, new File(dir, path));
            } else {
                reply(ex, 404, ("Unknown " + path).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            note.append("\n  error: ").append(e);
            reply(ex, 500, String.valueOf(e).getBytes("UTF-8"));
        }
        log.add(note.toString());
        System.out.println(note);
    }

    private Map<String, String> record(StringBuilder note, String endpoint, Map<String, String> form) {
        forms.put(endpoint, form);
        for (Map.Entry<String, String> e : form.entrySet()) {
            note.append("\n  ").append(e.getKey()).append(" = ").append(e.getValue());
        }
        return form;
    }

    /** The config text applyServerConfig reads: keys, config values, last the start-up script. */
    private String settings() throws IOException {
        StringBuilder sb = new StringBuilder("keys: " + keys.length);
        for (int i = 0; i < keys.length; i++) {
            sb.append('\n').append(i).append(": ").append(Base64.getEncoder().encodeToString(keys[i]));
        }
        Map<String, String> config = new TreeMap<String, String>();
        for (String k : props.stringPropertyNames()) {
            if (k.startsWith("config.")) {
                config.put(k.substring(7), props.getProperty(k).trim());
            }
        }
        sb.append("\nconfig: ").append(config.size());
        for (Map.Entry<String, String> e : config.entrySet()) {
            sb.append('\n').append(e.getKey()).append(": ").append(e.getValue());
        }
        File f = new File(dir, "startup.hex");
        String hex = f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceAll("\\s", "") : "";
        if (hex.length() == 0) {
            System.out.println("warning: startup.hex is empty; the phone cannot read an empty start-up script");
        }
        byte[] script = new byte[hex.length() / 2];
        for (int i = 0; i < script.length; i++) {
            script[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return sb.append("\nstartup: ").append(Base64.getEncoder().encodeToString(script)).toString();
    }

    private File nextReply(String endpoint) {
        File[] files = new File(dir, endpoint).listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        Integer n = rounds.get(endpoint);
        int i = n == null ? 0 : n.intValue();
        rounds.put(endpoint, Integer.valueOf(i + 1));
        return files[Math.min(i, files.length - 1)];
    }

    private String upload(HttpExchange ex, byte[] body, StringBuilder note) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).trim();
        String s = new String(body, "ISO-8859-1");
        Map<String, String> form = new LinkedHashMap<String, String>();
        String url = "";
        for (String part : s.split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.contains("name=\"")) {
                continue;
            }
            String head = part.substring(0, h);
            String content = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            String name = between(head, "name=\"");
            String fileName = between(head, "filename=\"");
            if (fileName == null) {
                form.put(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
            } else {
                fileName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                File files = new File(dir, "files");
                files.mkdirs();
                Files.write(new File(files, fileName).toPath(), content.getBytes("ISO-8859-1"));
                form.put(name, fileName + " (" + content.length() + " bytes)");
                String host = ex.getRequestHeaders().getFirst("Host");
                url = "http://" + (host != null ? host : "localhost:" + getPort()) + base + "files/" + fileName;
            }
        }
        record(note, "upload/file", form);
        return url;
    }

    private static String between(String s, String start) {
        int i = s.indexOf(start);
        return i < 0 ? null : s.substring(i + start.length(), s.indexOf('"', i + start.length()));
    }

    private static File findById(File folder, String id) {
        File[] files = folder.listFiles();
        if (files != null && !id.contains("/")) {
            for (File f : files) {
                if (f.getName().equals(id) || f.getName().startsWith(id + ".")) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void serveFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            reply(ex, 404, "Not found".getBytes("UTF-8"));
            return;
        }
        String type = f.getName().endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor"
                : URLConnection.guessContentTypeFromName(f.getName());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        reply(ex, 200, Files.readAllBytes(f.toPath()));
    }

    // ---- the app's cipher protocol (as HttpCipher frames it) ----

    private byte[] key(int ki, String softId) {
        if (ki >= 0) {
            return keys[ki];
        }
        return CipherUtil.deriveKey("jm_" + props.getProperty("softwareId", softId) + "_encrypt");
    }

    /** Decrypts a body sent with X-GalriRio-Len; a body without it is returned as text. */
    private String decrypt(HttpExchange ex, byte[] body, int ki) throws Exception {
        int len = intHeader(ex, "X-GalriRio-Len");
        if (len <= 0 || body.length == 0) {
            return new String(body, "UTF-8");
        }
        BlockCipher cipher = BlockCipher.getInstance("DES3");
        cipher.init(key(ki, ex.getRequestHeaders().getFirst("X-GalriRio-SoftId")));
        byte[] framed = Arrays.copyOf(cipher.decrypt(body), len);
        Crc32Checksum crc = new Crc32Checksum();
        crc.update(framed, 4, len - 4);
        if (crc.getValue() != BigEndianUtil.readLong(framed, 0)) {
            throw new Exception("Invalid checksum (key index " + ki + ")");
        }
        return new String(framed, 4, len - 4, "UTF-8");
    }

    private void encryptedReply(HttpExchange ex, byte[] data, int ki, String softId) throws Exception {
        if (data.length == 0) {
            reply(ex, 200, data);
            return;
        }
        byte[] framed = new byte[data.length + 4];
        Crc32Checksum crc = new Crc32Checksum();
        crc.update(data);
        BigEndianUtil.writeLong(crc.getValue(), framed, 0);
        System.arraycopy(data, 0, framed, 4, data.length);
        int pad = 8 - framed.length % 8;
        byte[] padded = Arrays.copyOf(framed, framed.length + pad);
        Arrays.fill(padded, framed.length, padded.length, (byte) pad);
        BlockCipher cipher = BlockCipher.getInstance("DES3");
        cipher.init(key(ki, softId));
        ex.getResponseHeaders().set("X-GalriRio-Len", Integer.toString(framed.length));
        ex.getResponseHeaders().set("X-GalriRio-Ki", Integer.toString(ki));
        if (ki < 0) {
            // the phone reads SoftId as a number: any value >= 0 says "decrypt with Ki -1"
            ex.getResponseHeaders().set("X-GalriRio-SoftId", "0");
        }
        reply(ex, 200, cipher.encrypt(padded));
    }

    private static int intHeader(HttpExchange ex, String name) {
        try {
            return Integer.parseInt(ex.getRequestHeaders().getFirst(name).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.length() > 0) {
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    form.put(key, form.containsKey(key) ? form.get(key) + "," + value : value);
                }
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = 8280;
        File dir = new File("server");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--dir")) {
                dir = new File(args[i + 1]);
            }
        }
        new ServerStandIn(dir, port).start();
    }
}
