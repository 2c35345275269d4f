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
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MobileApplication extends MIDlet {

    private KeyedRecordStore mainStore;
    private KeyedRecordStore paramStore;
    private KeyedRecordStore stateStore;
    private KeyedRecordStore configStore;
    private KeyedRecordStore binaryStore;
    private KeyedRecordStore imageStore;
    private boolean initialized = false;
    private volatile boolean activationDone = false;
    private MessageScreen messageScreen;
    private MessageScreen pinScreen;
    private RegisterScreen registerScreen;
    private RegisterScreen activateScreen;
    private MessageConnection smsConnection;
    private SmsReceiver viewManager;
    private ScriptRunner dispatcher;
    private Runnable pollTask;
    private Thread worker;
    private TextUtils utils;
    private InboxForm shutdownHandler;
    private Form waitScreen;
    private ServerConfig settingsStore;
    private Hashtable themeProperties;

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

    public final String getMainStoreName() {

        String name;

        if ("GalriRio".equals(name = getAppName())) {
            return "galriRio";
        }

        return name;

    }

    public final String getParamStoreName() {

        String name;

        if ("GalriRio".equals(name = getAppName())) {
            return "galriRioP";
        }

        return name + "P";

    }

    public final String getStateStoreName() {

        String name;

        if ("GalriRio".equals(name = getAppName())) {
            return "galriRioS";
        }

        return name + "S";

    }

    public final String getConfigStoreName() {

        String name;

        if ("GalriRio".equals(name = getAppName())) {
            return "galriRioC";
        }

        return name + "C";

    }

    public final String getBinaryStoreName() {

        String name;

        if ("GalriRio".equals(name = getAppName())) {
            return "galriRioE";
        }

        return name + "E";

    }

    public final String getImageStoreName() {

        String name;

        if ("GalriRio".equals(name = getAppName())) {
            return "galriRioImages";
        }

        return name + "I";

    }

    public static void log(String msg) {

        if (msg == null) {
            return;
        }

        Log.p(msg + "\n", 1);

    }

    public static ThemeProvider getThemeProvider() {

        LookAndFeel provider = UIManager.getInstance().getLookAndFeel();

        if (provider instanceof ThemeProvider) {
            return (ThemeProvider) provider;
        }

        return null;
    }

    public MobileApplication() {

        UIManager.getInstance().setLookAndFeel(new ThemeProvider());

    }

    private void initGui() {

        try {

            Resources theme = loadTheme("theme");
            themeProperties = theme.getTheme(theme.getThemeResourceNames()[0]);
            Font smallFont = Font.createSystemFont(Font.getDefaultFont().getFace(), 0, 8);

            Form ws = new Form();

            int screenWidth = ws.ap();

            if (screenWidth < 240) {
                themeProperties.put("font", smallFont);
            }

            UIManager.getInstance().setThemeProps(themeProperties);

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

    private void bootstrap() {

        this.mainStore = new KeyedRecordStore(this.getMainStoreName());
        
        this.paramStore = new KeyedRecordStore(this.getParamStoreName());

        this.stateStore = new KeyedRecordStore(this.getStateStoreName());

        this.configStore = new KeyedRecordStore(this.getConfigStoreName());

        this.binaryStore = new KeyedRecordStore(this.getBinaryStoreName());

        this.imageStore = new KeyedRecordStore(this.getImageStoreName());

        String vStr = getManifestProperty("Timestamp");

        if (vStr != null) {
            
            if (isStateStale()) {
                
                // the stored data belongs to another build: start over
                
                this.clearStores();
                this.stateStore.addEntry("AppState", "Installed".getBytes(), 0, "Installed".getBytes().length, null);
                
            }
            
        }

        int stateIndex = this.stateStore.findFirstIndex("AppState");

        if (stateIndex < 0) {
            
            this.stateStore.addEntry("AppState", "Installed".getBytes(), 0, "Installed".getBytes().length, null);

        }
        
        this.utils = new TextUtils();

        this.loadJadConfigurations();

        this.settingsStore = new ServerConfig(this);
        this.settingsStore.reload();

        this.viewManager = new SmsReceiver(this.mainStore, this);
        
        this.dispatcher = new ScriptRunner(this);

        this.pollTask = new Runnable() {
            
            public final void run() {

                try {

                    // run only when the application is activated or registered
                    String str = stateStore.getStringByKey("AppState");

                    if ((str == null || !str.equals("Activated")) && !str.equals("Registered")) {
                        return;
                    }

                    // check whether number was changed before running
                    if (checkNumberChanged()) {
                        return;
                    }

                    boolean smsConnected = false;

                    try {

                        smsConnected = openSmsConnection();

                        if (!smsConnected) {
                            smsConnection.setMessageListener(viewManager);
                        }

                    } catch (Exception e) {
                        smsConnected = false;
                    }

                    // store rego data if it is not set yet
                    storeRegoData();

                    // run 1 time only at startup
                    int recordId = runStartupOnce();
                    String loadKeyStr = stateStore.getStringByKey("JmStWf");

                    // check if there is startup workflow
                    if (recordId >= 0) {

                        try {

                            byte[] script = mainStore.getBytes(recordId);

                            dispatcher.reset();

                            if (!dispatcher.startWithId(recordId, script, 0, script.length)) {
                                processPendingMessages();
                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                            showDialog(
                                    MessageBundle.getMessage(500),
                                    MessageBundle.getMessage(504),
                                    true);
                        }

                    } else if (smsConnected) {

                        try {

                            processPendingMessages();
                            viewManager.notifyIncomingMessage(smsConnection);

                        } catch (Exception e) {
                            showDialog("Error", e.getClass().toString() + " " + e.getMessage(), true);
                        }

                    } else if (loadKeyStr != null) {

                        try {

                            recordId = paramStore.findFirstIndex(loadKeyStr);
                            byte[] multipartData = paramStore.getBytesByKey(loadKeyStr);

                            saveRecord(recordId, multipartData, loadKeyStr);

                        } catch (Exception e) {
                            processPendingMessages();
                        }

                    } else {

                        // a single stored parameter entry is resumed directly
                        int count = getParamStore().getAllStrings().size();

                        if (count == 1) {

                            Hashtable h = getParamStore().getAllStrings();
                            Enumeration ids = h.keys();

                            int tmpRecordId = 0;

                            if (ids.hasMoreElements()) {
                                tmpRecordId = ((Integer) ids.nextElement()).intValue();
                            }

                            String loadKey = getParamStore().getString(tmpRecordId);
                            byte[] multipartData = getParamStore().getBytes(tmpRecordId);

                            saveRecord(tmpRecordId, multipartData, loadKey);

                        } else {
                            processPendingMessages();
                        }

                    }

                } catch (Exception e) {
                    showError(MessageBundle.getMessage(500), MessageBundle.getMessage(502), e);
                }
            }
        };

        this.shutdownHandler = new InboxForm(this);

        String stLoaded = getManifestProperty("JmDeviceId");
        String appState = this.stateStore.getStringByKey("AppState");

        if (stLoaded == null && checkActivationRequired()) {
            
            // show next screen, but first check application state
            if (appState != null && appState.equals("Installed")) {

                // first check whether user has entered the pin code. AppSubState will be empty or
                // set to GotPIN

                appState = this.stateStore.getStringByKey("AppSubState");

                if (appState == null) {
                    // run initial screen: register screen - enter pin
                    showPinScreen();
                } else if (appState != null && appState.equals("GotPIN")) {
                    // run checkActivation screen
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
            MobileApplication.this.runInstallFlow();
        }
        
        this.startConfigSync();

        this.initialized = true;

    }
    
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

    private boolean isStateStale() {

        String appVal = stateStore.getStringByKey("AppState");

        if (appVal != null && (appVal.equals("Activated") || appVal.equals("Registered"))) {

            String buildVal = stateStore.getStringByKey("Timestamp");
            String manifestVal = getManifestProperty("Timestamp");

            if (buildVal == null || !buildVal.equals(manifestVal)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Registers a random SMS push port between 1000 and 1099; returns -1 if all attempts fail.
     */
    private int findFreePushPort() {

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

                break;

            } catch (Exception e) {

                sBuf.append("Fail to open port " + port + ". Error: " + e + "\n");
                port = -1;

            }

        }

        MobileApplication.log(sBuf.toString());
        
        return port;

    }

    private void runInstallFlow() {
        // check the stateStore to see the installation is completed.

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

            configStore.addEntry("JmSMSPort", portString.getBytes(), 0, portString.getBytes().length, null);

            // download the binary resources from server
            Hashtable httpParams = new Hashtable();
            String stLoaded = getSettingValue("JmDeviceId");

            if (stLoaded != null) {
                httpParams.put("JmDeviceId", stLoaded);
            }
            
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

            String loadConfsUrl = getSettingValue("JmLoadConfsUrl");

            if (loadConfsUrl != null) {

                String versionStr = getSettingValue("MIDlet-Version");
                HttpCipher cipher = new HttpCipher(this.settingsStore, stLoaded, versionStr);

                this.dispatcher.setResponseHandler(cipher);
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

                        int version = stateStore.findFirstIndex("AppState");

                        if (this.configStore.findFirstIndex("JmClientId") >= 0) {
                            this.stateStore.setBytes(version, "Registered".getBytes());
                        } else {
                            this.stateStore.setBytes(version, "Activated".getBytes());
                        }

                        this.settingsStore.reload();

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
            String deviceidStr = settingsStore.getUrl("JmDeviceId");
            String regoNumber = settingsStore.getUrl("JmRegistrationNumber");
            String toAddress = "sms://" + regoNumber;
            String rawMessage = "jm_register " + deviceidStr;

            MessageConnection con = null;

            try {
                // open an sms connection and send the message
                con = (MessageConnection) Connector.open(toAddress);
                TextMessage txtMsg = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
                txtMsg.setAddress(toAddress);
                txtMsg.setPayloadText(rawMessage);
                con.send(txtMsg);

                // update the state store
                int version = stateStore.findFirstIndex("AppState");
                this.stateStore.setBytes(version, "Registered".getBytes());
            } catch (IOException ioe) {
                Dialog.show("Error", "Sorry, the application cannot be registered successfully. This application might not work properly on your phone.", "Ok", null);
            } finally {
                try { if (con != null) con.close(); } catch (IOException ioe) {}
            }
        }

    }

    public final Object getRequiredConfig(String key) throws Exception {

        String value;

        if ((value = getSettingValue(key)) == null) {
            
            String message = "Can't find " + key + " in configuration";

            throw new Exception(message);
            
        }

        return value;
    }

    // 1st line - number of binary data n
    // next n - binary data
    // next line - number of configuration values m
    // next m - configuration values
    // last line - startup workflow
    private void applyServerConfig(String response) throws Exception {

        Vector tmpVec = TextUtils.split(response, "\n");
        int binaryCount = Integer.parseInt(getConfigValue((String) tmpVec.elementAt(0)));
        String tmpStr;
        byte[] tmpBinary;

        for (int i = 0; i < binaryCount; i++) {
            
            tmpStr = (String) tmpVec.elementAt(1 + i);
            String key = getConfigKey(tmpStr);
            
            tmpStr = getConfigValue(tmpStr);
            tmpBinary = BinaryCodec.decode(tmpStr);

            this.binaryStore.addEntry(key, tmpBinary, 0, tmpBinary.length, null);
        }
        
        int configCount = Integer.parseInt(getConfigValue((String) tmpVec.elementAt(binaryCount + 1)));
        
        for (int i = 0; i < configCount; i++) {

            tmpStr = (String) tmpVec.elementAt(binaryCount + 2 + i);
            String key = getConfigKey(tmpStr);
            String value = getConfigValue(tmpStr);
            
            this.configStore.addEntry(key, value.getBytes(), 0, value.getBytes().length, null);
            
        }

        tmpStr = (String) tmpVec.elementAt(binaryCount + 1 + configCount + 1);
        getConfigKey(tmpStr);

        tmpStr = getConfigValue(tmpStr);
        tmpBinary = BinaryCodec.decode(tmpStr);

        this.mainStore.addEntry("JmStWf", tmpBinary, 0, tmpBinary.length, null);

    }

    private String getConfigKey(String value) throws Exception {

        Vector subVec = TextUtils.split(value, ": ");
        
        if (subVec.size() == 2) {
            return ((String) subVec.elementAt(0)).trim();
        } else {
            return null;
        }
    }

    private String getConfigValue(String value) throws Exception {

        Vector subVec = TextUtils.split(value, ": ");

        if (subVec.size() == 2) {
            return ((String) subVec.elementAt(1)).trim();
        } else {
            return null;
        }
    }
    
    private void startConfigSync() {

        try {

            String deviceId = getSettingValue("JmDeviceId");
            String versionStr = getSettingValue("MIDlet-Version");
            HttpCipher cipher = new HttpCipher(this.settingsStore, deviceId, versionStr);
            
            this.dispatcher.setResponseHandler(cipher);
            
        } catch (Exception ex) {
            
            this.showError(
                    MessageBundle.getMessage(507), 
                    MessageBundle.getMessage(508), null);
     
        }
        
    }

    public final String getAppName() {

        String appName, jadName;

        if ((jadName = this.getManifestProperty("MIDlet-Name")) == null || jadName.trim().length() == 0) {
            appName = "GalriRio";
        } else {
            appName = jadName.trim();
        }

        return appName;
    }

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

    private void releaseResources() {
    
        try {
        
            if (dispatcher != null) {
                dispatcher.release();
            }
            
            closeMessageConnection();
        
        } catch (Exception ex) {
    
        }
        
    }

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

    public final void showWaitScreen(String message) {

        try {

            if (this.waitScreen == null) {

                StaticAnimation waitingIcon = loadTheme("theme").getAnimation("waiting");
                this.waitScreen = new Form(message);
                this.waitScreen.f(false);

                ae l = new ae(waitingIcon);

                l.aS().a((com.sun.lwuit.plaf.c) null);
                l.aS().e(0);
                l.j(false);
                l.f(4);
                l.o(4);

                this.waitScreen.a(new BorderLayout());
                this.waitScreen.a("Center", l);

            }

            this.waitScreen.b(message);
            this.waitScreen.e();

        } catch (Exception ex) {

        }

    }

    public final void showDefaultWaitScreen() {

        try {

            if (this.waitScreen == null) {

                StaticAnimation waitingIcon = loadTheme("theme").getAnimation("waiting");
                this.waitScreen = new Form(MessageBundle.getMessage(10000));
                this.waitScreen.f(false);

                ae l = new ae(waitingIcon);

                l.aS().a((com.sun.lwuit.plaf.c) null);
                l.aS().e(0);
                l.j(false);
                l.f(4);
                l.o(4);

                this.waitScreen.a(new BorderLayout());
                this.waitScreen.a("Center", l);

            }

            this.waitScreen.e();

        } catch (Exception ex) {

        }

    }

    public final void showDialog(String title, String message, boolean allowExit) {

        boolean result;

        if (!(result = Dialog.show(title, message, "Ok", allowExit ? "Exit" : null))) {
            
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

        this.shutdownHandler.refresh();
        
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
        String[] connString = PushRegistry.listConnections(true);

        if ((connString != null) && (connString.length > 0)) {

            for (int i = 0; i < connString.length; i++) {

                sBuf.append(connString[i]);
                sBuf.append("\n");

                if (connString[i].startsWith("sms://")) {
                    sBoundPort = connString[i];
                    break;
                }

            }

        }

        boolean connected = sBoundPort != null;

        openMessageConnection(sBoundPort);

        return connected;

    }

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

    public final void showPinScreen() {

        try {

            Display.getInstance().a(false);

            if (this.pinScreen == null) {

                this.pinScreen = new MessageScreen(this,
                        MessageBundle.getMessage(10003),
                        MessageBundle.getMessage(10002));

            }

            this.pinScreen.setContent(
                    MessageBundle.getMessage(909),
                    MessageBundle.getMessage(910));
            this.pinScreen.e();

        } catch (Exception ex) {

            MobileApplication.log("showMessageScreen exception:" + ex.getMessage());

        }

    }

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
                    3);
            this.registerScreen.e();

        } catch (Exception ex) {

            MobileApplication.log("showRegisterScreen exception:" + ex.getMessage());

        }

    }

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
                    0);
            this.activateScreen.e();

        } catch (Exception ex) {

            MobileApplication.log("showActivateScreen exception:" + ex.getMessage());

        }

    }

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

        int versionVal = stateStore.findFirstIndex("AppSubState");

        if (versionVal < 0) {
            stateStore.addEntry("AppSubState", "GotPIN".getBytes(), 0, "GotPIN".getBytes().length, null);
        } else {
            stateStore.setBytes(versionVal, "GotPIN".getBytes());
        }

        return true;
    }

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
                HttpCipher cipher = new HttpCipher(this.settingsStore, deviceId, versionStr);

                this.dispatcher.setResponseHandler(cipher);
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

                        int version = stateStore.findFirstIndex("AppState");

                        if (this.configStore.findFirstIndex("JmClientId") >= 0) {
                            this.stateStore.setBytes(version, "Registered".getBytes());
                        } else {
                            this.stateStore.setBytes(version, "Activated".getBytes());
                        }
                        
                        this.settingsStore.reload();

                    } catch (Exception ex) {
                        
                        Dialog.show("Error", "An error occurred while storing loaded application configuration data", "Exit", null);
                    
                        this.exit();
                        
                        return;
                    
                    }

                } else {
                    
                    String message = MessageBundle.getMessage(907);
                    
                    Dialog.show(MessageBundle.getMessage(805), message, "OK", null);

                    this.showActivateScreen();

                    return;
            
                }

            }

        }

        this.activationDone = true;
    }

    protected void startApp() {

        Thread astThread;
        
        if (!this.initialized) {

            log("Version: " + this.getAppProperty("MIDlet-Version"));
            log("Total Mem: " + Runtime.getRuntime().totalMemory());
            log("Free Mem: " + Runtime.getRuntime().freeMemory());

            Display.init(this);
            Display.getInstance().a(false);

            this.initGui();
            this.showDefaultWaitScreen();

            astThread = new Thread(new Runnable() {

                public final void run() {
                    MobileApplication.this.bootstrap();
                    MobileApplication.this.pollTask.run();
                }
                
            });

        } else {

            this.showDefaultWaitScreen();
            
            astThread = new Thread(this.pollTask);
            
        }

        this.worker = astThread;
        this.worker.start();
        
    }
    
    public final void processPendingMessages() {

        try {

            boolean executed = false;

            if (this.dispatcher.lastId >= 0) {
                executed = loadRecord(this.dispatcher.lastId);
            }

            if (!executed) {
                executed = loadRecord(-1);
            }

            if (!executed) {
                this.shutdownHandler.refresh();
            }
            
        } catch (Throwable e) {
        
            this.showError(
                    MessageBundle.getMessage(500),
                    MessageBundle.getMessage(501), e);
            
        }
        
    }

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

                this.dispatcher.reset();

                dispatched = this.dispatcher.startWithId(recordId, data, 0, data.length);

            }

            if (!dispatched) {
                mainStore.deleteEntry(recordId);
            }

            return dispatched;

        }

        return false;
    }

    private void storeRegoData() {

        int recordId = stateStore.findFirstIndex("rego");

        if (recordId < 0) {

            byte[] data = TextUtils.randomBytes();

            stateStore.addEntry("rego", data, 0, data.length, null);

        }

    }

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

    private boolean checkNumberChanged() {

        // check if number was changed
        int changedVal = stateStore.findFirstIndex("numberChanged");

        if (changedVal >= 0) {

            try {
                // clear storage
                KeyedRecordStore jmStore = new KeyedRecordStore(this.getMainStoreName());
                jmStore.clearAll();

                jmStore = new KeyedRecordStore(this.getParamStoreName());
                jmStore.clearAll();

                jmStore = new KeyedRecordStore(this.getImageStoreName());
                jmStore.clearAll();

            } catch (Exception ex) {
            }

            Dialog.show(MessageBundle.getMessage(405),
                    MessageBundle.getMessage(406), "Exit", null);

            this.exit();

            return true;
        }

        return false;

    }

    public final void sendStoredRecord(KeyedRecordStore sendStore, int recordId) {
        if (!this.dispatcher.isRunning()) {

            try {

                byte[] script = sendStore.getBytes(recordId);

                this.dispatcher.reset();

                this.dispatcher.startWithId(recordId, script, 0, script.length);
                
            } catch (Exception e) {
                
                showDialog("Error", e.getClass().toString() + " " + e.getMessage(), true);

            }
            
        }

    }

    public final void sendCodeMessage() {

        byte[] script = new byte[]{'w', 0, 'c', 0};
        
        int recordId = this.mainStore.addEntry("61400000000", script, 0, script.length, null);

        if (recordId >= 0) {

            try {

                this.dispatcher.reset();
                this.dispatcher.startWithId(recordId, script, 0, script.length);
                
            } catch (Exception ex) {
            }
            
        }
        
    }

    public final void sendDownloadMenu() {

        String payload = this.getSettingValue("DownloadMenu");
        byte[] script = TextUtils.fromHex(payload);

        if (script == null || script.length == 0) {
            return;
        }

        int recordId;

        if ((script != null) && (recordId = this.mainStore.addEntry("61400000000", script, 0, script.length, null)) >= 0) {

            try {

                this.dispatcher.reset();

                this.dispatcher.startWithId(recordId, script, 0, script.length);
            } catch (Exception ex) {
            }
        }

    }

    public final void saveRecord(int lastRecordId, byte[] multipartData, String loadKeyStr) {

        this.dispatcher.reset();

        int recordId = this.mainStore.addEntry(loadKeyStr, multipartData, 0, multipartData.length, null);

        this.dispatcher.start2(lastRecordId, recordId, multipartData, 0, multipartData.length);

    }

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
            String buildVal = this.getManifestProperty("Timestamp");
            if (buildVal != null) {
                this.stateStore.addEntry("Timestamp", buildVal.getBytes(), 0, buildVal.getBytes().length, null);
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

    private void loadEncryptedSettings(String midletName, String version) throws Exception {
        
        byte[] encryptedString = ResourceReader.readResource(this, "/st/st_cf");

        if (encryptedString == null) {
            throw new Exception("Missing configuration file /st/st_cf");
        }

        byte[] key = CipherUtil.buildKey(midletName, version);

        BlockCipher cipher = BlockCipher.forName("DES3");

        cipher.init(key);

        byte[] result = cipher.decrypt(encryptedString);

        String cleartext = new String(result);
        Vector tmpVec = TextUtils.split(cleartext, "\r\n");
        String key2, value2;

        for (int i = 0; i < tmpVec.size(); i++) {
            String tmpStr = ((String) tmpVec.elementAt(i)).trim();

            if (tmpStr.length() == 0) {
                continue;
            }

            Vector subVec = TextUtils.split(tmpStr, ": ");

            if (subVec.size() == 2) {

                key2 = (String) subVec.elementAt(0);
                value2 = (String) subVec.elementAt(1);

                this.configStore.addEntry(key2, value2.getBytes(), 0, value2.getBytes().length, null);

            }

        }

    }

    public static Resources loadTheme(String xmlFileName) throws IOException {
        return Resources.open("/" + xmlFileName + ".res");
    }

    public final String getSettingValue(String key) {

        return this.settingsStore.getUrl(key);

    }

    private String getManifestProperty(String name) {

        return this.getAppProperty(name);

    }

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
