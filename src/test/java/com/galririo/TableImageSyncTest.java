package com.galririo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galririo.component.PannableView;
import com.galririo.db.KeyedRecordStore;
import com.galririo.ui.InboxForm;
import com.galririo.vm.lwuiview.DialogScreen;
import com.galririo.vm.lwuiview.GalleryScreen;
import com.galririo.vm.lwuiview.ImageGridScreen;
import com.galririo.vm.lwuiview.LabelScreen;
import com.galririo.vm.lwuiview.ListScreen;
import com.galririo.vm.lwuiview.SingleImageScreen;
import com.galririo.vm.lwuiview.TableScreen;
import com.galririo.vm.lwuiview.TextInputScreen;
import com.galririo.vm.lwuiview.TimedImageScreen;
import com.sun.lwuit.i;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tables, images, submits, pulled scripts and system commands, on one phone; the last test by name exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableImageSyncTest {

    static Phone phone;

    @BeforeClass
    public static void install() throws Exception {
        phone = new Phone("activation", "false");
        String[] images = {"red", "40", "blue", "300", "42", "20", "7", "200"};
        for (int k = 0; k < images.length; k += 2) {
            File f = new File(phone.serverDir, "images/" + images[k] + ".png");
            f.getParentFile().mkdirs();
            int size = Integer.parseInt(images[k + 1]);
            ImageIO.write(new BufferedImage(size, size * 3 / 2, BufferedImage.TYPE_INT_RGB), "png", f);
        }
        phone.start().waitFor(ListScreen.class);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void tableRowJumpsToItsAction() throws Exception {
        reply("sync", "r.txt", "Thanks");
        phone.run("t", "Fruit|2|Name~Qty|Apples~3~2|Plums|Pears~5~4|Figs~1", "c", "",
                "=", "picked|apples", "s", "", "=", "picked|pears", "s", "", "c", "");
        phone.waitFor(TableScreen.class);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Figs has no action
        // the rows left behind show unselected, their labels too
        Object renderer = Phone.field(phone.waitFor(TableScreen.class), "cellRenderer");
        com.sun.lwuit.b apples = (com.sun.lwuit.b) ((java.util.Hashtable) Phone.field(renderer, "cellCache")).get((short) 0);
        assertEquals(0, apples.f(0).aS().bgTransparency);
        phone.press(Phone.UP, Phone.FIRE);
        waitText(LabelScreen.class, "Thanks");
        assertEquals("pears", phone.server.lastForm("sync").get("picked"));
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
        // a wider table after the narrow one scrolls right to its last column
        phone.run("t", "Wide|5|Column one~Column two~Column three~Column four~Column five|a~b~c~d~e~1", "c", "");
        com.sun.lwuit.u list = (com.sun.lwuit.u) Phone.field(phone.waitFor(TableScreen.class), "dataList");
        phone.press(-4, -4, -4, -4, -4, -4, -4, -4, -4, -4);
        assertTrue(list.aI() > 0 && list.aI() + list.ap() == list.ai().width);
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
        // a table whose only row is short has no row to select
        phone.run("t", "Empty|2|A~B|x", "c", "");
        TableScreen empty = phone.waitFor(TableScreen.class);
        empty.dispatchCommand((com.sun.lwuit.al) Phone.field(empty, "exitCommand"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void imagesAreFetchedCachedAndDeleted() throws Exception {
        KeyedRecordStore cache = phone.app.getImageStore();
        phone.run("i", "http://localhost:8280/image?id=7", "g", "shoe|Shoes|2|red~Red shoe~3|blue~Blue shoe~3|bad~x", "c", "",
                "a", "Details|1~$shoe|2~Size 42|1~missing", "l", "$shoe|Big $shoe|1", "L", "\u0024",
                "A", "jm_grid_2_red", "c", "");
        phone.waitFor(GalleryScreen.class);
        waitStored("jm_grid_2_red", "jm_grid_2_blue");
        phone.press(-4, Phone.FIRE);
        phone.waitFor(ImageGridScreen.class);
        waitStored("jm_page_blue");
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(TimedImageScreen.class);
        phone.waitFor(SingleImageScreen.class); // after one second
        waitStored("jm_logo_42", "jm_img_blue");
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
        assertTrue(cache.findFirstIndex("jm_grid_2_red") < 0);
        int before = phone.server.requests().size();
        phone.run("g", "shoe|Shoes|2|red~Red shoe~2|blue~Blue shoe~2", "c", "");
        phone.waitFor(GalleryScreen.class);
        waitStored("jm_grid_2_red");
        assertEquals(1, phone.server.requests().size() - before);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void imageIsCentredAndPannedByDragThenKeys() throws Exception {
        phone.run("l", "red|Red|30", "l", "blue|Blue|30", "c", "");
        PannableView view = imageView(40);
        // drawn (black) in the middle of the view, which starts below the screen's top
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(176, 220);
        java.lang.reflect.Constructor<com.sun.lwuit.a> g = com.sun.lwuit.a.class.getDeclaredConstructor(
                javax.microedition.lcdui.Graphics.class);
        g.setAccessible(true);
        view.b(g.newInstance(shot.getGraphics()));
        int[] column = new int[2];
        shot.getRGB(column, 0, 1, 88, view.am() + (view.aq() - 60) / 2 - 1, 1, 2);
        assertEquals("ffffff 0", Integer.toHexString(column[0] & 0xffffff) + " " + Integer.toHexString(column[1] & 0xffffff));
        phone.press(Phone.FIRE);
        view = imageView(300);
        pointer("pointerPressed", 100, 100);
        pointer("pointerDragged", 100, 110);
        pointer("pointerDragged", 100, 120);
        pointer("pointerDragged", 100, 130);
        pointer("pointerReleased", 100, 130);
        assertEquals(20, Phone.field(view, "offsetY")); // from the first drag event on
        phone.press(Phone.DOWN); // a third of the view further, from where the drag left it
        Thread.sleep(1200);
        assertEquals(20 + view.aq() / 3, Phone.field(view, "offsetY"));
        pointer("pointerPressed", 100, 100);
        for (int y = 90; y >= 50; y -= 10) {
            pointer("pointerDragged", 100, y);
        }
        pointer("pointerReleased", 100, 50);
        phone.press(Phone.DOWN); // during the slow-down: from where it is, not from the old target
        Thread.sleep(1200);
        assertTrue(Phone.field(view, "offsetY") + " " + view.aq(), (Integer) Phone.field(view, "offsetY") <= 2 * view.aq() / 3 - 20);
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void imagesOfAScreenLeftBehindStayOutOfTheNextOne() throws Exception {
        final Semaphore go = new Semaphore(0);
        final AtomicInteger served = new AtomicInteger();
        final byte[] png = Files.readAllBytes(new File(phone.serverDir, "images/42.png").toPath());
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 8281), 0);
        slow.createContext("/", ex -> {
            go.acquireUninterruptibly();
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
            served.incrementAndGet();
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        String url = "http://localhost:8281/";
        byte[] red = Files.readAllBytes(new File(phone.serverDir, "images/red.png").toPath());
        phone.run("g", "x|Slow|1|" + url + "g~Slow~2", "c", "", "g", "x|Fast|1|red~Red~4", "c", "",
                "a", "Page|1~" + url + "a", "a", "Page|1~red", "l", url + "l|Timed|1", "T", "n|After|0", "c", "");
        String[] keys = {"jm_grid_1_red", "jm_page_red"};
        for (int k = 0; k < keys.length; k++) {
            phone.waitFor(k == 0 ? (Class) GalleryScreen.class : ImageGridScreen.class);
            phone.press(Phone.FIRE); // leaves while the image from 8281 is on its way
            waitStored(keys[k]);
            go.release();
            for (int t = 0; t < 50 && served.get() == k; t++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            KeyedRecordStore cache = phone.app.getImageStore();
            assertArrayEquals(keys[k], red, cache.getBytes(cache.findFirstIndex(keys[k])));
            phone.press(Phone.FIRE);
        }
        phone.waitFor(TimedImageScreen.class);
        phone.press(Phone.FIRE);
        phone.waitFor(TextInputScreen.class);
        go.release();
        Thread.sleep(2500); // the timed image would have closed one second after arriving
        assertEquals(TextInputScreen.class, i.a().j().getClass());
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
        slow.stop(0);
    }

    @Test
    public void submitShowsValidationErrorThenReply() throws Exception {
        reply("sync", "r.txt", "Error-Type: jm_validation_err\nName is taken");
        phone.run("=", "name|Ann", "=", "qty|2", "=", "jm_local_tmp|x", "s", "orders", "?", "validation_err|==|1|6", "c", "",
                "=", "name|Bob", "J", "\u0003");
        waitText(LabelScreen.class, "Name is taken");
        Map<String, String> form = phone.server.lastForm("sync");
        assertEquals("Ann|2|orders", form.get("name") + "|" + form.get("qty") + "|" + form.get("jm_submit_address"));
        assertNull(form.get("jm_local_tmp"));
        reply("sync", "r.txt", "Saved");
        phone.press(Phone.FIRE);
        waitText(LabelScreen.class, "Saved");
        assertEquals("Bob", phone.server.lastForm("sync").get("name"));
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void failedSubmitAsksToRetryAndShowsServerError() throws Exception {
        reply("sync", null, null);
        phone.run("=", "a|1", "s", "", "c", "");
        assertTrue(Phone.dialog().contains("(404)\nTry again?"));
        reply("sync", "r.txt", "Error-Type: jm_server_err\nDatabase down");
        phone.press(Phone.LEFT_SOFT);
        waitText(LabelScreen.class, "Server error");
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void pulledScriptRunsNext() throws Exception {
        reply("receive", "r.hex", Phone.script("=", "pulled|yes", "s", "", "c", ""));
        reply("sync", "r.txt", "Thanks");
        phone.run("w", "\u0012\u0034", "c", "");
        waitText(LabelScreen.class, "Thanks");
        assertEquals("1234", phone.server.lastForm("receive").get("messageid"));
        assertEquals("yes", phone.server.lastForm("sync").get("pulled"));
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
        reply("receive", "r.txt", "oops");
        phone.run("w", "\u0001", "c", "");
        waitText(DialogScreen.class, "oops");
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
        reply("receive", null, null);
        phone.run("w", "\u0001", "c", "");
        assertTrue(Phone.dialog().contains("(404)"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void systemCommandsAndChecks() throws Exception {
        reply("sync", "r.txt", "Thanks");
        phone.run("p", "jm_version|ver", "p", "jm_size|size", "p", "microedition.platform|plat", "p", "cmd_enpath",
                "g", "shoe|Shoes|2|red~Red~6|blue~Blue~6", "c", "", "T", "qty|qty|2", "p", "cmd_dispath", "T", "note|note|0",
                "z", "+4400000001", "z", " ", "v", "1.0.0", "v", "1.x", "v", "0.9", "p", "cmd_clrcache", "s", "", "c", "");
        phone.waitFor(GalleryScreen.class);
        phone.press(Phone.FIRE);
        phone.waitFor(TextInputScreen.class);
        phone.type("3");
        phone.press(Phone.LEFT_SOFT);
        waitText(TextInputScreen.class, "note");
        phone.type("hi");
        phone.press(Phone.LEFT_SOFT);
        waitText(LabelScreen.class, "Thanks");
        Map<String, String> form = phone.server.lastForm("sync");
        assertEquals("1.0.0|red|3|hi", form.get("ver") + "|" + form.get("shoe") + "|" + form.get("red.qty") + "|" + form.get("note"));
        assertTrue(form.get("size").matches("\\d+x\\d+") && form.get("plat") != null);
        assertTrue(phone.app.getImageStore().findFirstIndex("jm_") < 0);
        phone.press(Phone.FIRE);
        phone.waitFor(InboxForm.class);
    }

    @Test
    public void versionCheckDownloadsThenNumberChangeExits() throws Exception {
        final String[] asked = new String[1];
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked[0] = text);
        phone.run("v", "1.2", "c", "");
        assertTrue(Phone.dialog().startsWith("New version"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(InboxForm.class);
        for (int t = 0; t < 50 && asked[0] == null; t++) {
            Thread.sleep(100);
        }
        assertTrue(asked[0].endsWith(" http://localhost:8280/download/4400000001.jad"));
        phone.run("z", "4400000002", "c", "");
        assertTrue(Phone.dialog().startsWith("Number changed"));
        assertTrue(phone.app.getStateStore().findFirstIndex("numberChanged") >= 0);
        phone.press(Phone.LEFT_SOFT);
    }

    /** Waits until the timed image screen shows an image of the width. */
    private static PannableView imageView(int width) throws Exception {
        for (int t = 0; t < 100; t++) {
            PannableView view = (PannableView) Phone.field(phone.waitFor(TimedImageScreen.class), "imageView");
            if (view != null && ((com.sun.lwuit.y) Phone.field(view, "content")).d() == width) {
                Thread.sleep(200);
                return view;
            }
            Thread.sleep(100);
        }
        fail("no image " + width + " wide");
        return null;
    }

    /** A pointer event on the phone's screen, as the canvas receives it. */
    private static void pointer(String event, int x, int y) throws Exception {
        Object canvas = Phone.field(i.a(), "canvas");
        java.lang.reflect.Method m = canvas.getClass().getDeclaredMethod(event, int.class, int.class);
        m.setAccessible(true);
        m.invoke(canvas, x, y);
        Thread.sleep(100);
    }

    /** Makes name (or nothing, for null) the endpoint's only reply. */
    private static void reply(String endpoint, String name, String text) throws Exception {
        File[] old = new File(phone.serverDir, endpoint).listFiles();
        for (int k = 0; old != null && k < old.length; k++) {
            old[k].delete();
        }
        if (name != null) {
            phone.write(new File(phone.serverDir, endpoint + "/" + name), text);
        }
    }

    private static void waitStored(String... keys) throws Exception {
        for (int k = 0, t = 0; k < keys.length; t++) {
            if (phone.app.getImageStore().findFirstIndex(keys[k]) >= 0) {
                k++;
            } else if (t > 100) {
                fail("not cached: " + keys[k]);
            } else {
                Thread.sleep(100);
            }
        }
    }

    /** Waits until a form of the class shows the text. */
    private static void waitText(Class<? extends com.sun.lwuit.w> type, String text) throws Exception {
        for (int t = 0; t < 100; t++) {
            com.sun.lwuit.w form = phone.waitFor(type);
            if (Phone.text(form).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("no " + text + " in " + Phone.text(i.a().j()));
    }
}
