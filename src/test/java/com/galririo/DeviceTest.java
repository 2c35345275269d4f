/*
 * Drives one emulated phone, started once in start() and shared by every test, through scripts
 * that use the device features: QR codes on screen, camera capture and upload, media playback,
 * location, and SMS. Scripts arrive through run(), which stores and starts them at once, or
 * through sms(), which drops a message file for the phone to pick up. State carries from one test
 * to the next, so every helper first waits in idle() for the previous script to end, and sync()
 * keeps a running count of sync posts so each call returns only a newer form.
 */
package com.galririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galririo.common.TextUtils;
import com.galririo.media.MediaPlayerScreen;
import com.galririo.sms.SmsSender;
import com.galririo.ui.InboxForm;
import com.galririo.ui.ScriptRunner;
import com.galririo.vm.lwuiview.ListScreen;
import com.galririo.vm.lwuiview.MenuScreen;
import com.galririo.vm.lwuiview.QrReaderScreen;
import com.galririo.vm.video.CaptureForm;
import com.galririo.vm.video.PreviewForm;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.lwuit.i;
import com.sun.lwuit.y;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** QR codes, photo upload, media, location, SMS; one phone for all. */
public class DeviceTest {

    /**
     * Shared by all tests of the class, so each test starts from whatever screen and stores the
     * previous one left.
     */
    private static Phone phone;

    /**
     * How many POST /sync requests sync() has already handed out; static so the count carries
     * across tests.
     */
    private static int syncs;

