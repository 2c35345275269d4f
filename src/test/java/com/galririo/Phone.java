package com.galririo;

import static org.junit.Assert.fail;

import com.MobileApplication;
import com.sun.lwuit.i;
import com.sun.lwuit.w;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.ServerStandIn;

/**
 * Test helper: the server stand-in on port 8280 (the phone's JmServiceUrl) with the sample data of
 * run/server, and the MIDlet started in MicroEmulator in this JVM (each test class runs in a JVM
 * of its own). Keys go through the LWUIT stand-in's Canvas path.
 */
public final class Phone {

    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final ServerStandIn server;
    public final File serverDir;
    public final File smsDir;
    public MobileApplication app;

    public Phone(String... serverSettings) throws Exception {
        serverDir = Files.createTempDirectory("server").toFile();
        Properties props = new Properties();
        props.load(new java.io.FileInputStream("run/server/server.properties"));
        for (int k = 0; k < serverSettings.length; k += 2) {
            props.setProperty(serverSettings[k], serverSettings[k + 1]);
        }
        props.store(new FileOutputStream(new File(serverDir, "server.properties")), null);
        Files.copy(new File("run/server/startup.hex").toPath(), new File(serverDir, "startup.hex").toPath());
        server = new ServerStandIn(serverDir, 8280);
        server.start();
        smsDir = Files.createTempDirectory("sms").toFile();
        System.setProperty("sms.dir", smsDir.getPath());
    }

    /** Starts the MIDlet as the start command does, and waits until its first screen shows. */
    public Phone start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "com.MobileApplication", "--propertiesjad", "src/main/jad/MobileApplication.jad"});
        for (int t = 0; t < 100 && app == null; t++) {
            app = (MobileApplication) MIDletBridge.getCurrentMIDlet();
            Thread.sleep(100);
        }
        return this;
    }

    public void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    /** Waits until the current form is of the class, or fails. */
    public <T extends w> T waitFor(Class<T> type) throws Exception {
        for (int t = 0; t < 300; t++) {
            i.a().flush();
            w form = i.a().j();
            if (form != null && form.getClass() == type) {
                Thread.sleep(100); // the script's thread may still be filling the screen
                return type.cast(form);
            }
            Thread.sleep(100);
        }
        fail("expected " + type.getName() + " but showing " + i.a().j());
        return null;
    }

    public void press(int... keys) throws Exception {
        for (int k = 0; k < keys.length; k++) {
            i.a().keyPressed(keys[k]);
            i.a().flush();
            Thread.sleep(50);
        }
    }

    public void type(String text) throws Exception {
        for (int k = 0; k < text.length(); k++) {
            press(text.charAt(k));
        }
    }

    /** What the phone sent by SMS so far. */
    public String sentSms() throws Exception {
        File sent = new File(smsDir, "sent.txt");
        return sent.exists() ? new String(Files.readAllBytes(sent.toPath()), "UTF-8") : "";
    }

    /** Hex of a script: each pair is an opcode and its argument. */
    public static String script(String... parts) throws Exception {
        StringBuffer hex = new StringBuffer();
        for (int k = 0; k < parts.length; k += 2) {
            byte[] arg = parts[k + 1].getBytes("UTF-8");
            hex.append(String.format("%02x", (int) parts[k].charAt(0)));
            hex.append(arg.length < 0xF0 ? String.format("%02x", arg.length)
                    : String.format("%02x%02x", 0xF0 | arg.length >> 8, arg.length & 0xff));
            for (int b = 0; b < arg.length; b++) {
                hex.append(String.format("%02x", arg[b] & 0xff));
            }
        }
        return hex.toString();
    }

    /** Stores the script (opcode, argument pairs) and runs it as SmsReceiver does with one from +61400000000. */
    public void run(String... parts) throws Exception {
        byte[] bytes = com.galririo.common.TextUtils.fromHex(script(parts));
        int id = app.getMainStore().addEntry("+61400000000", bytes, 0, bytes.length, null);
        app.runStoredScript(app.getMainStore(), id);
    }

    /** A field's value, private or not (what the stand-ins and screens keep to themselves). */
    public static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** The texts of the labels and text areas in a component tree (a form's title first), each after a '|'. */
    public static String text(com.sun.lwuit.n c) throws Exception {
        String s = c instanceof w ? text(((w) c).o()) : "";
        for (Class k = c.getClass(); k != null; k = k.getSuperclass()) {
            if (k == com.sun.lwuit.v.class || k == com.sun.lwuit.r.class) {
                Field f = k.getDeclaredField("text");
                f.setAccessible(true);
                s = "|" + f.get(c);
            }
        }
        for (int k = 0; c instanceof com.sun.lwuit.b && k < ((com.sun.lwuit.b) c).ah(); k++) {
            s += text(((com.sun.lwuit.b) c).f(k));
        }
        return s;
    }

    /** Waits for an open message box: its title and text, as "title: text" ("" when none opens). */
    public static String dialog() throws Exception {
        for (int t = 0; t < 100; t++) {
            Vector open = (Vector) field(i.a(), "dialogs");
            if (!open.isEmpty()) {
                String[] d = (String[]) open.lastElement();
                return d[0] + ": " + d[1];
            }
            Thread.sleep(100);
        }
        return "";
    }
}
