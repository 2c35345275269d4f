/*
 * Starts the application and drives it through its install, activation and message-handling
 * states. startApp shows a wait screen and starts a worker thread. On the first launch that thread
 * runs bootstrap and then pollTask; on later launches it runs pollTask alone. bootstrap opens six
 * keyed record stores, copies settings from the descriptor and an encrypted resource, and then
 * either shows the activation screens or runs runInstallFlow, which registers an SMS push port and
 * downloads configuration. The stored "AppState" (Installed, Activated, Registered) and
 * "AppSubState" values decide which path runs. pollTask then starts one script through
 * ScriptRunner, and the volatile activationDone flag links completeActivation on the UI side to
 * the worker waiting in bootstrap.
 */
package com;

import com.galririo.common.BinaryCodec;
import com.galririo.common.CipherUtil;
import com.galririo.common.MessageBundle;
import com.galririo.common.ResourceReader;
import com.galririo.common.ServerConfig;
import com.galririo.common.TextUtils;
import com.galririo.component.ThemeProvider;
import com.galririo.crypto.BlockCipher;
import com.galririo.db.KeyedRecordStore;
import com.galririo.http.HttpCipher;
import com.galririo.http.HttpClient;
import com.galririo.http.HttpResponseException;
import com.galririo.ui.InboxForm;
import com.galririo.ui.ScriptRunner;
import com.galririo.ui.SmsReceiver;
import com.galririo.vm.lwuiview.MessageScreen;
import com.galririo.vm.lwuiview.RegisterScreen;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.Form;
import com.sun.lwuit.Image;
import com.sun.lwuit.StaticAnimation;
import com.sun.lwuit.ae;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.LookAndFeel;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.util.Log;
import com.sun.lwuit.util.Resources;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MobileApplication extends MIDlet {

    /**
     * Holds script records keyed by a string; loadRecord starts the first of them, and
     * applyServerConfig stores the startup workflow here under "JmStWf".
     */
    private KeyedRecordStore mainStore;
    /**
     * Saved entries that pollTask resumes, either the one named by the "JmStWf" value in
     * stateStore or the only entry when exactly one exists.
     */
    private KeyedRecordStore paramStore;
    /**
     * Holds lifecycle markers read across launches: "AppState", "AppSubState", "Timestamp",
     * "rego", "JmStartupRun" and "numberChanged".
     */
    private KeyedRecordStore stateStore;
    /**
     * Key/value settings gathered from the descriptor, the encrypted resource and the server
     * response, including "JmSMSPort", "JmUserAgent" and "JmServiceUrl".
     */
    private KeyedRecordStore configStore;
    /**
     * Receives the decoded binary entries from the first section of the server configuration
     * response.
     */
    private KeyedRecordStore binaryStore;
    /**
     * This class only opens and clears this store, alongside the others.
     */
    private KeyedRecordStore imageStore;
    /**
     * Set as the last step of bootstrap, so a later startApp skips setup and reruns only pollTask.
     */
    private boolean initialized = false;
    /**
     * Written by completeActivation and read by bootstrap's sleep loop on the worker thread;
     * volatile makes the write visible to that loop, which would otherwise be free to spin
     * forever.
     */
    private volatile boolean activationDone = false;
    /**
     * The four screens are created on first use and reused, so the labels passed at creation stay
     * fixed afterwards.
     */
    private MessageScreen messageScreen;
    private MessageScreen welcomeScreen;
    private RegisterScreen registerScreen;
    private RegisterScreen activateScreen;
    /**
     * Opened read-only on the SMS push port by openMessageConnection and closed by
     * releaseResources.
     */
    private MessageConnection smsConnection;
    private SmsReceiver smsReceiver;
    private ScriptRunner scriptRunner;
    /**
     * Built in bootstrap; startApp runs it after bootstrap on first launch and on its own on later
     * launches.
     */
    private Runnable pollTask;
    private Thread worker;
    private TextUtils textUtils;
    private InboxForm inboxForm;
    /**
     * Created by whichever wait-screen method runs first, then reused.
     */
    private Form waitScreen;
    private ServerConfig serverConfig;
    private Hashtable themeProperties;

    /**
     * The store getters return null until bootstrap has created the stores on the worker thread.
     */
    public final KeyedRecordStore getMainStore() {
        return mainStore;
    }

    public final KeyedRecordStore getParamStore() {
        return paramStore;
    }

    public final KeyedRecordStore getStateStore() {
        return stateStore;
    }

    public final KeyedRecordStore getConfigStore() {
        return configStore;
    }

    public final KeyedRecordStore getBinaryStore() {
        return binaryStore;
    }

    public final KeyedRecordStore getImageStore() {
        return imageStore;
    }

    /**
     * Each store name comes from getAppName: the default name maps to a fixed lowercase name, and
     * any other name is used as is or with a one-letter suffix, e.g. MIDlet-Name "Shop" gives
     * "Shop", "ShopP", "ShopS", "ShopC", "ShopE" and "ShopI".
     */
    public final String getMainStoreName() {

        String name = getAppName();

        if ("GalriRio".equals(name)) {
            return "galriRio";
        }

        return name;

    }

    public final String getParamStoreName() {

        String name = getAppName();

        if ("GalriRio".equals(name)) {
            return "galriRioP";
        }

        return name + "P";

    }

    public final String getStateStoreName() {

        String name = getAppName();

        if ("GalriRio".equals(name)) {
            return "galriRioS";
        }

        return name + "S";

    }

    public final String getConfigStoreName() {

        String name = getAppName();

        if ("GalriRio".equals(name)) {
            return "galriRioC";
        }

        return name + "C";

    }

    public final String getBinaryStoreName() {

        String name = getAppName();

        if ("GalriRio".equals(name)) {
            return "galriRioE";
        }

        return name + "E";

    }

    public final String getImageStoreName() {

        String name = getAppName();

        if ("GalriRio".equals(name)) {
            return "galriRioImages";
        }

        return name + "I";

    }

    /**
     * Null messages are dropped; every other message gets a trailing newline and is logged at
     * level 1.
     */
    public static void log(String msg) {

        if (msg == null) {
            return;
        }

        Log.p(msg + "\n", 1);

    }

    /**
     * Returns null when the installed look and feel is not a ThemeProvider, so callers have to
     * check the result.
     */
    public static ThemeProvider getThemeProvider() {

        LookAndFeel lookAndFeel = UIManager.getInstance().getLookAndFeel();

        if (lookAndFeel instanceof ThemeProvider) {
            return (ThemeProvider) lookAndFeel;
        }

        return null;
    }

    /**
     * Installs the ThemeProvider before startApp runs, so the getThemeProvider calls in initGui
     * find it.
     */
    public MobileApplication() {

        UIManager.getInstance().setLookAndFeel(new ThemeProvider());

    }

    /**
     * Loads "/theme.res", applies its first theme and installs check and radio icons; an
     * IOException is logged and the remaining steps are skipped.
     */
    private void initGui() {

        try {

            Resources theme = loadTheme("theme");
            themeProperties = theme.getTheme(theme.getThemeResourceNames()[0]);
            // A small system font with the default face, used only when the width check below
            // selects it.
            Font smallFont = Font.createSystemFont(Font.getDefaultFont().getFace(), 0, 8);

            Form measureForm = new Form();

            int screenWidth = measureForm.ap();

            // When the measured value is below 240, the small font replaces the theme's "font"
            // entry before the table is handed to UIManager.
            if (screenWidth < 240) {
                themeProperties.put("font", smallFont);
            }

            UIManager.getInstance().setThemeProps(themeProperties);

            // The icons have their own try block, so a missing image still leaves the theme
            // applied; the resource file is reopened for each image.
            try {

                Image checkboxSelected = loadTheme("theme").getImage("checkboxselected");
                Image checkboxBlank = loadTheme("theme").getImage("checkboxblank");
                Image radioSelected = loadTheme("theme").getImage("radioselected");
                Image radioBlank = loadTheme("theme").getImage("radioblank");

                if (MobileApplication.getThemeProvider() != null) {
                    MobileApplication.getThemeProvider().setCheckIcons(checkboxSelected, checkboxBlank);
                    MobileApplication.getThemeProvider().setRadioIcons(radioSelected, radioBlank);
                }

                MobileApplication.getThemeProvider().setIconsEnabled(true);

            } catch (IOException e) {
                Log.p("initGUI(): " + e.toString(), 4);
            }

        } catch (IOException e) {
            MobileApplication.log("initGUI()" + e.toString());
        }

    }

    /**
     * Runs on the worker thread. The stores must open first because every later step reads them,
     * and descriptor settings must be stored before serverConfig is reloaded.
     */
    private void bootstrap() {

        this.mainStore = new KeyedRecordStore(this.getMainStoreName());
        
        this.paramStore = new KeyedRecordStore(this.getParamStoreName());

        this.stateStore = new KeyedRecordStore(this.getStateStoreName());

        this.configStore = new KeyedRecordStore(this.getConfigStoreName());

        this.binaryStore = new KeyedRecordStore(this.getBinaryStoreName());

        this.imageStore = new KeyedRecordStore(this.getImageStoreName());

        // The stale check runs only when the descriptor carries a Timestamp; when it fires, all
        // six stores are wiped and AppState starts again as Installed.
        if (getManifestProperty("Timestamp") != null) {
            
            if (isStateStale()) {
                
                // the stored data belongs to another build: start over
                
                this.clearStores();
                this.stateStore.addEntry("AppState", "Installed".getBytes(), 0, "Installed".getBytes().length, null);
                
            }
            
        }

        // On a first run stateStore is empty, so AppState is created as Installed; after a stale
        // reset the entry already exists and is not added a second time.
        int stateIndex = this.stateStore.findFirstIndex("AppState");

        if (stateIndex < 0) {
            
            this.stateStore.addEntry("AppState", "Installed".getBytes(), 0, "Installed".getBytes().length, null);

        }
        
        this.textUtils = new TextUtils();

        // Must follow the AppState setup, because loadJadConfigurations copies descriptor values
        // only while AppState is Installed.
        this.loadJadConfigurations();

        // Reloaded after the descriptor and encrypted settings are stored, so getSettingValue can
        // return them.
        this.serverConfig = new ServerConfig(this);
        this.serverConfig.reload();

        this.smsReceiver = new SmsReceiver(this.mainStore, this);
        
        this.scriptRunner = new ScriptRunner(this);

        // Starts at most one script per run, checked in this order: the one-time startup workflow,
        // a push-delivered SMS, the saved entry named by "JmStWf", a single saved entry, and
        // finally pending messages.
        this.pollTask = new Runnable() {
            
            public final void run() {

                try {

                    // run only when the application is activated or registered
                    String appState = stateStore.getStringByKey("AppState");

                    // In the Installed state the task returns without doing anything; only
                    // Activated or Registered go on.
                    if ((appState == null || !appState.equals("Activated")) && !appState.equals("Registered")) {
                        return;
                    }

                    // check whether number was changed before running
                    if (checkNumberChanged()) {
                        return;
                    }

                    boolean smsWaiting = false;

                    // openSmsConnection returns true when the launch came from a waiting SMS. In
                    // that case the message is handed over below; otherwise the listener is
                    // attached so later messages reach smsReceiver. Any failure is treated as no
                    // waiting SMS.
                    try {

                        smsWaiting = openSmsConnection();

                        if (!smsWaiting) {
                            smsConnection.setMessageListener(smsReceiver);
                        }

                    } catch (Exception e) {
                        smsWaiting = false;
                    }

                    // store rego data if it is not set yet
                    storeRegoData();

                    // run 1 time only at startup
                    int recordId = runStartupOnce();
                    // Names an entry in paramStore; it is used only when there is no startup
                    // workflow and no waiting SMS.
                    String loadKeyStr = stateStore.getStringByKey("JmStWf");

                    // check if there is startup workflow
                    if (recordId >= 0) {

                        try {

                            byte[] script = mainStore.getBytes(recordId);

                            scriptRunner.reset();

                            // When the runner does not accept the workflow, the task falls back to
                            // pending messages.
                            if (!scriptRunner.startWithId(recordId, script, 0, script.length)) {
                                processPendingMessages();
                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                            // The dialog offers Exit; choosing Ok makes showDialog start
                            // processPendingMessages on a new thread.
                            showDialog(
                                    MessageBundle.getMessage(500),
                                    MessageBundle.getMessage(504),
                                    true);
                        }

                    } else if (smsWaiting) {

                        try {

                            // Stored pending messages are processed before the push-delivered
                            // message is passed to smsReceiver.
                            processPendingMessages();
                            smsReceiver.notifyIncomingMessage(smsConnection);

                        } catch (Exception e) {
                            showDialog("Error", e.getClass().toString() + " " + e.getMessage(), true);
                        }

                    } else if (loadKeyStr != null) {

                        try {

                            // The paramStore index travels with the bytes; runSavedApp copies the
                            // bytes into mainStore under the same key.
                            recordId = paramStore.findFirstIndex(loadKeyStr);
                            byte[] multipartData = paramStore.getBytesByKey(loadKeyStr);

                            runSavedApp(recordId, multipartData, loadKeyStr);

                        } catch (Exception e) {
                            // Any failure while loading the named entry falls back to pending
                            // messages.
                            processPendingMessages();
                        }

                    } else {

                        // a single stored parameter entry is resumed directly
                        if (getParamStore().getAllStrings().size() == 1) {

                            Enumeration ids = getParamStore().getAllStrings().keys();

                            // Stays 0 only if the enumeration yields nothing; with size 1 the
                            // single key replaces it.
                            int savedRecordId = 0;

                            if (ids.hasMoreElements()) {
                                savedRecordId = ((Integer) ids.nextElement()).intValue();
                            }

                            String loadKey = getParamStore().getString(savedRecordId);
                            byte[] multipartData = getParamStore().getBytes(savedRecordId);

                            runSavedApp(savedRecordId, multipartData, loadKey);

                        } else {
                            processPendingMessages();
                        }

                    }

                } catch (Exception e) {
                    // showError always exits, so any uncaught failure in the task ends the
                    // application.
                    showError(MessageBundle.getMessage(500), MessageBundle.getMessage(502), e);
                }
            }
        };

        // Created before the activation screens run, because showDialog refreshes it.
        this.inboxForm = new InboxForm(this);

        // Activation is checked only when the descriptor has no JmDeviceId.
        // checkActivationRequired makes an HTTP call and returns true only for the body
        // "activation=true".
        String deviceId = getManifestProperty("JmDeviceId");
        String appState = this.stateStore.getStringByKey("AppState");

        // With a device id, or when the server does not ask for activation, runInstallFlow runs.
        // When activation is required but AppState is not Installed, neither path runs here.
        if (deviceId == null && checkActivationRequired()) {
            
            // show next screen, but first check application state
            if (appState != null && appState.equals("Installed")) {

                // first check whether user has entered the pin code. AppSubState will be empty or
                // set to GotPIN

                String appSubState = this.stateStore.getStringByKey("AppSubState");

                // A missing AppSubState shows the welcome screen; "GotPIN", written by
                // registerClient, skips straight to the activate screen. Any other value shows no
                // screen, but the loop below still waits.
                if (appSubState == null) {
                    // run initial screen: register screen - enter pin
                    showWelcomeScreen();
                } else if (appSubState != null && appSubState.equals("GotPIN")) {
                    // run activate screen
                    showActivateScreen();
                }

                // wait until the activation has been completed
                while (!activationDone) {
                    
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    }
                    
                }
            }
        } else {
            this.runInstallFlow();
        }
        
        // Installs an HttpCipher built from the settings as they stand after activation or
        // install, so later scripts use them.
        this.startConfigSync();

        // Set only after every step above has returned.
        this.initialized = true;

    }
    
    /**
     * A single try block covers all six calls, so an exception stops the clearing at that store
     * and is then ignored.
     */
    private void clearStores() {
        
        try {
            this.mainStore.clearAll();
            this.paramStore.clearAll();
            this.stateStore.clearAll();
            this.configStore.clearAll();
            this.binaryStore.clearAll();
            this.imageStore.clearAll();
        } catch (Exception ex) {
        }
        
    }

    /**
     * Only Activated or Registered data can be stale, so an unfinished install is kept. For
     * example, stored "A" with descriptor "B" returns true, and so does a missing stored value.
     */
    private boolean isStateStale() {

        String appState = stateStore.getStringByKey("AppState");

        if (appState != null && (appState.equals("Activated") || appState.equals("Registered"))) {

            String storedTimestamp = stateStore.getStringByKey("Timestamp");
            String manifestTimestamp = getManifestProperty("Timestamp");

            if (storedTimestamp == null || !storedTimestamp.equals(manifestTimestamp)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Registers a random SMS push port between 1000 and 1099; returns -1 if all attempts fail.
     */
    private int findFreePushPort() {

        // Seeded with the current time, so each launch tries different ports.
        Random generator = new Random(System.currentTimeMillis());
        
        int port = 0;
        
        // get push port
        StringBuffer sBuf = new StringBuffer();

        for (int i = 0; i < 5; i++) {

            port = 1000 + generator.nextInt(100);
            String sBoundPort = "sms://:" + port;

            try {

                PushRegistry.registerConnection(sBoundPort, this.getClass().getName(), "*");

                MobileApplication.log("PushRegistry registered successfully " + sBoundPort);

                // On success the loop ends with port holding the registered number. A failed
                // attempt sets port to -1, so -1 comes back only when all five attempts fail.
                break;

            } catch (Exception e) {

                sBuf.append("Fail to open port " + port + ". Error: " + e + "\n");
                port = -1;

            }

        }

        // Logs the collected failures, which is an empty string when the first attempt succeeds.
        MobileApplication.log(sBuf.toString());
        
        return port;

    }

    /**
     * In the Installed state it registers a push port, requests and applies the server
     * configuration, and sets AppState; when the result is Activated it then sends the
     * registration SMS.
     */
    private void runInstallFlow() {
        // check the stateStore to see the installation is completed.

        String appState = this.stateStore.getStringByKey("AppState");

        if (appState != null && appState.equals("Installed")) {

            int port = this.findFreePushPort();
            boolean result = false;

            // If the user picks offline mode, "-1" is stored as JmSMSPort, and getSmsPort later
            // maps that to 1000.
            if (port < 0) {            
                result = Dialog.show("Error", 
                        "Cannot open SMS messaging port for the application. Do you want to run in offline mode?\n", 
                        "Yes", "Exit");
                
                if (!result) {
                    
                    this.exit();
                    
                    return;
                }
            }

            String portString = Integer.toString(port);

            configStore.addEntry("JmSMSPort", portString.getBytes(), 0, portString.getBytes().length, null);

            // download the binary resources from server
            Hashtable httpParams = new Hashtable();
            // The device id is added to the request only when present, because a Hashtable cannot
            // hold a null value.
            String deviceId = getSettingValue("JmDeviceId");

            if (deviceId != null) {
                httpParams.put("JmDeviceId", deviceId);
            }
            
            // getRequiredConfig throws for any missing setting, which leads to an error dialog and
            // exit.
            try {

                httpParams.put("JmSoftwareId", this.getRequiredConfig("JmSoftwareId"));
                httpParams.put("MIDlet-Version", this.getRequiredConfig("MIDlet-Version"));
                httpParams.put("JmAppId", this.getRequiredConfig("JmAppId"));
                httpParams.put("JmSMSPort", portString);
                
            } catch (Exception e) {
                
                MobileApplication.log(e.getMessage());

                Dialog.show("Error", e.getMessage(), "Exit", null);

                this.exit();

                return;
            }

            // Without JmLoadConfsUrl nothing is downloaded and AppState stays Installed, so the
            // registration step below is skipped.
            String loadConfsUrl = getSettingValue("JmLoadConfsUrl");

            if (loadConfsUrl != null) {

                String versionStr = getSettingValue("MIDlet-Version");
                // The same cipher serves as the script runner's response handler and as this
                // client's codec.
                HttpCipher cipher = new HttpCipher(this.serverConfig, deviceId, versionStr);

                this.scriptRunner.setResponseHandler(cipher);
                HttpClient httpClient = new HttpClient();
                httpClient.setCodec(cipher);

                // retrieve initial configurations
                byte[] response = null;

                Hashtable headers = new Hashtable();
                headers.put("X-GalriRio-SoftId", getSettingValue("JmSoftwareId"));

                // If buildUserAgent fails the header is still sent, with an empty value.
                String agentstring = "";
                
                try {
                    
                    agentstring = MobileApplication.buildUserAgent();
                    
                    this.configStore.addEntry("JmUserAgent", agentstring.getBytes(), 0, agentstring.getBytes().length, null);

                } catch (Exception e) {

                    MobileApplication.log("Could not fetch System Properties");

                }

                headers.put("User-Agent", agentstring);

                try {
                    // An HttpResponseException is treated as no response; other exception types
                    // are not caught here.
                    response = httpClient.sendHttpRequest(loadConfsUrl, httpParams, -1, true, headers);
                } catch (HttpResponseException ex) {
                    response = null;
                }

                if (response != null) {

                    try {

                        // Registered is chosen when the downloaded settings contain JmClientId;
                        // otherwise Activated, which triggers the registration SMS below.
                        applyServerConfig(new String(response));

                        int stateIndex = stateStore.findFirstIndex("AppState");

                        if (this.configStore.findFirstIndex("JmClientId") >= 0) {
                            this.stateStore.setBytes(stateIndex, "Registered".getBytes());
                        } else {
                            this.stateStore.setBytes(stateIndex, "Activated".getBytes());
                        }

                        // Reloaded so that getSettingValue sees the settings that were just
                        // stored.
                        this.serverConfig.reload();

                    } catch (Exception ex) {

                        Dialog.show("Error", "An error occurred while storing loaded application configuration data", "Exit", null);

                        this.exit();

                        return;
                    }

                } else {

                    showError(
                        MessageBundle.getMessage(805),
                        MessageBundle.getMessage(312),
                        null);

                    this.exit();

                    return;
                }

            }

        }

        // proceed with sending a registration message, if online mode
        appState = this.stateStore.getStringByKey("AppState");

        if (appState != null && appState.equals("Activated")) {
            // send registration message to server
            String deviceId = serverConfig.getSetting("JmDeviceId");
            String regoNumber = serverConfig.getSetting("JmRegistrationNumber");
            String toAddress = "sms://" + regoNumber;
            String rawMessage = "jm_register " + deviceId;

            MessageConnection con = null;

            try {
                // open an sms connection and send the message
                con = (MessageConnection) Connector.open(toAddress);
                TextMessage txtMsg = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
                txtMsg.setAddress(toAddress);
                txtMsg.setPayloadText(rawMessage);
                con.send(txtMsg);

                // update the state store
                int stateIndex = stateStore.findFirstIndex("AppState");
                this.stateStore.setBytes(stateIndex, "Registered".getBytes());
            } catch (IOException ioe) {
                Dialog.show("Error", "Sorry, the application cannot be registered successfully. This application might not work properly on your phone.", "Ok", null);
            } finally {
                // The connection is closed whether or not the send succeeded.
                try { if (con != null) con.close(); } catch (IOException ioe) {}
            }
        }

    }

    /**
     * Returns the setting or throws an Exception naming the missing key, e.g. "Can't find JmAppId
     * in configuration".
     */
    public final Object getRequiredConfig(String key) throws Exception {

        String value = getSettingValue(key);

        if (value == null) {
            
            throw new Exception("Can't find " + key + " in configuration");
            
        }

        return value;
    }

    // 1st line - number of binary data n
    // next n - binary data
    // next line - number of configuration values m
    // next m - configuration values
    // last line - startup workflow
    private void applyServerConfig(String response) throws Exception {

        // Example: lines "n: 1", "img: D", "m: 2", "a: x", "b: y", "wf: W" give binaryCount 1, the
        // config count at index 2, config entries at 3 and 4, and the workflow at 1+1+2+1 = 5. The
        // key on each count line is ignored.
        Vector lines = TextUtils.split(response, "\n");
        int binaryCount = Integer.parseInt(getConfigValue((String) lines.elementAt(0)));
        String line;
        byte[] binary;

        for (int i = 0; i < binaryCount; i++) {
            
            line = (String) lines.elementAt(1 + i);
            String key = getConfigKey(line);
            
            line = getConfigValue(line);
            // Each binary value is decoded with BinaryCodec and stored in binaryStore under its
            // own key.
            binary = BinaryCodec.decode(line);

            this.binaryStore.addEntry(key, binary, 0, binary.length, null);
        }
        
        // The config count sits right after the binary entries, at index binaryCount + 1.
        int configCount = Integer.parseInt(getConfigValue((String) lines.elementAt(binaryCount + 1)));
        
        for (int i = 0; i < configCount; i++) {

            line = (String) lines.elementAt(binaryCount + 2 + i);
            String key = getConfigKey(line);
            String value = getConfigValue(line);
            
            this.configStore.addEntry(key, value.getBytes(), 0, value.getBytes().length, null);
            
        }

        // The workflow line's key is read and then discarded; its decoded value is always stored
        // under "JmStWf" in mainStore, where runStartupOnce looks for it.
        line = (String) lines.elementAt(binaryCount + 1 + configCount + 1);
        getConfigKey(line);

        line = getConfigValue(line);
        binary = BinaryCodec.decode(line);

        this.mainStore.addEntry("JmStWf", binary, 0, binary.length, null);

    }

    /**
     * Splitting on ": " must give exactly two parts, otherwise the result is null; e.g. "a: b: c"
     * gives three parts and returns null, while "k: v" returns "k".
     */
    private String getConfigKey(String line) throws Exception {

        Vector parts = TextUtils.split(line, ": ");
        
        if (parts.size() == 2) {
            return ((String) parts.elementAt(0)).trim();
        } else {
            return null;
        }
    }

    /**
     * Uses the same split as getConfigKey and returns the trimmed second part, so "k:  v " gives
     * "v".
     */
    private String getConfigValue(String line) throws Exception {

        Vector parts = TextUtils.split(line, ": ");

        if (parts.size() == 2) {
            return ((String) parts.elementAt(1)).trim();
        } else {
            return null;
        }
    }
    
    /**
     * Rebuilds the response cipher from the current device id and version; a failure goes to
     * showError, which exits.
     */
    private void startConfigSync() {

        try {

            String deviceId = getSettingValue("JmDeviceId");
            String versionStr = getSettingValue("MIDlet-Version");
            HttpCipher cipher = new HttpCipher(this.serverConfig, deviceId, versionStr);
            
            this.scriptRunner.setResponseHandler(cipher);
            
        } catch (Exception ex) {
            
            this.showError(
                    MessageBundle.getMessage(507), 
                    MessageBundle.getMessage(508), null);
     
        }
        
    }

    /**
     * A missing or blank MIDlet-Name falls back to the built-in default; otherwise the trimmed
     * value is used, so " Shop " gives "Shop".
     */
    public final String getAppName() {

        String appName;
        String jadName = this.getManifestProperty("MIDlet-Name");

        if (jadName == null || jadName.trim().length() == 0) {
            appName = "GalriRio";
        } else {
            appName = jadName.trim();
        }

        return appName;
    }

    /**
     * destroyApp, pauseApp and exit all release resources and then end the MIDlet, so a pause
     * request also ends the application.
     */
    protected void destroyApp(boolean unconditional) {
        
        releaseResources();
        
        this.notifyDestroyed();
    }

    protected void pauseApp() {
        
        releaseResources();
        
        this.notifyDestroyed();
    }

    public final void exit() {
        
        releaseResources();
        
        this.notifyDestroyed();
        
    }

    /**
     * Errors are swallowed; if scriptRunner.release throws, closeMessageConnection is not reached.
     */
    private void releaseResources() {
    
        try {
        
            if (scriptRunner != null) {
                scriptRunner.release();
            }
            
            closeMessageConnection();
        
        } catch (Exception ex) {
    
        }
        
    }

    /**
     * Shows a dialog and always exits afterwards. The text is the description, ": ", the
     * throwable's class string and its message with no separator between them, e.g. "Load failed:
     * class java.io.IOExceptiontimeout", or "...: Unknown error." when th is null.
     */
    public final void showError(String cause, String description, Throwable th) {

        StringBuffer sBuf = new StringBuffer();

        sBuf.append(description);
        sBuf.append(": ");

        if (th != null) {

            sBuf.append(th.getClass().toString());
            sBuf.append(th.getMessage());

        } else {

            sBuf.append("Unknown error.");

        }

        Dialog.show(cause, sBuf.toString(), "Ok", null);

        this.exit();

    }

    /**
     * Builds the form once and sets its title to the given message on every call; any exception is
     * ignored.
     */
    public final void showWaitScreen(String message) {

        try {

            if (this.waitScreen == null) {

                StaticAnimation waitingIcon = loadTheme("theme").getAnimation("waiting");
                this.waitScreen = new Form(message);
                this.waitScreen.f(false);

                ae waitingButton = new ae(waitingIcon);

                waitingButton.aS().a((com.sun.lwuit.plaf.c) null);
                waitingButton.aS().e(0);
                waitingButton.j(false);
                waitingButton.f(4);
                waitingButton.o(4);

                this.waitScreen.a(new BorderLayout());
                this.waitScreen.a("Center", waitingButton);

            }

            this.waitScreen.b(message);
            this.waitScreen.e();

        } catch (Exception ex) {

        }

    }

    /**
     * The title from message 10000 is set only when this method creates the form; if
     * showWaitScreen created it first, its last title is kept.
     */
    public final void showDefaultWaitScreen() {

        try {

            if (this.waitScreen == null) {

                StaticAnimation waitingIcon = loadTheme("theme").getAnimation("waiting");
                this.waitScreen = new Form(MessageBundle.getMessage(10000));
                this.waitScreen.f(false);

                ae waitingButton = new ae(waitingIcon);

                waitingButton.aS().a((com.sun.lwuit.plaf.c) null);
                waitingButton.aS().e(0);
                waitingButton.j(false);
                waitingButton.f(4);
                waitingButton.o(4);

                this.waitScreen.a(new BorderLayout());
                this.waitScreen.a("Center", waitingButton);

            }

            this.waitScreen.e();

        } catch (Exception ex) {

        }

    }

    /**
     * Dialog.show returns false when Exit is chosen, which ends the application. Ok starts
     * processPendingMessages on a separate thread so the caller is not blocked. The inbox is
     * refreshed in either case.
     */
    public final void showDialog(String title, String message, boolean allowExit) {

        if (!Dialog.show(title, message, "Ok", allowExit ? "Exit" : null)) {
            
            this.exit();
            
        } else {

            synchronized (this) {
                
                Thread thread = new Thread(new Runnable() {

                    public final void run() {
                        MobileApplication.this.processPendingMessages();
                    }
                });

                thread.start();
            }
        }

        this.inboxForm.refresh();
        
    }

    private void openMessageConnection(String sBoundPort) throws Exception {

        if (sBoundPort == null) {

            sBoundPort = "sms://:" + this.getSmsPort();

        }
        
        try {
        
            smsConnection = (MessageConnection) Connector.open(sBoundPort, Connector.READ);
        
        } catch (Exception e) {
            
            PushRegistry.unregisterConnection(sBoundPort);
            PushRegistry.registerConnection(sBoundPort, this.getClass().getName(), "*");
            smsConnection = (MessageConnection) Connector.open(sBoundPort, Connector.READ);
            
        }
        
    }

    /**
     * Does nothing when no connection is open; if close throws, the field keeps its reference.
     */
    private void closeMessageConnection() {

        if (smsConnection == null) {
            return;
        }

        try {
            smsConnection.close();
            smsConnection = null;
        } catch (Exception ex) {
        }

    }

    private boolean openSmsConnection() throws Exception {

        StringBuffer sBuf = new StringBuffer();
        String sBoundPort = null;
        String[] connections = PushRegistry.listConnections(true);

        if ((connections != null) && (connections.length > 0)) {

            for (int i = 0; i < connections.length; i++) {

                sBuf.append(connections[i]);
                sBuf.append("\n");

                if (connections[i].startsWith("sms://")) {
                    sBoundPort = connections[i];
                    break;
                }

            }

        }

        // True only when such a connection was found; that connection is opened, otherwise the
        // configured port is.
        boolean smsWaiting = sBoundPort != null;

        openMessageConnection(sBoundPort);

        return smsWaiting;

    }

    /**
     * The labels given on the first call stay fixed because the screen is reused; later calls
     * change only the title and the message.
     */
    public final void showMessage(String title, String message, String okLabel, String cancelLabel) {

        try {

            Display.getInstance().a(false);

            if (this.messageScreen == null) {
                this.messageScreen = new MessageScreen(this, okLabel, cancelLabel);
            }

            this.messageScreen.setContent(title, message);
            this.messageScreen.e();

        } catch (Exception ex) {

            MobileApplication.log("showMessageScreen with parameters exception:" + ex.getMessage());

        }

    }

    /**
     * Shows the first activation step with messages 909 and 910, reusing the screen on later
     * calls.
     */
    public final void showWelcomeScreen() {

        try {

            Display.getInstance().a(false);

            if (this.welcomeScreen == null) {

                this.welcomeScreen = new MessageScreen(this,
                        MessageBundle.getMessage(10003),
                        MessageBundle.getMessage(10002));

            }

            this.welcomeScreen.setContent(
                    MessageBundle.getMessage(909),
                    MessageBundle.getMessage(910));
            this.welcomeScreen.e();

        } catch (Exception ex) {

            MobileApplication.log("showMessageScreen exception:" + ex.getMessage());

        }

    }

    /**
     * Asks for input with the phone-number constraint, reusing the screen on later calls.
     */
    public final void showRegisterScreen() {

        try {

            Display.getInstance().a(true);

            if (this.registerScreen == null) {

                this.registerScreen = new RegisterScreen(this,
                        MessageBundle.getMessage(10005),
                        MessageBundle.getMessage(10006));

            }

            this.registerScreen.showInput(
                    MessageBundle.getMessage(914),
                    TextField.PHONENUMBER);
            this.registerScreen.e();

        } catch (Exception ex) {

            MobileApplication.log("showRegisterScreen exception:" + ex.getMessage());

        }

    }

    /**
     * Asks for the validation code with no input constraint; completeActivation calls it again
     * when the download fails.
     */
    public final void showActivateScreen() {

        try {

            Display.getInstance().a(true);

            if (this.activateScreen == null) {

                this.activateScreen = new RegisterScreen(this,
                        MessageBundle.getMessage(10007),
                        MessageBundle.getMessage(10008));

            }

            this.activateScreen.showInput(
                    MessageBundle.getMessage(915),
                    TextField.ANY);
            this.activateScreen.e();

        } catch (Exception ex) {

            MobileApplication.log("showActivateScreen exception:" + ex.getMessage());

        }

    }

    /**
     * Every failure returns false, which sends bootstrap to runInstallFlow. The body is trimmed
     * and lowercased first, so " Activation=TRUE\n" also counts. Each call also stores JmUserAgent
     * again.
     */
    public final boolean checkActivationRequired() {

        HttpClient httpClient = new HttpClient();
        Hashtable headers = new Hashtable();

        try {

            headers.put("X-GalriRio-SoftId", getSettingValue("JmSoftwareId"));
            headers.put("X-GalriRio-AppId", getSettingValue("JmAppId"));

        } catch (Exception e) {

            MobileApplication.log("failed to construct http header:" + e.getMessage());

            return false;

        }

        String useragent = "";

        try {
            
            useragent = MobileApplication.buildUserAgent();
            
            this.configStore.addEntry("JmUserAgent", useragent.getBytes(), 0, useragent.getBytes().length, null);

        } catch (Exception ex) {

            MobileApplication.log("Could not fetch System Properties");

            return false;
        
        }

        headers.put("User-Agent", useragent);

        byte[] response = null;
        // The endpoint name is appended directly to JmServiceUrl with no separator added.
        String serviceUrl = this.configStore.getStringByKey("JmServiceUrl");

        try {

            response = httpClient.sendHttpRequest(serviceUrl + "checkVersion", null, -1, false, headers);

        } catch (HttpResponseException ex) {

            MobileApplication.log("failed to check version, error:" + ex.getMessage());

            return false;
        }

        String responseString = new String(response);

        if (responseString.trim().toLowerCase().equals("activation=true")) {
            // product requires activation or registration
            return true;
        } else {
            MobileApplication.log("checkVersion mobile number registration not required: " + responseString);

            return false;
        }

    }

    /**
     * Posts JmClientId to the "register" endpoint and ignores the response body. On success it
     * creates or updates AppSubState as "GotPIN", so a later bootstrap opens the activate screen;
     * any failure returns false and leaves AppSubState unchanged.
     */
    public final boolean registerClient(String clientId) {

        HttpClient httpClient = new HttpClient();
        Hashtable headers = new Hashtable();

        try {

            headers.put("X-GalriRio-SoftId", getSettingValue("JmSoftwareId"));
            headers.put("X-GalriRio-AppId", getSettingValue("JmAppId"));

        } catch (Exception e) {

            MobileApplication.log("failed to construct http header:" + e.getMessage());

            return false;

        }

        String useragent = "";
        try {
            useragent = MobileApplication.buildUserAgent();
            this.configStore.addEntry("JmUserAgent", useragent.getBytes(), 0, useragent.getBytes().length, null);
        } catch (Exception ex) {
            MobileApplication.log("Could not fetch System Properties");

            return false;
        }

        headers.put("User-Agent", useragent);

        String serviceUrl = this.configStore.getStringByKey("JmServiceUrl");

        try {

            Hashtable params = new Hashtable();
            params.put("JmClientId", clientId);

            httpClient.sendHttpRequest(serviceUrl + "register", params, -1, false, headers);

        } catch (HttpResponseException ex) {

            MobileApplication.log("failed to register, HttpNotOkException:" + ex.getMessage());

            return false;

        } catch (Exception ex) {

            MobileApplication.log("failed to register, error:" + ex.getMessage());

            return false;
        }

        int subStateIndex = stateStore.findFirstIndex("AppSubState");

        if (subStateIndex < 0) {
            stateStore.addEntry("AppSubState", "GotPIN".getBytes(), 0, "GotPIN".getBytes().length, null);
        } else {
            stateStore.setBytes(subStateIndex, "GotPIN".getBytes());
        }

        return true;
    }

    /**
     * Works like the Installed branch of runInstallFlow, but adds JmValidationCode to the request
     * and reacts differently to a failed download. activationDone is set at the end, including
     * when AppState is not Installed or JmLoadConfsUrl is missing.
     */
    public final void completeActivation(String validationCode) {

        String appState = this.stateStore.getStringByKey("AppState");

        if (appState != null && appState.equals("Installed")) {

            int port = this.findFreePushPort();
            boolean result = false;

            if (port < 0) {            
                result = Dialog.show("Error", 
                        "Cannot open SMS messaging port for the application. Do you want to run in offline mode?\n", 
                        "Yes", "Exit");
                
                if (!result) {
                    
                    this.exit();
                    
                    return;
                }
            }

            String portString = Integer.toString(port);
            this.configStore.addEntry("JmSMSPort", portString.getBytes(), 0, portString.getBytes().length, null);
            
            // download the binary resources from server
            Hashtable httpParams = new Hashtable();
            
            String deviceId = this.getSettingValue("JmDeviceId");
            
            // Sends an empty string for a missing device id, because a Hashtable cannot hold null;
            // runInstallFlow leaves the key out instead.
            if (deviceId == null) {
                httpParams.put("JmDeviceId", "");
            } else {
                httpParams.put("JmDeviceId", deviceId);
            }
            
            try {
                
                httpParams.put("JmSoftwareId", this.getRequiredConfig("JmSoftwareId"));
                httpParams.put("MIDlet-Version", this.getRequiredConfig("MIDlet-Version"));
                httpParams.put("JmAppId", this.getRequiredConfig("JmAppId"));
                httpParams.put("JmSMSPort", portString);
                httpParams.put("JmValidationCode", validationCode);

            } catch (Exception e) {
                
                MobileApplication.log(e.getMessage());

                Dialog.show("Error", e.getMessage(), "Exit", null);

                this.exit();

                return;
            }

            String loadConfsUrl = getSettingValue("JmLoadConfsUrl");

            if (loadConfsUrl != null) {

                String versionStr = getSettingValue("MIDlet-Version");
                // deviceId may still be null here; it goes to the cipher unchanged.
                HttpCipher cipher = new HttpCipher(this.serverConfig, deviceId, versionStr);

                this.scriptRunner.setResponseHandler(cipher);
                HttpClient httpClient = new HttpClient();
                httpClient.setCodec(cipher);

                // retrieve initial configurations
                byte[] response = null;
                Hashtable headers = new Hashtable();

                headers.put("X-GalriRio-SoftId", getSettingValue("JmSoftwareId"));
                String agentstring = "";

                try {

                    agentstring = MobileApplication.buildUserAgent();
                    this.configStore.addEntry("JmUserAgent", agentstring.getBytes(), 0, agentstring.getBytes().length, null);

                } catch (Exception e) {

                    MobileApplication.log("Could not fetch System Properties");

                }

                headers.put("User-Agent", agentstring);

                try {
                    
                    response = httpClient.sendHttpRequest(loadConfsUrl, httpParams, -1, true, headers);
                    
                } catch (HttpResponseException ex) {
                    
                    response = null;
                
                }

                if (response != null) {

                    try {

                        applyServerConfig(new String(response));

                        int stateIndex = stateStore.findFirstIndex("AppState");

                        // As in runInstallFlow, a downloaded JmClientId means Registered, and
                        // otherwise Activated.
                        if (this.configStore.findFirstIndex("JmClientId") >= 0) {
                            this.stateStore.setBytes(stateIndex, "Registered".getBytes());
                        } else {
                            this.stateStore.setBytes(stateIndex, "Activated".getBytes());
                        }
                        
                        this.serverConfig.reload();

                    } catch (Exception ex) {
                        
                        Dialog.show("Error", "An error occurred while storing loaded application configuration data", "Exit", null);
                    
                        this.exit();
                        
                        return;
                    
                    }

                } else {
                    
                    String message = MessageBundle.getMessage(907);
                    
                    Dialog.show(MessageBundle.getMessage(805), message, "OK", null);

                    // Returns without setting activationDone, so bootstrap keeps waiting while the
                    // user tries again.
                    this.showActivateScreen();

                    return;
            
                }

            }

        }

        // Ends bootstrap's wait loop on the worker thread.
        this.activationDone = true;
    }

    /**
     * Each call starts a new worker thread, so startApp returns at once while bootstrap or
     * pollTask runs in the background.
     */
    protected void startApp() {

        Thread workerThread;
        
        if (!this.initialized) {

            log("Version: " + this.getAppProperty("MIDlet-Version"));
            log("Total Mem: " + Runtime.getRuntime().totalMemory());
            log("Free Mem: " + Runtime.getRuntime().freeMemory());

            // Display setup, theme and wait screen run on the calling thread before the worker
            // starts.
            Display.init(this);
            Display.getInstance().a(false);

            this.initGui();
            this.showDefaultWaitScreen();

            workerThread = new Thread(new Runnable() {

                public final void run() {
                    MobileApplication.this.bootstrap();
                    MobileApplication.this.pollTask.run();
                }
                
            });

        } else {

            this.showDefaultWaitScreen();
            
            workerThread = new Thread(this.pollTask);
            
        }

        this.worker = workerThread;
        this.worker.start();
        
    }
    
    /**
     * Tries the runner's last record id first, then the first record in mainStore, and refreshes
     * the inbox when neither starts. loadRecord deletes a record that fails to start, so after
     * record 5 fails the next attempt looks at another record. Any Throwable ends in showError,
     * which exits.
     */
    public final void processPendingMessages() {

        try {

            boolean executed = false;

            if (this.scriptRunner.lastId >= 0) {
                executed = loadRecord(this.scriptRunner.lastId);
            }

            if (!executed) {
                executed = loadRecord(-1);
            }

            if (!executed) {
                this.inboxForm.refresh();
            }
            
        } catch (Throwable e) {
        
            this.showError(
                    MessageBundle.getMessage(500),
                    MessageBundle.getMessage(501), e);
            
        }
        
    }

    /**
     * A missing, non-numeric or non-positive value gives 1000, e.g. the "-1" stored in offline
     * mode.
     */
    public final int getSmsPort() {

        try {

            int port = Integer.parseInt(configStore.getStringByKey("JmSMSPort"));

            if (port > 0) {
                return port;
            }

            return 1000;

        } catch (Exception ex) {
            return 1000;
        }

    }

    /**
     * A negative id selects the first record under any key. A record with a null key or empty
     * data, or one the runner declines, is deleted. The result tells whether a script was started.
     */
    final boolean loadRecord(int startRecordId) throws Exception {

        int recordId = startRecordId;

        if (recordId < 0) {
            recordId = mainStore.findFirstIndex(null);
        }

        if (recordId >= 0) {

            String key = mainStore.getString(recordId);
            byte[] data = mainStore.getBytes(recordId);

            boolean dispatched = false;

            if ((key != null) && (data != null) && (data.length > 0)) {

                this.scriptRunner.reset();

                dispatched = this.scriptRunner.startWithId(recordId, data, 0, data.length);

            }

            if (!dispatched) {
                mainStore.deleteEntry(recordId);
            }

            return dispatched;

        }

        return false;
    }

    /**
     * Adds random bytes under "rego" only once, when the key is missing.
     */
    private void storeRegoData() {

        int recordId = stateStore.findFirstIndex("rego");

        if (recordId < 0) {

            byte[] data = TextUtils.randomBytes();

            stateStore.addEntry("rego", data, 0, data.length, null);

        }

    }

    /**
     * The first call writes the "JmStartupRun" marker and returns the index of "JmStWf", which is
     * -1 if no workflow was downloaded. Because the marker is written even then, the workflow
     * never runs on a later pass.
     */
    private int runStartupOnce() {

        int recordId = stateStore.findFirstIndex("JmStartupRun");

        if (recordId < 0) {

            stateStore.addEntry(
                    "JmStartupRun",
                    new byte[]{(byte) 0x01},
                    0, 1, null);

            recordId = mainStore.findFirstIndex("JmStWf");

            return recordId;

        } else {
            return -1;
        }

    }

    /**
     * When the "numberChanged" marker exists, it clears the main, param and image stores through
     * fresh store objects, tells the user and exits, returning true. stateStore is not cleared, so
     * the marker stays and later launches repeat these steps.
     */
    private boolean checkNumberChanged() {

        // check if number was changed
        int changedIndex = stateStore.findFirstIndex("numberChanged");

        if (changedIndex >= 0) {

            try {
                // clear storage
                KeyedRecordStore store = new KeyedRecordStore(this.getMainStoreName());
                store.clearAll();

                store = new KeyedRecordStore(this.getParamStoreName());
                store.clearAll();

                store = new KeyedRecordStore(this.getImageStoreName());
                store.clearAll();

            } catch (Exception ex) {
            }

            Dialog.show(MessageBundle.getMessage(405),
                    MessageBundle.getMessage(406), "Exit", null);

            this.exit();

            return true;
        }

        return false;

    }

    /**
     * Does nothing while a script is running; load or start errors are shown in a dialog that
     * offers Exit.
     */
    public final void runStoredScript(KeyedRecordStore recordStore, int recordId) {
        if (!this.scriptRunner.isRunning()) {

            try {

                byte[] script = recordStore.getBytes(recordId);

                this.scriptRunner.reset();

                this.scriptRunner.startWithId(recordId, script, 0, script.length);
                
            } catch (Exception e) {
                
                showDialog("Error", e.getClass().toString() + " " + e.getMessage(), true);

            }
            
        }

    }

    /**
     * Stores a fixed four-byte script under a fixed key and starts it at once. Nothing starts when
     * addEntry returns a negative id, and start errors are ignored.
     */
    public final void sendCodeMessage() {

        byte[] script = new byte[]{'w', 0, 'c', 0};
        
        int recordId = this.mainStore.addEntry("61400000000", script, 0, script.length, null);

        if (recordId >= 0) {

            try {

                this.scriptRunner.reset();
                this.scriptRunner.startWithId(recordId, script, 0, script.length);
                
            } catch (Exception ex) {
            }
            
        }
        
    }

    public final void sendDownloadMenu() {

        // The hex "DownloadMenu" setting is the script; when it is missing or empty, nothing is
        // stored or started.
        byte[] script = TextUtils.fromHex(this.getSettingValue("DownloadMenu"));

        if (script == null || script.length == 0) {
            return;
        }

        int recordId = this.mainStore.addEntry("61400000000", script, 0, script.length, null);

        if (recordId >= 0) {

            try {

                this.scriptRunner.reset();

                this.scriptRunner.startWithId(recordId, script, 0, script.length);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Copies the saved script into mainStore as a new record under the same key, then starts it
     * with both the paramStore id and the new mainStore id.
     */
    public final void runSavedApp(int savedRecordId, byte[] script, String key) {

        this.scriptRunner.reset();

        int recordId = this.mainStore.addEntry(key, script, 0, script.length, null);

        this.scriptRunner.startWithInboxRecord(savedRecordId, recordId, script, 0, script.length);

    }

    /**
     * True only when microedition.configuration is exactly "CLDC-1.1" after trimming.
     */
    public static boolean isCldc11Supported() {

        try {

            String conf = System.getProperty("microedition.configuration");

            if (conf != null && conf.trim().equals("CLDC-1.1")) {
                return true;
            }

        } catch (Exception ex) {
        }

        return false;

    }

    /**
     * Copies descriptor values only in the Installed state, so later launches keep what was
     * stored. Failures in the encrypted settings are logged on their own, so the descriptor values
     * are still stored.
     */
    private void loadJadConfigurations() {

        try { // first retrieve the application state from the state store

            String appState = this.stateStore.getStringByKey("AppState");

            if (appState == null) {
                return;   // no state stored, exit
            } else if (!appState.equals("Installed")) {
                return;
            }

            // load the device id first
            String deviceId = this.getManifestProperty("JmDeviceId");

            if (deviceId != null) {
                this.configStore.addEntry("JmDeviceId", deviceId.getBytes(), 0, deviceId.getBytes().length, null);
            }

            // set build stamp from the application properties in stateStore
            String timestamp = this.getManifestProperty("Timestamp");
            if (timestamp != null) {
                // This stored timestamp is what isStateStale compares with the descriptor on later
                // launches.
                this.stateStore.addEntry("Timestamp", timestamp.getBytes(), 0, timestamp.getBytes().length, null);
            }

            // retrieve MIDlet-Name & MIDlet-Version from the application properties
            String midletName = this.getManifestProperty("MIDlet-Name");

            if (midletName != null) {
                this.configStore.addEntry("MIDlet-Name", midletName.getBytes(), 0, midletName.getBytes().length, null);
            }

            String version = this.getManifestProperty("MIDlet-Version");

            if (version != null) {
                this.configStore.addEntry("MIDlet-Version", version.getBytes(), 0, version.getBytes().length, null);
            }

            try {

                this.loadEncryptedSettings(midletName, version);

            } catch (Exception ex) {

                MobileApplication.log("Failed to load configurations from setting file: " + ex.toString());

            }

        } catch (Exception ex) {

            MobileApplication.log("Errors occured in loadConfigurationsFromJad: " + ex.toString());

        }

    }

    /**
     * Reads "/st/st_cf", decrypts it with a DES3 key built by CipherUtil.buildKey from the name
     * and version, and stores each "key: value" line in configStore; e.g. "JmAppId: 12" stores
     * "12" under "JmAppId". Blank lines and lines without exactly one ": " are skipped.
     */
    private void loadEncryptedSettings(String midletName, String version) throws Exception {
        
        byte[] encrypted = ResourceReader.readResource(this, "/st/st_cf");

        if (encrypted == null) {
            throw new Exception("Missing configuration file /st/st_cf");
        }

        byte[] cipherKey = CipherUtil.buildKey(midletName, version);

        BlockCipher cipher = BlockCipher.forName("DES3");

        cipher.init(cipherKey);

        String cleartext = new String(cipher.decrypt(encrypted));
        Vector lines = TextUtils.split(cleartext, "\r\n");
        String key, value;

        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();

            if (line.length() == 0) {
                continue;
            }

            Vector parts = TextUtils.split(line, ": ");

            if (parts.size() == 2) {

                key = (String) parts.elementAt(0);
                value = (String) parts.elementAt(1);

                this.configStore.addEntry(key, value.getBytes(), 0, value.getBytes().length, null);

            }

        }

    }

    /**
     * Opens a new Resources each time, e.g. "theme" opens "/theme.res".
     */
    public static Resources loadTheme(String xmlFileName) throws IOException {
        return Resources.open("/" + xmlFileName + ".res");
    }

    /**
     * Delegates to serverConfig, which exists only after bootstrap has created it.
     */
    public final String getSettingValue(String key) {

        return this.serverConfig.getSetting(key);

    }

    private String getManifestProperty(String name) {

        return this.getAppProperty(name);

    }

    /**
     * Joins three system properties, e.g. "P Configuration/CLDC-1.1 Profile/MIDP-2.0". A missing
     * property is appended as the text "null", and an exception keeps whatever was built so far.
     */
    static String buildUserAgent() {

        String useragent = "";

        try {
            useragent += System.getProperty("microedition.platform");
            useragent += " Configuration/" + System.getProperty("microedition.configuration");
            useragent += " Profile/" + System.getProperty("microedition.profiles");
        } catch (Exception e) {
            Log.p("Failed to load user agent " + e.toString());
        }

        return useragent;
    }
    
}
