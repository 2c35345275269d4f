/*
 * Runs a compiled script of byte-array instructions on a worker thread. Each instruction becomes a
 * variable update, a record-store change, a screen, an SMS send or an HTTP request. Every
 * instruction returns a code: -1 moves to the next instruction, zero or more jumps to that index,
 * -4 pauses until a callback calls signalResult, and -2, -3, -5 or -6 end the run. Variables live
 * in two hashtables that share their keys. A return stack and a name stack track nested choice
 * blocks for back navigation and for dotted key paths. Screen callbacks act only while the runner
 * is paused on -4, while the network callbacks pick their branch from waitState.
 */
package com.galririo.ui;

import com.MobileApplication;
import com.galririo.common.Calculator;
import com.galririo.common.CalculatorException;
import com.galririo.common.FeatureProbe;
import com.galririo.common.MessageBundle;
import com.galririo.common.TextUtils;
import com.galririo.http.HttpCipher;
import com.galririo.http.HttpClient;
import com.galririo.location.GpsLocationFinder;
import com.galririo.location.HttpLocationLoader;
import com.galririo.media.MediaPlayerScreen;
import com.galririo.sms.SmsSender;
import com.galririo.vm.lwuiview.BaseScreen;
import com.galririo.vm.lwuiview.CheckboxGroupScreen;
import com.galririo.vm.lwuiview.DateTimeScreen;
import com.galririo.vm.lwuiview.DialogScreen;
import com.galririo.vm.lwuiview.GalleryScreen;
import com.galririo.vm.lwuiview.ImageGridScreen;
import com.galririo.vm.lwuiview.LabelScreen;
import com.galririo.vm.lwuiview.ListScreen;
import com.galririo.vm.lwuiview.MenuScreen;
import com.galririo.vm.lwuiview.QrReaderScreen;
import com.galririo.vm.lwuiview.RadioGroupScreen;
import com.galririo.vm.lwuiview.SingleImageScreen;
import com.galririo.vm.lwuiview.TableScreen;
import com.galririo.vm.lwuiview.TextInputScreen;
import com.galririo.vm.lwuiview.TimedImageScreen;
import com.galririo.vm.video.VideoCaptureScreen;
import com.sun.lwuit.i;
import com.sun.lwuit.v;
import com.sun.lwuit.x;
import com.sun.lwuit.y;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so that startWithInboxRecord can run the script loop on its own thread while
 * screens, HttpClient, SmsSender and the location helpers call back into it from theirs.
 */