    /**
     * The system properties are set before the phone starts, and sync/1.hex holds
     * Phone.script("c", ""), opcode 'c' with an empty argument.
     */
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("supports.video.capture", "true");
        System.setProperty("gps.position", "48.85,2.35");
        phone = new Phone("activation", "false");
        phone.write(new File(phone.serverDir, "sync/1.hex"), "6300");
        new File(phone.serverDir, "media").mkdirs();
        phone.start();
        phone.waitFor(ListScreen.class);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
    }

    /** Waits until the last script ended and the inbox shows. */
    private static void idle() throws Exception {
        // The runner is read from the application's private field, since the test has no other
        // handle on it.
        ScriptRunner runner = (ScriptRunner) Phone.field(phone.app, "scriptRunner");
        // Polls for at most 100 rounds of 100 ms (about 10 s); on timeout it returns without
        // failing and the next step goes ahead.
        for (int t = 0; t < 100 && (runner.isRunning() || !(i.a().j() instanceof InboxForm)); t++) {
            Thread.sleep(100);
        }
    }

    /** Runs a script as SmsReceiver does with one from +61400000000. */
    private static void run(String... parts) throws Exception {
        idle();
        phone.run(parts);
    }

    /** Sends a script to the phone by SMS from +61400000000. */
    private static void sms(String name, String... parts) throws Exception {
        idle();
        // The file is written under a dot name and only then renamed, so the final sender-and-name
        // path never exists half-written.
        File file = new File(phone.smsDir, "inbox/." + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TextUtils.fromHex(Phone.script(parts)));
        file.renameTo(new File(file.getParentFile(), "+61400000000." + name + ".bin"));
    }

    /** Waits for the next form the server stand-in's sync receives. */
    private static Map<String, String> sync() throws Exception {
        // Polls for up to about 10 s; when several syncs arrive between calls, only the last form
        // is returned and all of them are counted.
        for (int t = 0; t < 100; t++) {
            int n = 0;
            for (String r : phone.server.requests()) {
                n += r.startsWith("POST /sync") ? 1 : 0;
            }
            if (n > syncs) {
                syncs = n;
                return phone.server.lastForm("sync");
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void showsTextAsQrCodesThatDecodeBack() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int k = 0; text.length() < 300; k++) {
            text.append("Line ").append(k).append(" of the QR text. ");
        }
        run("Q", text.toString(), "c", "");
        QrReaderScreen screen = phone.waitFor(QrReaderScreen.class);
        StringBuffer decoded = new StringBuffer();
        y last = null;
        // Runs up to 300 rounds of 50 ms while no image has been seen or the screen is still
        // running; each new image object that has a preview is decoded with ZXing, so the
        // concatenated texts must rebuild the whole input in order.
        for (int t = 0; t < 300 && (last == null || Phone.field(screen, "running") == Boolean.TRUE); t++) {
            y image = (y) Phone.field(screen, "qrImage");
            if (image != null && image != last && Phone.field(screen, "preview") != null) {
                int[] rgb = image.i();
                decoded.append(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(image.d(), image.e(), rgb)))).getText());
                last = image;
            }
            Thread.sleep(50);
        }
        assertEquals(text.toString(), decoded.toString());
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void takesAPhotoAndUploadsIt() throws Exception {
        // The photo step, then 's' and 'c'; FIRE captures, and LEFT_SOFT then FIRE in the preview
        // accepts, which leads to the sync checked below.
        run("F", "photo|s|2", "s", "", "c", "");
        phone.waitFor(CaptureForm.class);
        phone.press(Phone.FIRE);
        phone.waitFor(PreviewForm.class);
        phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        String url = sync().get("photo");
        assertTrue(url, url.startsWith("http://localhost:8280/files/") && url.endsWith(".jpg"));
        // The path from "files/" on is resolved under the server directory, where the uploaded
        // JPEG must be 320 pixels wide.
        File file = new File(phone.serverDir, url.substring(url.indexOf("files/")));
        assertEquals(320, ImageIO.read(file).getWidth());
    }

    @Test
    public void jumpsToTheIndexWhenCaptureIsUnsupported() throws Exception {
        // With capture reported unsupported, the phone shows the camera message, and after OK the
        // script goes on to set nocam to 1, which the next sync carries.
        System.setProperty("supports.video.capture", "false");
        try {
            run("F", "photo|s|2", "c", "", "=", "nocam|1", "s", "", "c", "");
            assertEquals("Camera: The camera is not supported on this phone.", Phone.dialog());
            phone.press(Phone.LEFT_SOFT);
            assertEquals("1", sync().get("nocam"));
        } finally {
            // Restored in finally because later tests on the shared phone rely on capture being
            // supported.
            System.setProperty("supports.video.capture", "true");
        }
    }

    @Test
    public void playsMediaAndHandsDownloadsToTheDevice() throws Exception {
        // 16000 zero bytes at 8000 samples a second, 8-bit mono, make a clip of 2 seconds, which
        // is why the time label below ends at 00:02/00:02.
        byte[] pcm = new byte[16000];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
                new AudioFormat(8000, 8, 1, false, false), pcm.length), AudioFileFormat.Type.WAVE,
                new File(phone.serverDir, "media/12.wav"));
        run("G", "http://localhost:8280/media/12.wav|Tone|-1", "q", "http://localhost:8280/media/12.wav",
                "d", "!", "c", "");
        MediaPlayerScreen screen = phone.waitFor(MediaPlayerScreen.class);
        Player player = null;
        // Waits up to 5 s for the screen's player to exist and reach STARTED.
        for (int t = 0; t < 50 && (player == null || player.getState() != Player.STARTED); t++) {
            Thread.sleep(100);
            player = (Player) Phone.field(screen, "player");
        }
        // UP raises the volume; label and VolumeControl must both read 70.
        phone.press(Phone.UP);
        assertEquals("Volume(70)", Phone.field(Phone.field(screen, "volumeLabel"), "text"));
        assertEquals(70, ((VolumeControl) player.getControl("VolumeControl")).getLevel());
        // LEFT_SOFT then FIRE pauses: the player drops to PREFETCHED and its media time does not
        // move over 300 ms.
        phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        assertEquals(Player.PREFETCHED, player.getState());
        long paused = player.getMediaTime();
        Thread.sleep(300);
        assertEquals(paused, player.getMediaTime());
        // The same keys resume; the loop waits up to 5 s for the clip to stop, and the 600 ms
        // sleep lets the time label catch up.
        phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        for (int t = 0; t < 50 && player.getState() == Player.STARTED; t++) {
            Thread.sleep(100);
        }
        Thread.sleep(600);
        assertEquals("00:02/00:02 " + Player.PREFETCHED, Phone.field(Phone.field(screen, "timeLabel"), "text") + " "
                + player.getState());
        final Vector urls = new Vector();
        // Collects the texts MicroEmulator reports through its Message listener; two are expected,
        // one for the media URL and one for the image URL.
        Message.addListener((level, title, text, ex) -> urls.add(text));
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitFor(MenuScreen.class);
        phone.press(Phone.FIRE);
        for (int t = 0; t < 50 && urls.size() < 2; t++) {
            Thread.sleep(100);
        }
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
        assertTrue(urls.toString(), urls.toString().contains("URL: http://localhost:8280/media/12.wav,")
                && urls.toString().contains("URL: http://localhost:8280/image?id=12]"));
    }

    @Test
    public void refusesMediaOfAnUnsupportedType() throws Exception {
        // A plain text file is served, so the player screen must report the text/plain content
        // type as unsupported.
        phone.write(new File(phone.serverDir, "media/note.txt"), "not media");
        run("G", "http://localhost:8280/media/note.txt|Note|-1", "c", "");
        assertEquals("Media: Unsupported media type.\r\nNot supported content type text/plain", Phone.dialog());
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(MediaPlayerScreen.class);
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void findsTheLocationByGpsAndByServer() throws Exception {
        System.setProperty("gps.position", "48.85,2.35");
        // The first run has a GPS position: lat and lon come from gps.position, slat and slon from
        // the server, and the "failed" step is not reached.
        run("O", "lat|lon|4", "b", "slat|slon|4", "s", "", "c", "", "=", "failed|gps", "s", "", "c", "");
        Map<String, String> sync = sync();
        assertEquals("48.85 2.35 52.37 4.89 null", sync.get("lat") + " " + sync.get("lon") + " "
                + sync.get("slat") + " " + sync.get("slon") + " " + sync.get("failed"));
        // Without a GPS position the script reaches "failed|gps" and lat is not sent; the property
        // is set again for the tests that follow.
        System.clearProperty("gps.position");
        run("O", "lat|lon|4", "b", "slat|slon|4", "s", "", "c", "", "=", "failed|gps", "s", "", "c", "");
        sync = sync();
        assertEquals("gps null", sync.get("failed") + " " + sync.get("lat"));
        System.setProperty("gps.position", "48.85,2.35");
    }

    @Test
    public void repliesAndSendsBySms() throws Exception {
        // The expected log shows $name filled in with Ann, the $nobody message absent, and the
        // reply to the sender +61400000000 carrying name=Ann.
        sms("a", "=", "name|Ann", "m", "+15550124|Hi $name", "m", "$nobody|Hi|5", "c", "", "c", "", "f", "");
        assertEquals("Information: The response was sent.", Phone.dialog());
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
        sms("b", "R", "+15550123", "=", "x|1", "f", "");
        assertNotNull(Phone.dialog());
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
        run("r", "QU\u0010R", "=", "x|2", "f", "");
        assertNotNull(Phone.dialog());
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
        // Drops the first line of the SMS log, which precedes these tests' messages, and compares
        // the rest in sending order.
        assertEquals("sms://+15550124\tHi Ann\nsms://+61400000000\tname=Ann\n"
                + "sms://+15550123\tx=1\nsms://15550125\tx=2\n",
                phone.sentSms().substring(phone.sentSms().indexOf("\n") + 1));
        // 'h' with an empty argument, then y=3 must reach the next sync.
        run("h", "", "=", "y|3", "f", "");
        assertEquals("3", sync().get("y"));
    }

    @Test
    public void keepsTheSmsPortAndEachMessageSendsNothingCancelledInThePause() throws Exception {
        int before = phone.sentSms().length();
        // The port suffix :5000 must stay in the sent address; the loop waits up to 5 s for the
        // message to be logged.
        run("m", "+15550126:5000|Hi", "c", "");
        for (int t = 0; t < 50 && phone.sentSms().length() == before; t++) {
            Thread.sleep(100);
        }
        // A message sent and then cancelled within the pause must never reach the log, while one
        // sent after the cancel still goes out.
        SmsSender sender = new SmsSender();
        sender.send("+15550127", "Gone", null, null);
        sender.cancel();
        sender.send("+15550128", "Kept", null, null);
        Thread.sleep(1000);
        assertEquals("sms://+15550126:5000\tHi\nsms://+15550128\tKept\n", phone.sentSms().substring(before));
        before = phone.sentSms().length();
        // Two messages sent back to back must both go out; their order is not checked.
        sender.send("+15550129", "One", null, null);
        sender.send("+15550130", "Two", null, null);
        Thread.sleep(1000);
        String sent = phone.sentSms().substring(before);
        assertTrue(sent, sent.contains("sms://+15550129\tOne\n") && sent.contains("sms://+15550130\tTwo\n"));
    }
}