final public class ScriptRunner
        implements Runnable {

    /**
     * Supplies the image, parameter, main and state record stores, the settings read by
     * getAppProperty, and platformRequest through a cast to MIDlet.
     */
    private MobileApplication app;
    private i display;
    /**
     * Holds a parameter-store id, or -1 for none. Any value of 0 or more makes hasInboxRecord
     * true, which changes release, saveAsApp, releaseRecord, evaluateFlag and the jm_inbox request
     * parameter.
     */
    private int inboxRecordId = -1;
    // browsing parameters
    public  int sessionId = -1;
    /**
     * Holds the main-store id of the entry most recently added by onResponse or loadMediaRecord,
     * or -1 after reset.
     */
    public  int lastId = -1;
    /**
     * Set by command 'C'. A first character of '0' turns the format flag off. Characters 1 to 4
     * override the field, key, entry and value separators, so "1:#|/" gives ':', '#', '|' and '/'.
     */
    String formatSpec = null;
    /**
     * Set only by command 'h' and cleared only by reset; while it is true, executeSmsPrompt posts
     * over HTTP instead of sending an SMS.
     */
    boolean forceSend = false;
    // screens
    private v footerBar;
    /**
     * The radio, list, menu, checkbox, response, alert, progress and table screens are built once
     * in initComponents. Every other screen stays null until its first command creates it, and is
     * then reused.
     */
    private RadioGroupScreen radioGroupScreen;
    private ListScreen listScreen;
    private TextInputScreen textInputScreen;
    private CheckboxGroupScreen checkboxScreen;
    private MenuScreen menuScreen;
    private DateTimeScreen dateTimeScreen;
    private LabelScreen responseScreen;
    private DialogScreen alertDialog;
    private DialogScreen progressDialog;
    private VideoCaptureScreen videoScreen;
    private MediaPlayerScreen mediaScreen;
    private QrReaderScreen qrScreen;
    private TimedImageScreen imageScreen;
    private ImageGridScreen imageGridScreen;
    private SingleImageScreen logoScreen;
    private GalleryScreen galleryScreen;
    private y waitingImage;
    // parse and run buffers
    int currentIndex;
    /**
     * Filled by DeviceInfo.parse. Each element is a byte[] whose first byte is the command
     * character and whose next one or two bytes give the length, as decoded in processCommand.
     */
    Vector instructions;
    /**
     * stringVars feeds template expansion for displayed text, and globalVars feeds conditions,
     * lookups and outgoing request parameters. storeValues writes both under the same key, and
     * only putValueBoth lets them hold different objects.
     */
    Hashtable stringVars;
    Hashtable globalVars;
    /**
     * Holds Integer indices of block instructions that were paused when the user moved on;
     * pushCurrentIndex pushes them, and returnFromCall and unwindStack pop them.
     */
    Stack returnStack;
    /**
     * Holds one tag per entered choice, with "" for a back operation; buildPath joins the
     * non-empty ones.
     */
    Stack nameStack;
    /**
     * Maps callerIndex followed by tag to the target index stored as a string; written by
     * callSubroutine and cleared by reset.
     */
    Hashtable jumpTable;
    // async access states
    int waitState = 0;
    // components
    private SmsSender smsSender = null;
    // wait and synchronize
    int resultCode = -1;
    /**
     * Guards resultCode, which the run loop writes inside this lock and callbacks write through
     * signalResult. The waitState field records which asynchronous job is pending: 1 for a script
     * response by SMS or HTTP, 2 for registration, 3 for an HTTP response, 4 for an HTTP value
     * fetch, 5 for an SMS send with a jump on failure.
     */
    Object lock = new Object();
    /**
     * Set true by run and false by its finally block, by release and by reset. Each loop in run
     * checks it, so clearing it stops the runner after the current instruction or wait tick.
     */
    boolean running = false;
    HttpClient httpClient = null;
    private Thread worker = null;
    TextUtils textUtils = null;
    /**
     * Parses script bytes into instructions and decides, through isBlockChar, which commands count
     * as blocks for the return stack.
     */
    DeviceInfo scriptReader = null;
    // navigation control
    String prefix = null;
    /**
     * prefix is set by '$' and cleared by ']', and suffix is set by '^' and cleared by '['. Both
     * are handed to TextUtils.decorate and expandTemplate for every key and template.
     */
    String suffix = null;
    /**
     * Toggled by cmd_disback and cmd_enback, and read by screens through isBackEnabled.
     */
    boolean backEnabled = true;
    /**
     * Toggled by cmd_enpath and cmd_dispath; while it is false, buildPath returns "" and
     * setPrefixedValue stores bare keys.
     */
    boolean dispatchMode = false;
    /**
     * Created by startLocation and stopped and nulled by releaseMedia, so each 'O' command builds
     * a fresh tracker.
     */
    private GpsLocationFinder locationTracker;
    private HttpLocationLoader locationFetcher;
    // Temporary variables
    private Hashtable tempCache;

    /**
     * Any id of 0 or more counts, so parameter record 0 is treated as an inbox record.
     */
    private boolean hasInboxRecord() {
        // inboxRecordId is set by startWithInboxRecord or by saveAsApp.
        if (inboxRecordId >= 0) return true;
        else                    return false;
    }

    public final Hashtable getTempCache() {
        return tempCache;
    }

    // ===========================================================================
    //  Public interfaces
    // ===========================================================================

    public ScriptRunner(MobileApplication app) {
        // waitingImage must be loaded before initComponents, because the list, response and dialog
        // screens take it in their constructors. A missing theme leaves it null and those screens
        // receive null.
        this.app = app;
        try {
            waitingImage = MobileApplication.loadTheme("theme").d("waiting");
        } catch (IOException ex) {}
        display = i.a();
        textUtils = new TextUtils();
        scriptReader = new DeviceInfo();
        tempCache = new Hashtable();
        initComponents();
    }

    private void initComponents() {

        nameStack = new Stack();
        jumpTable = new Hashtable();
        instructions =new Vector();
        stringVars = new Hashtable();
        globalVars = new Hashtable();
        // Starts at -1 so that the first executeAt(-1) increments it to 0, the first instruction.
        currentIndex = -1;
        returnStack = new Stack();

        smsSender = new SmsSender();
        httpClient = new HttpClient(app);

        // Each screen gets this runner, so its user actions return as calls to continueWith,
        // callSubroutine, setPrefixedValue or returnFromCall.
        menuScreen = new MenuScreen(this);
        radioGroupScreen = new RadioGroupScreen(this);
        checkboxScreen = new CheckboxGroupScreen(this);
        listScreen = new ListScreen(this, waitingImage);
        responseScreen = new LabelScreen(this, waitingImage);
        alertDialog = new DialogScreen(this, waitingImage, true);
        progressDialog = new DialogScreen(this, waitingImage, false);
        tableScreen = new TableScreen(this);
    }

    /**
     * Returns null when no entry has the key. When y.b throws on the stored bytes, the entry is
     * deleted so the next lookup misses and callers such as loadBanner fetch again.
     */
    private y loadImage(String key) {
        y img = null;
        int id = app.getImageStore().findFirstIndex(key);
        if (id < 0) return null;
        try {
            byte[] buf = app.getImageStore().getBytes(id);
            img = y.b(buf,0,buf.length);
            System.gc();
        }
        catch (Exception ex) {
            app.getImageStore().deleteEntry(id);
            img = null;
        }
        return img;
    }

    /**
     * Deletes only the first entry found under key, then appends the new bytes with a null record
     * name.
     */
    public final void saveRecord(String key, byte[] buf) {
        int id = app.getImageStore().findFirstIndex(key);
        if (id >= 0) app.getImageStore().deleteEntry(id);
        app.getImageStore().addEntry(key, buf, 0, buf.length, null);
    }

    public final void setResponseHandler(HttpCipher handler) {
        httpClient.setCodec(handler);
    }

    /**
     * Stores the same object as both the display value and the global value.
     */
    public final void putValue(String key, final Object value) {
        putValueBoth(key, value, value);
    }

    /**
     * Decorates the key once with prefix and suffix against globalVars. A null for either value
     * removes the key from that table only.
     */
    public final void putValueBoth(String key, final Object value, Object global) {
        key = TextUtils.decorate(key, globalVars, prefix, suffix);
        storeValues(key, value, global);
    }

    private void storeValue(String key, Object value) {
        storeValues(key, value, value);
    }

    /**
     * A null value removes the key from the matching table. A missing key is left alone, so
     * deleting an unknown variable does nothing.
     */
    private void storeValues(String key, final Object value, Object global) {
        if (value != null) stringVars.put(key, value);
        else if (stringVars.containsKey(key)) stringVars.remove(key);
        if (global != null) globalVars.put(key, global);
        else if (globalVars.containsKey(key)) globalVars.remove(key);
    }

    /**
     * Collects the matching keys first and removes them after the enumeration ends, because
     * removing during Hashtable enumeration can skip entries. Only globalVars keys are scanned,
     * but storeValue removes each key from both tables.
     */
    private void clearLocalKeys() {
        Vector remove = new Vector();
        Enumeration e = globalVars.keys();
        byte[] keyword = "jm_local_".getBytes();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            byte[] buf = key.getBytes();
            if (TextUtils.hasPrefix(buf, keyword)) remove.addElement(key);
        }
        for (int i=0; i<remove.size(); i++) {
            String key = (String) remove.elementAt(i);
            storeValue(key, null);
        }
    }

    /**
     * Stops the runner from outside the worker. It also cancels the pending HTTP and SMS jobs and
     * frees media and location resources.
     */
    public final void release() {
        // The session record is freed here only when inboxRecordId is set.
        if (hasInboxRecord() && sessionId >=0) {
            app.getMainStore().deleteEntry(sessionId);
        }
        if ((worker != null && worker.isAlive())
                || isRunning()) {
            // Only clears the flag and does not wait for the thread; the loop sees the change at
            // its next isRunning check.
            running = false;
        }
        httpClient.cancel();
        smsSender.cancel();
        releaseMedia();
        try {
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Reads only globalVars, after the same decoration that putValue applies, so a value stored
     * through putValue is found again with the same undecorated key.
     */
    private Object lookupValue(String key) {
        Object val = null;
        if (key == null) return val;
        key = TextUtils.decorate(key, globalVars, prefix, suffix);
        if (globalVars.containsKey(key)) val = globalVars.get(key);
        return val;
    }

    /**
     * A null or empty formatSpec means enabled. Only a leading '0' disables, so "0" gives false
     * while "1" and "x" give true.
     */
    private boolean isFormatEnabled() {
        boolean en = false;
        if ((formatSpec == null) || (formatSpec.length()==0)) en = true;
        else {
            char def = formatSpec.charAt(0);
            if (def=='0') en = false;
            else          en = true;
        }
        return en;
    }

    /**
     * Each separator getter reads one position of formatSpec and keeps its default when the string
     * is too short. For example, "1;" yields field separator ';' while key, entry and value keep
     * '=', ';' and '.'.
     */
    private char getFieldSeparator() {
        char sep = ',';
        if ((formatSpec != null) && (formatSpec.length() >= 2)) {
            sep = formatSpec.charAt(1);
        }
        return sep;
    }

    private char getKeySeparator() {
        char sep = '=';
        if ((formatSpec != null) && (formatSpec.length() >= 3)) {
            sep = formatSpec.charAt(2);
        }
        return sep;
    }

    private char getEntrySeparator() {
        char sep = ';';
        if ((formatSpec != null) && (formatSpec.length() >= 4)) {
            sep = formatSpec.charAt(3);
        }
        return sep;
    }

    private char getValueSeparator() {
        char sep = '.';
        if ((formatSpec != null) && (formatSpec.length() >= 5)) {
            sep = formatSpec.charAt(4);
        }
        return sep;
    }

    /**
     * Runs only while paused on -4. The key is prefixed with the current name path, so path
     * "menu." and key "qty" store under "menu.qty". Without global or key nothing is stored, but
     * the paused block is still pushed and the script moves to the next instruction.
     */
    public final void setPrefixedValue(Object val, Object global, String key) {
        if (!isAwaitingResult()) return;
        if (global != null && key != null) {
            String path = buildPath();
            key = path + key;
            putValueBoth(key, val, global);
        }
        pushCurrentIndex();
        signalResult(-1);
    }

    /**
     * Returns to the most recently pushed block index and runs it again, since a non-negative code
     * jumps to that index. If that block is a 'B' choice, its name is dropped too. With an empty
     * return stack, the paused instruction itself is run again.
     */
    public final void returnFromCall() {
        if (!isAwaitingResult()) return;
        if (returnStack.size() > 0) {
            Integer savedIndex = (Integer) returnStack.pop();
            currentIndex = savedIndex.intValue();
            byte[] buf = (byte[]) instructions.elementAt(currentIndex);
            char ch = (char)buf[0];
            if (ch=='B' && nameStack.size()>0) {
                nameStack.pop();
            }
        }
        signalResult(currentIndex);
    }

    /**
     * Unlike the other screen callbacks, this one does not check isAwaitingResult; -6 ends the run
     * and starts the cleanup thread in run.
     */
    public final void exit() {
        signalResult(-6);
    }

    /**
     * Runs only while paused. A valid index pushes the paused block for a later return and records
     * a name. An empty action pushes "" as a back step, and any other action pushes tag and stores
     * tag under the action variable. A null action records nothing, and jumpTable is only written
     * when action is non-null.
     */
    public final void callSubroutine(int callerIndex, String action, String tag, int index) {
        if (!isAwaitingResult()) return;
        int result = -1;
        if (index < instructions.size() && index >= 0) {
            pushCurrentIndex();
            if (action != null) {
                if (action.length()==0) nameStack.push(action); // back operation
                else {
                    nameStack.push(tag);
                    putValue(action, tag);
                }
                // The key is callerIndex followed by tag, so 3 and "menu" give "3menu".
                jumpTable.put(callerIndex + tag, index+"");
            }
            // An out-of-range index signals -1, so the script just moves on without pushing
            // anything.
            result = index;
        }
        signalResult(result);
        return;
    }

    public final boolean isCallStackEmpty() {
        boolean empty = true;
        if (returnStack != null && returnStack.size() > 0) {
            empty = false;
        }
        return empty;
    }

    /**
     * Joins every non-empty tag from the bottom of nameStack up, each followed by the value
     * separator. Tags "menu", "" and "item" with '.' give "menu.item.".
     */
    public final String buildPath() {
        String path = "";
        if (!dispatchMode) return path;
        StringBuffer buf = new StringBuffer();
        if (nameStack.size() == 0) return buf.toString();
        char vsd = getValueSeparator();
        for (int i=0; i<nameStack.size(); i++) {
            String tag = nameStack.elementAt(i).toString();
            if (!"".equals(tag)) {
                buf.append(tag);
                buf.append(vsd);
            }
        }
        path = buf.toString();
        return path;
    }

    /**
     * The argument shadows the suffix field; it is appended to the key before lookupValue applies
     * the prefix and suffix fields.
     */
    public final Object lookupSuffixed(String key, String suffix) {
        key += suffix;
        return lookupValue(key);
    }

    public final boolean isBackEnabled() {
        return backEnabled;
    }

    /**
     * After template expansion, at least four '|' parts are required. With fewer, nothing is shown
     * and -1 moves on, though the footer bar has already been passed to the screen.
     */
    private int showChoices(int index, String val) {
        val = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
        Vector options = TextUtils.split(val, "|");
        radioGroupScreen.setFooterBar(footerBar);
        if (options.size() >= 4) {
            radioGroupScreen.setIndex(index);
            radioGroupScreen.loadOptions(options);
            radioGroupScreen.show();
            return -4;
        }
        return -1;
    }

    /**
     * The key carries the instruction index, so a header at instruction 7 is stored as
     * "jm_header_7".
     */
    private int storeHeader(int index, String line) {
        line = textUtils.expandTemplate(null, stringVars, line, prefix, suffix);
        putValue("jm_header_" + index, line);
        return -1;
    }

    /**
     * Reads "field|name", or just "field", which then doubles as the variable name. A field
     * starting with "jm_" stores a runtime value, one starting with "cmd_" flips a runner setting,
     * and any other field is read as a system property. Every error is swallowed and the result is
     * always -1.
     */
    private int runSystemCommand(String cmd) {
        Vector parts = TextUtils.split(cmd, "|");
        String field = (String)parts.elementAt(0);
        String name;
        // With three or more parts the variable name falls back to the field itself.
        if (parts.size() == 2) name = (String)parts.elementAt(1);
        else                   name = (String)parts.elementAt(0);
        try {
            if (field.startsWith("jm_")) {
                field = field.substring("jm_".length());
                // An unrecognised jm_ field stores this empty string.
                Object var = "";
                if ("time".equals(field)) {
                    Calendar cal = Calendar.getInstance();
                    // Stored as a Date, which compareCondition compares by milliseconds.
                    var = cal.getTime();
                }
                else if ("width".equals(field))
                    var = display.j().ap() + "";
                else if ("height".equals(field))
                    var = display.j().aq() + "";
                else if ("size".equals(field)) {
                    // Joins the two values stored for jm_width and jm_height, so 240 and 320 give
                    // "240x320".
                    var = display.j().ap() + "x" +
                    display.j().aq();
                }
                else if ("color".equals(field))
                    var = display.k() + "";
                else if ("version".equals(field))
                    var = app.getSettingValue("MIDlet-Version");
                else if ("client_id".equals(field))
                    var = app.getSettingValue("JmClientId");
                putValue(name, var);
            }
            else if (field.startsWith("cmd_")) {
                field = field.substring("cmd_".length());
                if ("clrcache".equals(field)) app.getImageStore().clearAll();
                else if ("disback".equals(field)) backEnabled = false;
                else if ("enback".equals(field)) backEnabled = true;
                else if ("dismark".equals(field)) {}
                else if ("enmark".equals(field)) {}
                else if ("clrback".equals(field)) returnStack.removeAllElements();
                else if ("dispath".equals(field)) dispatchMode = false;
                else if ("enpath".equals(field)) dispatchMode = true;
            }
            else {
                // An undefined property returns null, and putValue then removes the variable.
                String var = System.getProperty(field);
                putValue(name, var);
            }
        }
        catch (Exception ex) {}
        return -1;
    }

    /**
     * Needs a title and a message; any parts past the second are ignored.
     */
    private int showDialog(String val) {
        Vector parts = TextUtils.split(val, "|");
        listScreen.setFooterBar(footerBar);
        if (parts.size() >= 2) {
            String title = textUtils.expandTemplate(null, stringVars, (String) parts.elementAt(0), prefix, suffix);
            String msg = textUtils.expandTemplate(null, stringVars, (String) parts.elementAt(1), prefix, suffix);
            listScreen.showText(title, msg);
            listScreen.show();
            return -4;
        }
        return -1;
    }

    /**
     * Argument is "name|title|option[|min|max]", where -1 means a limit is unset. Options 6 to 8
     * open date/time input and pass any min above 0 as true. Other options open text input with
     * both limits.
     */
    private int openInput(String val) {
        String varName, ref, title;
        int option = 0;
        int minLen = -1;
        int maxLen = -1;
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >= 3) {
            varName = (String)parts.elementAt(0);
            varName = textUtils.expandTemplate(null, stringVars, varName, prefix, suffix);
            ref = (String)parts.elementAt(1);
            title = textUtils.expandTemplate(null, stringVars, ref, prefix, suffix);
            // A non-numeric option, minimum or maximum is ignored and keeps its default, so a bad
            // option opens text input with option 0 and no limits.
            try { option = Integer.parseInt((String)parts.elementAt(2)); }
            catch (Exception ex) {}
            if (parts.size() >= 4) {
                try {  minLen = Integer.parseInt((String)parts.elementAt(3)); }
                catch (Exception ex) {}
            }
            if (parts.size() >= 5) {
                try { maxLen = Integer.parseInt((String)parts.elementAt(4)); }
                catch (Exception ex) {}
            }
            BaseScreen screen;
            // options 6, 7 and 8 open the date/time input
            if (option == 6 ||
                    option == 7 ||
                    option == 8) {
                i.a().a(true);
                // Built on first use and reused; the footer bar is copied only when it differs
                // from the one the screen already holds.
                if (dateTimeScreen == null) dateTimeScreen = new DateTimeScreen(this);
                dateTimeScreen.setMode(option);
                if (footerBar != null) {
                    if (footerBar != dateTimeScreen.getFooterBar()) {
                        dateTimeScreen.setFooterBar(footerBar);
                    }
                }
                // Only whether the minimum is above 0 is passed on, so "d|Date|6|1" opens mode 6
                // with true, and "d|Date|6" opens it with false.
                dateTimeScreen.open(title, varName, minLen>0);
                screen = dateTimeScreen;
            }
            else {
                i.a().a(true);
                if (textInputScreen == null) {
                    textInputScreen = new TextInputScreen(this);
                }
                if (footerBar != null) {
                    if (footerBar != textInputScreen.getFooterBar()) {
                        textInputScreen.setFooterBar(footerBar);
                    }
                }
                textInputScreen.open(title, varName, option, minLen, maxLen);
                screen = textInputScreen;
            }
            screen.show();
            return -4;
        }
        return -1;
    }

    /**
     * Reads a little-endian index from up to two bytes, so {0x05, 0x01} gives 5 + 256 = 261. A
     * null or empty argument gives 0, the first instruction.
     */
    private int parseJumpTarget(byte[] buf) {
        int target = 0;
        if (buf != null && buf.length > 0) {
            target = (buf[0] & 0xff);
            if (buf.length > 1) target += (buf[1] & 0xff) * 256;
        }
        // An index outside the instruction list becomes -1, which moves on and leaves the names
        // alone. A valid jump clears nameStack, so buildPath starts empty afterwards, but it does
        // not touch returnStack.
        if (target >= instructions.size() || target < 0)
            target = -1;
        else nameStack.removeAllElements();
        return target;
    }

    /**
     * Acts only when a name exists and at least two returns are saved. A 'B' entry on top of the
     * return stack is dropped with its name. Entries are then popped until another 'B' block is
     * found, and the runner resumes there with one more name dropped. When no 'B' is found, the
     * return stack ends up empty and -1 moves on.
     */
    private int unwindStack() {
        int ret = -1;
        if (nameStack.size()>0 && returnStack.size()>=2) {
            Integer savedIndex = (Integer) returnStack.peek();
            byte[] buf = (byte[]) instructions.elementAt(savedIndex.intValue());
            char ch = (char)buf[0];
            if (ch=='B') {
                returnStack.pop();
                nameStack.pop();
            }
            boolean done = false;
            while (returnStack.size() > 0) {
                savedIndex = (Integer) returnStack.pop();
                buf = (byte[]) instructions.elementAt(savedIndex.intValue());
                ch = (char)buf[0];
                if (ch=='B') {
                    done = true;
                    break;
                }
            }
            if (done) {
                currentIndex = savedIndex.intValue();
                nameStack.pop();
                ret = currentIndex;
            }
        }
        return ret;
    }

    /**
     * Needs at least four '|' parts after expansion; with fewer it moves on without showing
     * anything.
     */
    private int showCheckboxes(String val) {
        checkboxScreen.setFooterBar(footerBar);
        val = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
        Vector options = TextUtils.split(val, "|");
        if (options.size() >= 4) {
            checkboxScreen.loadOptions(options);
            checkboxScreen.show();
            return -4;
        }
        return -1;
    }

    /**
     * Picks the screen text from the scheme: "tel:" means a call, "http:" or "https:" means a
     * browser, and anything else is a generic request. The text is shown before platformRequest so
     * the user has it while the platform acts.
     */
    private int launchUrlOrCall(String val) {
        try {
            String desc = null;
            val = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
            String msg = null;
            String scheme = "tel:";
            if (val.startsWith(scheme)) {
                msg = "Phone call";
                desc = "Waiting for phone call to finish, please click OK when done.";
            }
            else {
                scheme = "http:";
                if (val.startsWith(scheme) ||
                        val.startsWith("https:")) {
                    msg = "Web call";
                    desc = "Launching web browser, please click OK to continue." +
                            "\r\n" + val;
                }
                else {
                    msg = "Phone request";
                    desc = "Requesting phone to access " +
                            val + ".\r\n" +
                            "Please click OK to continue.";
                }
            }
            listScreen.showText(msg, desc);
            listScreen.show();
            // In MIDP, true means the MIDlet must exit before the request can be handled, so -3
            // ends the run and calls app.exit. False waits on -4 for the user to confirm, and any
            // exception moves on with -1.
            boolean ret = ((MIDlet)app).platformRequest(val);
            if (!ret) return -4;
            else {
                return -3;
            }
        }
        catch (Exception ex) {}
        return -1;
    }

    /**
     * Overwrites the session record's string. executeSmsPrompt later reads it as the SMS
     * recipient, and onResponse uses it as the name of the record it adds.
     */
    private int sendSms(String val) {
        val = "sms://" + val;
        app.getMainStore().setString(sessionId, val);
        return -1;
    }

    /**
     * Keeps only the digits of the argument and leaves the stored address unchanged when none
     * remain.
     */
    private int sendSmsFromBytes(byte[] buf) {
        String val;
        val = TextUtils.extractDigits(buf);
        if (val != null && val.length() >0) {
            val = "sms://" + val;
            app.getMainStore().setString(sessionId, val);
        }
        return -1;
    }

    /**
     * Needs at least three '|' parts after expansion; with fewer it moves on with -1.
     */
    private int showMenu(String val) {
        menuScreen.setFooterBar(footerBar);
        val = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
        Vector options = TextUtils.split(val, "|");
        if (options.size() >= 3) {
            menuScreen.setMenuData(options);
            menuScreen.show();
            return -4;
        }
        return -1;
    }

    /**
     * Runs only when there is no inbox record. It replaces the parameter record named name with a
     * copy of the session record, and the new id becomes inboxRecordId. hasInboxRecord then holds,
     * so a later 'K' is ignored.
     */
    private int saveAsApp(String val) {
        int ret = -1;
        if (hasInboxRecord()) return -1;
        String name = val;
        Vector parts = TextUtils.split(val, "|");
        // For "shop|12" the record is named "shop" and the script jumps to 12 afterwards. A bare
        // name or a bad number returns -1 and moves on.
        if (parts.size() > 1) {
            name = (String)parts.elementAt(0);
            try { ret = Integer.parseInt((String)parts.elementAt(1)); }
            catch (Exception ex) {}
        }
        int id = app.getParamStore().findFirstIndex(name);
        if (id > -1) {
            app.getParamStore().deleteEntry(id);
        }
        // Copies the whole session record, using the name both as the entry key and as its string.
        byte[] buf = app.getMainStore().getBytes(sessionId);
        inboxRecordId = app.getParamStore().addEntry(
                name, buf, 0, buf.length, name);
        return ret;
    }

    /**
     * The key is built from the argument's digits. The screen is shown and the runner waits even
     * when no stored entry exists, in which case loadImage returns null.
     */
    private int showLogo(byte[] buf) {
        if (logoScreen == null)
            logoScreen = new SingleImageScreen(this, waitingImage);
        String title = MessageBundle.getMessage(115);
        String ref = TextUtils.extractDigits(buf);
        String key = "jm_logo_" + ref;
        y logo = loadImage(key);
        logoScreen.showImage(logo, title, ref, key);
        logoScreen.show();
        return -4;
    }

    /**
     * Reads "url|title|transition" and looks up cached bytes under "jm_img_" plus the expanded
     * url. A non-numeric transition is caught and returns -1.
     */
    private int showImage(String val) {
        String title;
        String url;
        String key;
        int transition;
        if (imageScreen == null)
            imageScreen = new TimedImageScreen(this, waitingImage);
        Vector parts = TextUtils.split(val, "|");
        if (parts == null || parts.size() < 3) return -1;
        try {
            title = (String)parts.elementAt(1);
            title = textUtils.expandTemplate(null, stringVars, title, prefix, suffix);
            url = (String)parts.elementAt(0);
            url = textUtils.expandTemplate(null, stringVars, url, prefix, suffix);
            key = "jm_img_" + url;
            val = (String)parts.elementAt(2);
            transition = Integer.parseInt(val);
            y image = loadImage(key);
            imageScreen.showImage(image, title, url, key,
                    transition);
            imageScreen.show();
            return -4;
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Passes the argument's digits to openDownload with the JmImageUrl setting as handler.
     */
    private int downloadImageBytes(int index, byte[] buf) {
        String url;
        if (buf == null) return -1;
        url = TextUtils.extractDigits(buf);
        String handlerUrl = getAppProperty("JmImageUrl");
        return openDownload(url, handlerUrl);
    }

    private int openImageUrl(int index, String val) {
        if (val == null) return -1;
        String handlerUrl = getAppProperty("JmImageUrl");
        return openDownload(val, handlerUrl);
    }

    /**
     * Shows a fixed three-line menu first. An argument starting with "http" is opened directly.
     * Anything else is appended to the handler as "?id=", so handler H and id 42 request
     * "H?id=42".
     */
    private int openDownload(String val, String handlerUrl) {
        try {
            Vector prompts = new Vector();
            prompts.addElement("wait");
            prompts.addElement("Download media content");
            prompts.addElement("Select OK to continue");
            menuScreen.setMenuData(prompts);
            menuScreen.show();
            byte[] buf = val.getBytes();
            byte[] from = "http".getBytes();
            if (TextUtils.hasPrefix(buf, from)) {
                ((MIDlet)app).platformRequest(val);
                return -4;
            }
            // Without a handler, -1 moves on even though the menu is already on screen.
            if (handlerUrl == null) return -1;
            ((MIDlet)app).platformRequest(handlerUrl + "?id=" + val);
            return -4;
        }
        catch (Exception ex) {}
        return -1;
    }

    // ===========================================================================
    //  Script processing engine below
    // ===========================================================================

    private int processCommand(int index, byte[] buf) {
        // Block commands trigger a garbage collection before they run.
        char ch = (char)buf[0];
        if (DeviceInfo.isBlockChar(ch)) {
            try { System.gc(); } catch (Exception ex) {}
        }
        // A length byte below 240 is used as is and the argument starts at offset 2. From 240 up,
        // its low four bits form the high byte of a 12-bit length and the argument starts at
        // offset 3, so 0xF1 followed by 0x05 gives 261.
        int off = 2;
        int len = buf[1] & 0xff;
        if (len >= 240) { // 3 byte length block
            len = ((buf[1] & 0xf  )*256) + (buf[2] & 0xff);
            off ++;
        }
        byte[] parm = null;
        String val = null;
        // The argument keeps every byte from the offset to the end of the instruction; the decoded
        // length only decides whether there is one.
        if (len > 0 && buf.length > off) {
            parm = new byte[buf.length - off];
            for (int i=off; i<buf.length; i++) parm[i-off] = buf[i];
        }
        // commands taking a text argument
        switch (ch) {
            case '!':
            case '$':
            case '+':
            case '.':
            case '=':
            case '?':
            case 'A':
            case 'B':
            case 'C':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'K':
            case 'M':
            case 'O':
            case 'Q':
            case 'R':
            case 'S':
            case 'T':
            case 'X':
            case '^':
            case 'a':
            case 'b':
            case 'g':
            case 'i':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'o':
            case 'p':
            case 'q':
            case 's':
            case 't':
            case 'v':
            case 'x':
            case 'z':
                // These commands take their argument as UTF-8 text. A decoding failure skips the
                // instruction with -1.
                if (parm != null) {
                    try {
                        val = new String(parm, "UTF-8");
                    }
                    catch (Exception ex) {
                        val = textUtils.toHex(parm);
                        return -1;
                    }
                }
                // 's' is the only text command allowed to run without an argument; it then posts
                // with no dispatch address.
                if (val == null && ch != 's') return -1;
                break;
            default:
                break;
        }
        // Text commands receive val and byte commands receive parm. Codes of -1 or more continue
        // the loop in run, -4 pauses, and -2, -3, -5 and -6 end it.
        switch (ch) {
            // A null value goes through putValue, so the decorated key is removed from both
            // tables.
            case '!': putValue(val, null); return -1; // delete variable
            case '$': prefix = val; return -1;
            case '+': return addToNumber(val);
            case '.': return appendValue(val);
            case '=': return openHttpRequest(val);
            case '?': return compareCondition(val);
            case 'A': return deleteRecord(val);
            case 'B': return showChoices(index, val);
            // Replaces every separator at once; see formatSpec for the layout.
            case 'C': formatSpec = val; return -1;
            // Removes every parameter record, including any saved by 'K'.
            case 'D': app.getParamStore().clearAll(); return -1;
            case 'E': return launchUrlOrCall(val);
            case 'F': return showVideoCapture(val);
            case 'G': return showMediaPlayer(val);
            case 'H': return storeHeader(index, val);
            case 'I': return showDialog(val);
            case 'J': return parseJumpTarget(parm);
            case 'K': return saveAsApp(val);
            case 'L': return showLogo(parm);
            case 'M': return showCheckboxes(val);
            case 'O': return startLocation(val);
            case 'P': return unwindStack();
            case 'Q': return showQrReader(val);
            case 'R': return sendSms(val);
            case 'S': return showMenu(val);
            case 'T': return openInput(val);
            case 'X': return loadMediaRecord(val);
            case '[': suffix = null; return -1;
            case ']': prefix = null; return -1;
            case '^': suffix = val; return -1;
            case 'a': return showImageGrid(val);
            case 'b': return startGeoFetch(val);
            case 'c': return -5; // exit code
            case 'd': return downloadImageBytes(index, parm);
            case 'e': return evaluateFlag(parm);
            case 'f': return executeSmsPrompt(index);
            case 'g': return showGalleryGrid(val);
            case 'h': forceSend = true; return -1;
            case 'i': return updateFooterBar(val);
            case 'k': return evaluateMath(val);
            case 'l': return showImage(val);
            case 'm': return sendSmsAndWait(val);
            case 'n': return removeTempValue(val);
            case 'o': return cacheTempValue(val);
            case 'p': return runSystemCommand(val);
            case 'q': return openImageUrl(index, val);
            case 'r': return sendSmsFromBytes(parm);
            case 's': return sendResponse(index, val);
            case 't': return showTable(val);
            case 'v': return checkVersion(val);
            case 'w': return sendRegistration(parm);
            case 'x': return releaseRecord(val);
            case 'z': return verifyPhone(val);
            default: return -1;
        }
    }

    /**
     * Accepts exactly one '|' part; a template containing '|' is refused with -1.
     */
    private int showQrReader(String val) {
        Vector parts = TextUtils.split(val, "|");
        if (qrScreen == null) {
            qrScreen = new QrReaderScreen(this, waitingImage);
        }
        if (parts.size() == 1) {
            val = textUtils.expandTemplate(null, stringVars, (String)parts.elementAt(0), prefix, suffix);
            qrScreen.showQrCodes(val, "Prepare QRCODE reader!");
            qrScreen.show();
            return -4;
        }
        return -1;
    }

    /**
     * Compares the argument, trimmed and without a leading '+', with JmClientId, and on a mismatch
     * with the trimmed JmDeviceId. "+123" against a JmClientId of "123" matches and moves on. An
     * empty argument, or no stored id at all, also moves on.
     */
    private int verifyPhone(String val) {
        int ret = -1;
        String clientId = val.trim();
        String msg = null;
        clientId = TextUtils.removeLeadingPlus(clientId);
        if (clientId == null || clientId.length() == 0) return ret;
        String savedId = getAppProperty("JmClientId");
        if (savedId == null || !clientId.equals(savedId)) {
            savedId = getAppProperty("JmDeviceId");
            if (savedId != null) savedId = TextUtils.removeLeadingPlus(savedId.trim());
        }
        if (savedId != null && !clientId.equals(savedId)) {
            byte[] dat = new byte[1];
            dat[0] = 1;
            // Records the new id as the string of a one-byte "numberChanged" state entry before
            // passing messages 405 and 406 to x.a.
            app.getStateStore().addEntry("numberChanged", dat, 0, 1, clientId);
            msg = MessageBundle.getMessage(406);
            x.a(MessageBundle.getMessage(405),
                    msg, "Exit", null);
            // -3 ends the run, and run then calls app.exit.
            return -3;
        }
        return ret;
    }

    /**
     * Argument is "title|folder|index". Both the system property and FeatureProbe "135" must allow
     * capture; otherwise, or when the camera cannot start, a message is shown and the script jumps
     * to index.
     */
    private int showVideoCapture(String val) {
        Vector parts = TextUtils.split(val, "|");
        String title = null;
        String desc = null;
        int ret = -1;
        String folder;
        // A bad index keeps ret at -1, so the fallback paths simply move on.
        if (parts.size() >= 3) {
            title = (String)parts.elementAt(0);
            title = title.trim();
            folder = (String)parts.elementAt(1);
            folder = folder.trim();
            try {
                ret = Integer.parseInt(((String)parts.elementAt(2)).trim());
            }
            catch (NumberFormatException ex) {}
        }
        else return -1;
        int enable = 0;
        val = System.getProperty("supports.video.capture");
        // Only the exact string "true" enables capture; null or any other value counts as
        // unsupported.
        if ("true".equals(val)) enable = 1;
        if (FeatureProbe.isSupported("135")
            && enable == 1) {
            if (videoScreen == null) {
                videoScreen = new VideoCaptureScreen(this, alertDialog);
            }
            // When start returns false, the runner skips the screen and jumps to the given index.
            if (videoScreen.start(title, folder)) return -4;
            return ret;
        }
        title = MessageBundle.getMessage(801);
        desc = MessageBundle.getMessage(802);
        x.a(title, desc, "Ok", null);
        return ret;
    }

    /**
     * Reads "name|index". A found record is copied into the main store with its string, and -6
     * ends the run so the cleanup thread in run can call processPendingMessages. A missing record
     * jumps to the index.
     */
    private int loadMediaRecord(String val) {
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >= 2) {
            val = (String)parts.elementAt(0);
            val = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
            int ret = -1;
            try { ret = Integer.parseInt((String)parts.elementAt(1)); }
            catch (Exception ex) {}
            int id = app.getParamStore().findFirstIndex(val);
            // A record found at id 0 is treated like a missing one.
            if (id > 0) {
                byte[] buf = app.getParamStore().getBytes(id);
                String name = app.getParamStore().getString(id);
                lastId = app.getMainStore().addEntry(name, buf, 0, buf.length, val);
                return -6;
            }
            return ret;
        }
        return -1;
    }

    /**
     * Reads "url|body[|index]". The index rides along as the send tag, so onSendFailure can jump
     * there on failure, and a cancel moves on through onCancel.
     */
    private int sendSmsAndWait(String val) {
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >= 2) {
            String url = (String)parts.elementAt(0);
            url = textUtils.expandTemplate(null, stringVars, url, prefix, suffix);
            String body = (String)parts.elementAt(1);
            body = textUtils.expandTemplate(null, stringVars, body, prefix, suffix);
            int ret = -1;
            if (parts.size() >= 3) {
                try { ret = Integer.parseInt((String)parts.elementAt(2)); }
                catch (Exception ex) {}
            }
            String info = MessageBundle.getMessage(600);
            progressDialog.showTextLine(info, MessageBundle.getMessage(601), true);
            progressDialog.show();
            // Set before send, so any callback that arrives during the send already sees state 5.
            waitState = 5;
            smsSender.send(url, body, this, new Integer(ret));
            return -4;
        }
        return -1;
    }

    /**
     * With a name, deletes the first parameter record under it. With null, deletes the inbox
     * record if there is one.
     */
    private int releaseRecord(String val) {
        int ret = -1;
        int id = -1;
        if (val == null && !hasInboxRecord()) return ret;
        if (val == null && hasInboxRecord()) {
            id = inboxRecordId;
            app.getParamStore().deleteEntry(id);
            return ret;
        }
        id = app.getParamStore().findFirstIndex(val);
        if (id < 0) return ret;
        app.getParamStore().deleteEntry(id);
        return ret;
    }

    /**
     * '1' ends the script and '0' exits the application. Anything else ends the script when an
     * inbox record exists and exits the application otherwise.
     */
    private int evaluateFlag(byte[] buf) {
        int ret = -3; // current screen
        if (buf != null && buf.length >0) {
            if (buf[0] == '1') return -5; // exit code
            if (buf[0] == '0') return -3; // current screen
        }
        if (hasInboxRecord()) ret = -5;
        return ret;
    }

    /**
     * Reads "name|text". The name is used raw, without decoration, and the expanded text is
     * appended to the current display value, so "ab" plus "cd" stores "abcd" in both tables.
     */
    private int appendValue(String val) {
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >= 2) {
            val = (String)parts.elementAt(0);
            StringBuffer bufRef = new StringBuffer();
            if (stringVars.containsKey(val)) {
                bufRef.append(stringVars.get(val).toString());
            }
            String append = (String)parts.elementAt(1);
            append = textUtils.expandTemplate(null, stringVars, append, prefix, suffix);
            bufRef.append(append);
            storeValue(val, bufRef.toString());
        }
        return -1;
    }

    /**
     * Reads "name|delta". Only an existing Integer is changed, so 5 with "3" becomes 8. Strings,
     * Doubles, missing keys and non-numeric deltas are left as they are.
     */
    private int addToNumber(String val) {
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >= 2) {
            try {
                val = (String)parts.elementAt(0);
                // The key is expanded against globalVars here, and lookupValue and putValue each
                // decorate it again.
                String key = textUtils.expandTemplate(null, globalVars, val, prefix, suffix);
                Object ref = lookupValue(key);
                if (ref instanceof Integer) {
                    String delta = (String)parts.elementAt(1);
                    int add = Integer.parseInt(delta);
                    int value = ((Integer)ref).intValue() + add;
                    putValue(key, new Integer(value));
                }
            }
            catch (Exception ex) {}
        }
        return -1;
    }

    /**
     * Reads "name|text[|url[|dialog]]" and stores the expanded text at once. With a url, it
     * fetches in the background, and onResponse replaces the value with the response body under
     * the same key. The dialog text defaults to message 106.
     */
    private int openHttpRequest(String val) {
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >=2) {
            String name = (String)parts.elementAt(0);
            String text = (String)parts.elementAt(1);
            val = textUtils.expandTemplate(null, globalVars, name, prefix, suffix);
            text = textUtils.expandTemplate(null, globalVars, text, prefix, suffix);
            storeValue(val, text);
            if (parts.size() >= 3) {
                String dlg = MessageBundle.getMessage(106);
                if (parts.size() >= 4) {
                    dlg = (String)parts.elementAt(3);
                }
                String url = (String)parts.elementAt(2);
                String requestUrl = textUtils.expandTemplate(null, globalVars, url, prefix, suffix, true);
                // Set before startRequest so an early callback finds state 4. When the request
                // cannot start, the state is reset and the script moves on.
                waitState = 4;
                boolean started = httpClient.startRequest(requestUrl, null, this, val, false);
                if (started) {
                    alertDialog.showTextLine(MessageBundle.getMessage(105), dlg, true);
                    alertDialog.show();
                    return -4;
                }
                else waitState = 0;
            }
        }
        return -1;
    }

    /**
     * Keeps whole numbers as Integers so '+' can add to them later. "42" becomes Integer 42, while
     * "4.2" or "abc" stays a String.
     */
    private void storeParsedValue(String key, String value) {
        Integer arg = null;
        try { arg = new Integer(Integer.parseInt(value)); }
        catch (NumberFormatException ex) {}
        if (arg != null) putValue(key, arg);
        else putValue(key, value);
    }

    /**
     * The cache key uses the url's digits, so two urls with the same digits share one entry. A
     * cache miss fetches the bytes with a separate HttpClient and stores them only when y.b
     * accepts them. Any failure returns null.
     */
    private y loadBanner(String url) {
        String ref = TextUtils.extractDigits(url.getBytes());
        String key = "jm_banner_" + ref;
        y image = loadImage(key);
        if (image == null) {
            try {
                HttpClient client = new HttpClient();
                byte[] buf = client.fetchBytes(url, -1);
                if (buf != null) image = y.b(buf, 0, buf.length);
                if (image != null) saveRecord(key, buf);
            }
            catch (Exception ex) {
                image = null;
            }
        }
        return image;
    }

    /**
     * Arguments starting with "http" set a background image, and anything else sets title text.
     * footerBar is created once and then passed to later screens.
     */
    private int updateFooterBar(String val) {
        val = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
        byte[] buf = val.getBytes();
        byte[] from = "http".getBytes();
        if (TextUtils.hasPrefix(buf, from)) {
            y image = loadBanner(val);
            // The footer bar is created on the first call, kept for every later screen, and
            // cleared only by reset.
            if (footerBar == null) {
                footerBar = new v("");
                footerBar.a(image);
                footerBar.k(listScreen.ap());
                footerBar.j(false);
                footerBar.c(false);
            }
            else footerBar.a(image);
        }
        else if (footerBar == null) {
            footerBar = new v(val);
            footerBar.k(listScreen.ap());
            footerBar.j(false);
            footerBar.aS().a(0);
            footerBar.aS().b(0xffffff);
            footerBar.c(true);
        }
        else footerBar.a(val);
        return -1;
    }

    /**
     * The token is the digits after the six-character "_REGO_" lead of the "rego" state entry. The
     * optional argument bytes are sent hex-encoded as messageid. Without a JmReceiveUrl or a
     * token, an alert is shown and the runner waits.
     */
    private int sendRegistration(byte[] buf) {
        String url = getAppProperty("JmReceiveUrl");
        int idx = app.getStateStore().findFirstIndex("rego");
        byte[] rego = null;
        if (idx < 0) rego = null;
        else {
            rego = app.getStateStore().getBytes(idx);
        }
        String token = null;
        int len = "_REGO_".length();
        if (rego != null && rego.length > len) {
            token = TextUtils.extractDigits(rego, len, rego.length - len);
        }
        String messageId = null;
        if (buf != null) {
            messageId = textUtils.toHex(buf);
        }
        if (url == null || token == null) {
            alertDialog.showText(MessageBundle.getMessage(100),
                    MessageBundle.getMessage(107));
            alertDialog.show();
            return -4;
        }
        Hashtable params = new Hashtable();
        params.put("token", token);
        if (messageId != null) params.put("messageid", messageId);
        // onResponse in state 2 turns a hex body into a new main-store record and moves on, and
        // onConfirm in state 2 moves on as well.
        waitState = 2;
        boolean started = httpClient.startRequest(url, params, this, messageId, true);
        if (!started) {
            waitState = 0;
        }
        alertDialog.showTextLine(MessageBundle.getMessage(101),
                MessageBundle.getMessage(102), true);
        alertDialog.show();
        return -4;
    }

    private int sendResponse(int index, String dispatch) {
        return sendResponseWith(index, dispatch, false);
    }

    /**
     * Posts every global variable except jm_local_ ones, plus client id, token, dispatch address
     * and inbox flag, to JmResponseUrl. include selects state 1, used by the forced send from 'f',
     * or state 3, used by 's'. The instruction index is the tag, so a retry in onConfirm runs this
     * instruction again.
     */
    private int sendResponseWith(int index, String dispatch, boolean include) {
        String url = getAppProperty("JmResponseUrl");
        String clientId = getAppProperty("JmClientId");
        String msg;
        int idx = app.getStateStore().findFirstIndex("rego");
        byte[] rego = null;
        if (idx < 0) rego = null;
        else         rego = app.getStateStore().getBytes(idx);
        String token = null;
        int len = "_REGO_".length();
        if (rego != null && rego.length > len) {
            token = TextUtils.extractDigits(rego, len, rego.length - len);
        }
        if (url == null || token == null) {
            msg = MessageBundle.getMessage(612);
            alertDialog.showText(MessageBundle.getMessage(600), msg);
            alertDialog.show();
            return -4;
        }
        // Done before copyTable so jm_local_ working values are never posted.
        clearLocalKeys();
        Hashtable params = TextUtils.copyTable(globalVars);
        if (clientId != null) params.put("jm_clientid", clientId);
        params.put("jm_token", token);
        if (dispatch != null) params.put("jm_submit_address", dispatch);
        if (hasInboxRecord()) params.put("jm_inbox", "true");
        else                  params.put("jm_inbox", "false");
        boolean started;
        if (include) waitState = 1;
        else         waitState = 3;
        msg = MessageBundle.getMessage(603);
        alertDialog.showTextLine(MessageBundle.getMessage(600), msg, true);
        alertDialog.show();
        // Reset only after the copy, so these flags are not posted; onResponse sets them to 1 when
        // the reply is marked as an error.
        putValue("validation_err", new Integer(0));
        putValue("server_err", new Integer(0));
        started = httpClient.startRequest(url, params, this, new Integer(index), true);
        if (!started) waitState = 0;
        return -4;
    }

    /**
     * An installed version older than the argument asks through x.a. A true result opens the
     * download and ends the run with -6; false gives -3, which exits the application. An equal or
     * newer version moves on.
     */
    private int checkVersion(String val) {
        String installed = app.getSettingValue("MIDlet-Version");
        int cmp = TextUtils.compareVersions(installed, val, 0);
        if (cmp < 0) {
            boolean confirm = x.a(MessageBundle.getMessage(110),
                    MessageBundle.getMessage(111), "Ok", "Exit");
            if (confirm) {
                openMidletDownload();
                return -6;
            }
            else {
                return -3;
            }
        }
        else return -1;
    }

    /**
     * Reads "name|op|value|success[|failure]" and returns the success or failure index, with
     * failure defaulting to -1. The name is looked up raw in globalVars, and a missing name moves
     * on. For example, 7 with ">=", "5" and 10 jumps to 10.
     */
    private int compareCondition(String val) {
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >= 4) {
            String name = (String)parts.elementAt(0);
            String op = (String)parts.elementAt(1);
            String ref = (String)parts.elementAt(2);
            if (!globalVars.containsKey(name)) return -1;
            Object val1 = globalVars.get(name);
            String val2 = textUtils.expandTemplate(null, globalVars, ref, prefix, suffix);
            int success = -1;
            int failure = -1;
            try { success  = Integer.parseInt((String)parts.elementAt(3)); }
            catch (Exception ex) {}
            if (parts.size() >= 5) {
                try { failure  = Integer.parseInt((String)parts.elementAt(4)); }
                catch (Exception ex) {}
            }
            // A stored String that parses as a date is compared as a Date, and one that parses as
            // a number is compared as a Double, so "12" is compared numerically.
            if (val1 instanceof String) {
                Date date = textUtils.parseAscTime((String)val1);
                if (date != null) val1 = date;
                else {
                    try {
                        double dbl = Double.parseDouble((String)val1);
                        val1 = new Double(dbl);
                    }
                    catch (Exception ex) {}
                }
            }
            // Plain strings only test equality: equal values pass "==", ">=" and "<=", while
            // unequal values pass only "!=".
            if (val1 instanceof String) {
                if (val2.equals(val1)) {
                    if (op.equals("==")) return success;
                    else if (op.equals(">=")) return success;
                    else if (op.equals("<=")) return success;
                    else return failure;
                }
                else if (op.equals("==")) return failure;
                else if (op.equals("!=")) return success;
                else return failure;
            }
            else if (val1 instanceof Integer || val1 instanceof Float || val1 instanceof Double) {
                double num = 0;
                if (val1 instanceof Integer)
                    num = ((Integer)val1).doubleValue();
                else if (val1 instanceof Float)
                    num = ((Float)val1).doubleValue();
                else if (val1 instanceof Double)
                    num = ((Double)val1).doubleValue();
                // A value that is not a number gives failure. An operator outside the six listed
                // falls through and returns -1.
                try {
                    double dbl2 = Double.parseDouble(val2);
                    if (op.equals("==")) {
                        if (num == dbl2) return success;
                        else             return failure;
                    }
                    else if (op.equals(">=")) {
                        if (num >= dbl2) return success;
                        else             return failure;
                    }
                    else if (op.equals("<=")) {
                        if (num <= dbl2) return success;
                        else             return failure;
                    }
                    else if (op.equals("<")) {
                        if (num < dbl2) return success;
                        else            return failure;
                    }
                    else if (op.equals(">")) {
                        if (num > dbl2) return success;
                        else            return failure;
                    }
                    else if (op.equals("!=")) {
                        if (num != dbl2) return success;
                        else             return failure;
                    }
                }
                catch (Exception ex) {
                    return failure;
                }
            }
            else if (val1 instanceof Date) {
                try {
                    Date date2 = textUtils.parseAscTime(val2);
                    // A comparison value that is not a date gives failure.
                    if (date2 == null) return failure;
                    Date date1 = (Date)val1;
                    long ms1, ms2;
                    ms2 = date2.getTime();
                    ms1 = date1.getTime();
                    if (op.equals("==")) {
                        if (ms1 == ms2) return success;
                        else            return failure;
                    }
                    else if (op.equals(">=")) {
                        if (ms1 >= ms2) return success;
                        else            return failure;
                    }
                    else if (op.equals("<=")) {
                        if (ms1 <= ms2) return success;
                        else            return failure;
                    }
                    else if (op.equals("<")) {
                        if (ms1 < ms2) return success;
                        else           return failure;
                    }
                    else if (op.equals(">")) {
                        if (ms1 > ms2) return success;
                        else           return failure;
                    }
                    else if (op.equals("!=")) {
                        if (ms1 != ms2) return success;
                        else            return failure;
                    }
                }
                catch (Exception ex) {
                    return failure;
                }
            }
            else {
                // Any other stored type is compared by its toString text with the same equality
                // rules as plain strings.
                if (val2.equals(val1.toString())) {
                    if (op.equals("==")) return success;
                    else if (op.equals(">=")) return success;
                    else if (op.equals("<=")) return success;
                    else return failure;
                }
                else if (op.equals("==")) return failure;
                else if (op.equals("!=")) return success;
                else return failure;
            }
        }
        return -1;
    }

    /**
     * Called when the script holds an unsupported command. If x.a returns false, or the download
     * cannot start, the session record is dropped and pending messages are processed, with
     * app.exit as the fallback. Otherwise the application exits after the download request.
     */
    private void quitApp() {
        boolean confirm = x.a(MessageBundle.getMessage(110),
                MessageBundle.getMessage(111), "Ok", "Exit");

        if (!confirm || !openMidletDownload()) {
            try {
                app.getMainStore().deleteEntry(sessionId);
                app.processPendingMessages();
            }
            catch (Exception ex) {
                app.exit();
            }
        }
        else {
            app.getMainStore().deleteEntry(sessionId);
            app.exit();
        }
    }

    /**
     * Needs both JmDeviceId and JmDownloadMidletUrl and requests the url followed by the device id
     * and ".jad".
     */
    private boolean openMidletDownload() {
        String device = getAppProperty("JmDeviceId");
        String url = getAppProperty("JmDownloadMidletUrl");
        if (device == null || url == null) return false;
        try { ((MIDlet)app).platformRequest(url + device + ".jad"); }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Wakes any thread waiting on lock. The run loop itself polls resultCode instead of waiting.
     */
    public final void signalResult(int index) {
        synchronized(lock) {
            resultCode = index;
            lock.notifyAll();
        }
    }

    /**
     * Loops until a code below -1 other than -4 appears, or running is cleared. The session record
     * is deleted on every exit from the loop. Codes -2, -5 and -6 then run cleanup and
     * processPendingMessages on a new thread, while -3 calls app.exit.
     */
    public final void run() {
        // Starts at -1 so the first executeAt moves from index -1 to 0.
        signalResult(-1);
        running = true;
        try {
            while (isRunning()) {
                // Instructions run one after another under the lock until one returns a code below
                // -1. The runner is taken before the lock, in the order of the synchronized
                // callbacks that call signalResult.
                while (isRunning() && (resultCode == -1 || resultCode >= 0)) {
                    synchronized(this) {
                        synchronized(lock) {
                            resultCode = executeAt(resultCode);
                            lock.notifyAll();
                        }
                    }
                }
                // While paused, resultCode is polled every 200 ms until a callback changes it, and
                // the loop then goes back to executing instructions.
                long ms = System.currentTimeMillis();
                while (isRunning() && resultCode == -4) {
                    try {
                        Thread.sleep(200);
                        // collect garbage every 3 seconds while waiting
                        if ((System.currentTimeMillis() - ms) >= 3000) {
                            ms = System.currentTimeMillis();
                            System.gc();
                        }
                    }
                    catch (Exception ex) {}
                }
                if (!isRunning() || resultCode == -5 || resultCode == -6 ||
                        resultCode == -3 || resultCode == -2) {
                    app.getMainStore().deleteEntry(sessionId);
                    break;
                }
            }
        }
        catch (Exception ex) {
            // An unexpected exception shows message 504 with its text. The finally block clears
            // running, and the code checks after the loop still run.
            String body = MessageBundle.getMessage(504);
            body += " (" + ex + ")";
            x.a(MessageBundle.getMessage(500),
                body, "Exit", null);
        }
        finally {
            running = false;
        }
        if (resultCode == -6 || resultCode == -5 || resultCode == -2) {
            synchronized(this) {
                // Cleanup runs on a fresh thread so that cancelling and processPendingMessages
                // happen after this worker has finished.
                Thread thread = new Thread(new Runnable() {

                    public final void run() {
                        try {
                            httpClient.cancel();
                            smsSender.cancel();
                            releaseMedia();
                            try { System.gc(); } catch (Exception ex) {}
                            waitState = 0;
                            app.processPendingMessages();
                            return;
                        } catch (Exception ex) {
                            app.exit();
                            return;
                        }
                    }
                });
                thread.start();
                return;
            }
        }
        else if (resultCode == -3) {
            app.exit();
        }
    }

    /**
     * Nulls both objects after stopping them, so the next location or media command builds new
     * ones.
     */
    protected final void releaseMedia() {
        if (locationTracker != null) {
            locationTracker.stop();
            locationTracker = null;
        }
        if (mediaScreen != null) {
            mediaScreen.releasePlayer();
            mediaScreen = null;
        }
    }

    /**
     * True only while the loop is running and paused on -4, so screen callbacks that arrive late
     * or twice are ignored.
     */
    private boolean isAwaitingResult() {
        boolean ret = false;
        if (isRunning() && resultCode == -4)
            ret = true;
        return ret;
    }

    /**
     * Synchronized on the runner with the other control calls. When parsing hits an unsupported
     * command, it returns true after quitApp. An empty instruction list returns false and starts
     * no thread.
     */
    public final synchronized boolean startWithInboxRecord(int inboxRecordId, int sessionId, byte[] buf, int off, int len) {
        this.inboxRecordId = inboxRecordId;
        this.sessionId = sessionId;
        try {
            scriptReader.parse(instructions, buf, off, len);
        } catch (UnsupportedCommandException ex) {
            quitApp();
            return true;
        }
        if (instructions.size()>0) {
            worker = new Thread(this);
            worker.start();
            return true;
        }
        else return false;
    }

    public final boolean startWithId(int sessionId, byte[] buf, int off, int len) {
        return startWithInboxRecord(-1, sessionId, buf, off, len);
    }

    /**
     * A negative code moves to the next instruction and a non-negative one jumps to it. Running
     * past the end returns -5, which ends the script normally.
     */
    private synchronized int executeAt(int index) {
        if (index < 0) currentIndex ++;
        else currentIndex = index;
        if (currentIndex >= instructions.size()) return -5;
        byte[] buf = (byte[]) instructions.elementAt(currentIndex);
        index = processCommand(currentIndex, buf);
        return index;
    }

    /**
     * Returns the runner to its constructed state while keeping its screens, so the next start
     * begins at instruction 0 with empty tables.
     */
    public final synchronized void reset() {
        footerBar = null;
        returnStack.removeAllElements();
        nameStack.removeAllElements();
        jumpTable.clear();
        instructions.removeAllElements();
        stringVars.clear();
        globalVars.clear();
        if (tempCache != null) tempCache.clear();
        sessionId = -1;
        currentIndex = -1;
        formatSpec = null;
        backEnabled = true;
        forceSend = false;
        lastId = -1;
        resultCode = -1;
        waitState = 0;
        running = false;
        // Thread.interrupt is a CLDC 1.1 method, so it is called only when that profile is
        // reported.
        if (MobileApplication.isCldc11Supported() &&
            worker != null && worker.isAlive())
            worker.interrupt();
        httpClient.cancel();
        smsSender.cancel();
    }

    /**
     * Only block instructions are pushed, so returns and unwinds can only land on them.
     */
    private void pushCurrentIndex() {
        if (currentIndex >= 0 && currentIndex < instructions.size()) {
            byte[] cmd = (byte[]) instructions.elementAt(currentIndex);
            char ch = (char)cmd[0];
            if (DeviceInfo.isBlockChar(ch)) returnStack.push(new Integer(currentIndex));
        }
    }

    // ===========================================================================
    //  User interaction processing routines below
    // ===========================================================================

    public final synchronized void onResponse(byte[] buf, String xtra, Object tag) {
        // States 1 to 3 expect a hex-encoded script. A decoded script becomes a new main-store
        // record named by the session string, and lastId points to it. State 4 stores the body
        // under the variable named by tag. Other states are ignored.
        String body = null;
        if (waitState == 2 || waitState == 3 || waitState == 1) {
            if (buf != null) {
                try {
                    body = new String(buf, "UTF-8");
                }
                catch (Exception ex) {
                    body = new String(buf);
                }
                // A body that is not hex leaves data null and takes the error branches below.
                byte[] data = TextUtils.fromHex(body);
                int id;
                String url = app.getMainStore().getString(sessionId);
                if (data != null) {
                    id = app.getMainStore().addEntry(url, data, 0, data.length, null);
                    lastId = id;
                    pushCurrentIndex();
                    // After a forced send (state 1), -2 ends the run; otherwise -1 moves on past
                    // the paused instruction.
                    if (waitState != 1) signalResult(-1);
                    else {
                        waitState = 0;
                        signalResult(-2);
                    }
                }
                else if (waitState == 2) {
                    // These error branches show a screen without signalling, so the runner stays
                    // paused until a screen callback.
                    if (body.length() > 0)
                        alertDialog.showTextLine("Payload data invalid", body, false);
                    else
                        alertDialog.showTextLine(MessageBundle.getMessage(500),
                        MessageBundle.getMessage(505), false);
                    alertDialog.show();
                }
                else if (waitState == 3) {
                    if (xtra == null) {
                        responseScreen.showText("Response sent", body);
                    }
                    if (xtra != null) {
                        if (xtra.equals("jm_validation_err")) {
                            responseScreen.showText("Validation error", body);
                            putValue("validation_err", new Integer(1));
                            putValue("validation_err_msg", body);
                        }
                        else if (xtra.equals("jm_server_err")) {
                            responseScreen.showText("Server error", body);
                            putValue("server_err", new Integer(1));
                            putValue("server_err_msg", body);
                        }
                    }
                    responseScreen.show();
                }
                else if (waitState == 1) {
                    String msg = MessageBundle.getMessage(613);
                    x.a(MessageBundle.getMessage(600),
                        msg, "Ok", null);
                    signalResult(-2);
                }
            }
            else {
                alertDialog.showText(MessageBundle.getMessage(500),
                        MessageBundle.getMessage(506));
                alertDialog.show();
            }
            // Cleared on every branch of these three states, so a second callback for the same
            // request finds state 0 and does nothing.
            waitState = 0;
        }
        else if (waitState == 4) {
            String key = (String)tag;
            try {
                body = new String(buf, "UTF-8");
            }
            catch (Exception ex) {
                body = new String(buf);
            }
            // Numeric bodies become Integers, through storeParsedValue.
            storeParsedValue(key, body);
            signalResult(-1);
            waitState = 0;
        }
    }

    /**
     * State 1 or 3 asks through x.a. A true result jumps back to the sending instruction whose
     * index was the tag, and false moves on. States 2 and 4 simply move on.
     */
    public final synchronized void onConfirm(String url, Object tag) {
        int index;
        if (waitState == 3) {
            url += ("\n" + MessageBundle.getMessage(611));
            boolean retry = x.a(MessageBundle.getMessage(600),
                    url, "Yes", "No");
            index = (retry) ? ((Integer)tag).intValue() : -1;
            signalResult(index);
        }
        else if (waitState == 2) {
            x.a(MessageBundle.getMessage(100), url,
                "Ok", null);
            signalResult(-1);
        }
        else if (waitState == 1) {
            url += ("\n" + MessageBundle.getMessage(611));
            boolean retry = x.a(MessageBundle.getMessage(600),
                    url, "Yes", "No");
            index = (retry) ? ((Integer)tag).intValue() : -1;
            signalResult(index);
        }
        else if (waitState == 4) {
            signalResult(-1);
        }
        waitState = 0;
    }

    /**
     * Pushes the paused block so a later return can come back to it, then jumps to index, or moves
     * on when index is -1.
     */
    public final synchronized void continueWith(int index) {
        if (!isAwaitingResult()) return;
        pushCurrentIndex();
        signalResult(index);
    }

    /**
     * Builds the reply from globalVars with the formatSpec separators. An empty reply ends the
     * script with -5. Otherwise it is sent by SMS to the session string in state 1, or posted over
     * HTTP when 'h' set forceSend.
     */
    private int executeSmsPrompt(int index) {
        String body;
        char sep = getFieldSeparator();
        char fs = getKeySeparator();
        boolean en = isFormatEnabled();
        char es = getEntrySeparator();
        clearLocalKeys();
        body = DeviceInfo.buildValueString(globalVars, sep, fs, en, es);
        if (body == null || body.length() == 0) {
            waitState = 0;
            return -5;
        }
        String recipient = app.getMainStore().getString(sessionId);
        // Dialog text is set before the send starts, and the dialog is shown after it, so failures
        // reported from send still find it set up.
        if (!forceSend) {
            waitState = 1;
            String info = MessageBundle.getMessage(600);
            alertDialog.showTextLine(info, MessageBundle.getMessage(601), true);
            smsSender.send(recipient, body, this, null);
            alertDialog.show();
            return -4;
        }
        else {
            return sendResponseWith(index, null, true);
        }
    }

    /**
     * In state 1, a failed response send ends the run with -2. In state 5, the error text is
     * stored under jm_local_send_sms_error and the script jumps to the index tag, or moves on. Any
     * other state shows the error, stores it and follows the tag the same way.
     */
    public final synchronized void onSendFailure(String url, Throwable ex, Object tag) {
        int idx = -1;
        StringBuffer buf = new StringBuffer();
        String info, msg;
        if (waitState == 1) {
            info = "Response not sent";
            waitState = 0;
            // A SecurityException gets message 605 alone; other failures add the address, the
            // exception message and its class.
            if (ex instanceof SecurityException) {
                buf.append(MessageBundle.getMessage(605));
            }
            else {
                buf.append(MessageBundle.getMessage(606));
                buf.append("\r\n");
                if (url != null) {
                    buf.append("Address: ");
                    buf.append(url);
                    buf.append("\r\n");
                }
                if (ex != null) {
                    buf.append(ex.getMessage());
                    buf.append("\r\n");
                    buf.append(ex.getClass().toString());
                }
            }
            x.a(info, buf.toString(), "Ok", null);
            signalResult(-2);
        }
        else if (waitState == 5) {
            waitState = 0;
            if (ex instanceof SecurityException) {
                buf.append(MessageBundle.getMessage(605));
            }
            else {
                buf.append(MessageBundle.getMessage(606));
                buf.append("\r\n");
                if (url != null) {
                    buf.append("Address: ");
                    buf.append(url);
                    buf.append("\r\n");
                }
                if (ex != null) {
                    buf.append(ex.getMessage());
                    buf.append("\r\n");
                    buf.append(ex.getClass().toString());
                }
            }
            storeValue("jm_local_send_sms_error", buf.toString());
            if (tag != null && tag instanceof Integer) idx = ((Integer)tag).intValue();
            signalResult(idx);
        }
        else {
            info = MessageBundle.getMessage(607);
            buf.append(info);
            buf.append("\r\n");
            buf.append(ex.toString());
            msg = MessageBundle.getMessage(600);
            x.a(msg, buf.toString(), "Ok", null);
            storeValue("jm_local_send_sms_error", buf.toString());
            if (tag != null && tag instanceof Integer) idx = ((Integer)tag).intValue();
            signalResult(idx);
        }
    }

    /**
     * State 1 ends the run with -2, and state 5 clears the stored error and moves on. Other states
     * show message 609 without signalling, so a paused runner stays paused.
     */
    public final synchronized void onCancel() {
        if (waitState == 1) {
            String msg = MessageBundle.getMessage(608);
            waitState = 0;
            x.a(MessageBundle.getMessage(600),
                msg, "Ok", null);
            signalResult(-2);
        }
        else if (waitState == 5) {
            waitState = 0;
            storeValue("jm_local_send_sms_error", null);
            signalResult(-1);
        }
        else {
            waitState = 0;
            x.a(MessageBundle.getMessage(600),
                MessageBundle.getMessage(609), "Ok", null);
        }
    }

    /**
     * Returns a fresh table each call, and it is empty when JmClientId is not set.
     */
    public final Hashtable getClientParams() {
        String mobile = getAppProperty("JmClientId");
        Hashtable params = new Hashtable();
        if (mobile != null) params.put("jm_mobile", mobile);
        return params;
    }

    public final String getAppProperty(String label) {
        return app.getSettingValue(label);
    }

    /**
     * Reads "name|expression". The expanded expression goes to Calculator, and the result is
     * stored as a Double even when it is whole. A CalculatorException leaves the variable
     * unchanged.
     */
    private int evaluateMath(String val) {
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >= 2) {
            val = (String)parts.elementAt(0);
            StringBuffer expression = new StringBuffer();
            String append = (String)parts.elementAt(1);
            append = textUtils.expandTemplate(null, stringVars, append, prefix, suffix);
            expression.append(append);
            try {
                double result = Calculator.evaluate(expression.toString());
                storeValue(val, new Double(result));
            }
            catch (CalculatorException ex) {}
        }
        return -1;
    }

    /**
     * Deletes the first image-store entry under the key; an empty key or a miss does nothing.
     */
    private int deleteRecord(String val) {
        int id = -1;
        if (val.length() == 0) return -1;
        id = app.getImageStore().findFirstIndex(val);
        if (id < 0) return -1;
        app.getImageStore().deleteEntry(id);
        return -1;
    }

    /**
     * Reads "lat|lon|index" after expansion. Without feature "179", the fallback jumps to the
     * index. setCoordinates and showErrorAndContinue are the callbacks that end the wait.
     */
    private int startLocation(String val) {
        val = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >= 3) {
            String lat = (String)parts.elementAt(0);
            String lon = (String)parts.elementAt(1);
            int ret = -1;
            try { ret = Integer.parseInt((String)parts.elementAt(2)); }
            catch (Exception ex) {}
            boolean avail = FeatureProbe.isSupported("179");
            if (avail) {
                locationTracker = new GpsLocationFinder(this, lat, lon, ret);
                locationTracker.start();
                listScreen.setFooterBar(footerBar);
                listScreen.showTextLine(MessageBundle.getMessage(821),
                        MessageBundle.getMessage(822), true);
                listScreen.show();
                return -4;
            }
            String msg = MessageBundle.getMessage(811);
            String info = MessageBundle.getMessage(812);
            x.a(msg, info, "Ok", null);
            return ret;
        }
        return -1;
    }

    /**
     * Reads "name|address|index" after expansion and starts an HttpLocationLoader against the
     * JmLocationUrl setting, sharing this runner's httpClient.
     */
    private int startGeoFetch(String val) {
        val = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
        Vector parts = TextUtils.split(val, "|");
        if (parts.size() >= 3) {
            String name = (String)parts.elementAt(0);
            String address = (String)parts.elementAt(1);
            int ret = -1;
            try { ret = Integer.parseInt((String)parts.elementAt(2)); }
            catch (Exception ex) {}
            String url = getAppProperty("JmLocationUrl");
            locationFetcher = new HttpLocationLoader(this, httpClient, url, name, address, ret);
            locationFetcher.start();
            listScreen.setFooterBar(footerBar);
            listScreen.showTextLine(MessageBundle.getMessage(821),
                    MessageBundle.getMessage(822), true);
            listScreen.show();
            return -4;
        }
        return -1;
    }

    /**
     * Stores lat under name and lon under address, raw and in both tables, then moves on. It does
     * not check isAwaitingResult.
     */
    public final synchronized void setCoordinates(String name, String address, Double lat, Double lon) {
        storeValue(name, lat);
        storeValue(address, lon);
        signalResult(-1);
    }

    /**
     * Adds message 813 to the text, shows it, and signals from, which jumps there or moves on when
     * from is -1.
     */
    public final synchronized void showErrorAndContinue(String msg, int from) {
        msg += ("\n" + MessageBundle.getMessage(813));
        listScreen.setFooterBar(footerBar);
        listScreen.showTextLine(MessageBundle.getMessage(811), msg, true);
        listScreen.show();
        signalResult(from);
    }

    /**
     * Reads "url|message|index". Without feature "135", it shows messages 801 and 802 and jumps to
     * the index. With fewer than three parts, it returns -1.
     */
    private int showMediaPlayer(String parm) {
        Vector parts = TextUtils.split(parm, "|");
        String url, msg;
        int index = -1;
        if (parts.size() >= 3) {
            url = ((String)parts.elementAt(0)).trim();
            msg = ((String)parts.elementAt(1)).trim();
            try { index = Integer.parseInt(((String)parts.elementAt(2)).trim()); } catch (NumberFormatException ex) {}
            if (FeatureProbe.isSupported("135")) {
                i.a().a(true);
                if (mediaScreen == null) mediaScreen = new MediaPlayerScreen(this, waitingImage);
                mediaScreen.open(url, msg);
                mediaScreen.setReturnCode(index);
                mediaScreen.show();
                return -4;
            }
            String title = MessageBundle.getMessage(801);
            String info = MessageBundle.getMessage(802);
            x.a(title, info, "Ok", null);
        }
        return index;
    }

    /**
     * Created in initComponents together with the other fixed screens.
     */
    private TableScreen tableScreen;

    /**
     * Hands the whole '|' split, title parts included, to the screen; fewer than four parts moves
     * on.
     */
    private int showTable(String val) {
        Vector parts = TextUtils.split(val, "|");
        tableScreen.setFooterBar(footerBar);
        if (parts.size() >= 4) {
            tableScreen.setTableData(parts);
            tableScreen.show();
            return -4;
        }
        return -1;
    }

    /**
     * Reads "title|type~value|…", one frame per slot. Type "1" loads bytes cached under "jm_page_"
     * plus the expanded address. Type "2" uses the expanded text itself. Malformed frames or other
     * types leave the slot null.
     */
    private int showImageGrid(String val) {
        if (imageGridScreen == null) imageGridScreen = new ImageGridScreen(this, waitingImage);
        Vector frames = TextUtils.split(val, "|");
        String title;
        if (frames == null || frames.size() < 2) return -1;
        title = ((String)frames.elementAt(0)).trim();
        // The three arrays are indexed alike, so slot i describes frame i+1.
        Object[] sources = new Object[frames.size() -1];
        String[] keys =  new String[frames.size() -1];
        String[] addresses =  new String[frames.size() -1];
        for (int i=0; i<sources.length; i++) {
            val = (String)frames.elementAt(i+1);
            Vector parts = TextUtils.split(val, "~");
            if (parts == null || parts.size() < 2) continue;
            val = ((String)parts.elementAt(0)).trim();
            // "1" marks a stored image, "2" a plain value
            if (val.equals("1")) {
                val = (String)parts.elementAt(1);
                addresses[i] = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
                if (addresses[i] == null) continue;
                keys[i] = "jm_page_" + addresses[i];
                sources[i] = loadImage(keys[i]);
            }
            else if (val.equals("2")) {
                sources[i] = (String)parts.elementAt(1);
                sources[i] = textUtils.expandTemplate(null, stringVars, (String)sources[i], prefix, suffix);
            }
        }
        imageGridScreen.loadImages(title, sources.length, sources, addresses, keys);
        imageGridScreen.show();
        return -4;
    }

    /**
     * Reads exactly "name|integer". The first value cached under a name wins, so a second 'o' with
     * the same name is ignored until 'n' removes it. A non-integer value stores nothing.
     */
    private int cacheTempValue(String val) {
        String name, key;
        Integer value;
        Vector frames = TextUtils.split(val, "|");
        if (frames == null || frames.size() != 2) return -1;
        try {
            val = (String)frames.elementAt(0);
            name = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
            val = (String)frames.elementAt(1);
            value = Integer.valueOf(val);
            key = "jm_tmp_" + name;
            if (!tempCache.containsKey(key)) tempCache.put(key, value);
        }
        catch (Exception ex) {}
        return -1;
    }

    /**
     * The name is expanded the same way as in cacheTempValue, so both commands address the same
     * key.
     */
    private int removeTempValue(String val) {
        String name, key;
        name = textUtils.expandTemplate(null, stringVars, val, prefix, suffix);
        key = "jm_tmp_" + name;
        try { tempCache.remove(key); }
        catch (Exception ex) {}
        return -1;
    }

    /**
     * Argument is "name|title|total|image~label~action…". Images are keyed
     * "jm_grid_"+total+"_"+image, so 12 and "shoe" give "jm_grid_12_shoe".
     */
    private int showGalleryGrid(String parm) {
        if (galleryScreen == null) galleryScreen = new GalleryScreen(this, waitingImage);
        Vector frames = TextUtils.split(parm, "|");
        String resultName, title, val, id;
        int total;
        if (frames == null || frames.size() < 4) return -1;
        id = (String)frames.elementAt(0);
        resultName = textUtils.expandTemplate(null, stringVars, id, prefix, suffix);
        id = (String)frames.elementAt(1);
        title = textUtils.expandTemplate(null, stringVars, id, prefix, suffix);
        total = Integer.parseInt((String)frames.elementAt(2));
        // Each array has one slot per frame after the first three parts. A frame with fewer than
        // three '~' fields leaves its slot null, with action 0.
        y[] images = new y[frames.size() -3];
        String[] labels =  new String[images.length];
        String[] ids =  new String[images.length];
        String[] names = new String[images.length];
        int[] actions = new int[images.length];
        for (int i=0; i<images.length; i++) {
            val = (String)frames.elementAt(i+3);
            Vector parts = TextUtils.split(val, "~");
            if (parts == null || parts.size() < 3) continue;
            id = (String)parts.elementAt(0);
            names[i] = textUtils.expandTemplate(null, stringVars, id, prefix, suffix);
            if (names[i] != null) {
                id = "jm_grid_" + total + "_" + names[i];
                ids[i] = id;
                images[i] = loadImage(id);
            }
            id = (String)parts.elementAt(1);
            labels[i] = textUtils.expandTemplate(null, stringVars, id, prefix, suffix);
            id = (String)parts.elementAt(2);
            // A non-numeric action throws from here, as the total does above, because these parses
            // are not caught.
            actions[i] = Integer.parseInt(id);
        }
        galleryScreen.showGrid(resultName, title, total, images, labels, actions, names, ids);
        galleryScreen.show();
        return -4;
    }
}
