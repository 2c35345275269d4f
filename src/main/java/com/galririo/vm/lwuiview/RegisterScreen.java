package com.galririo.vm.lwuiview;

import com.MobileApplication;
import com.galririo.common.MessageBundle;
import com.galririo.common.TextUtils;
import com.sun.lwuit.aa;
import com.sun.lwuit.al;
import com.sun.lwuit.x;

/**
 * Registration and activation form. Commands are matched by label text, so labels must equal the
 * message-bundle strings exactly.
 */
public final class RegisterScreen extends BaseActivationForm {

    private aa inputField;
    private String pinCode = null;
    private String phoneNumber = null;

    public RegisterScreen(
            MobileApplication moApp,
            String codeMessage,
            String telephoneNumber) {
        super(moApp, codeMessage, telephoneNumber);
        // Creates inputField. This must run before showInput or clearInput, which both use it.
        this.getContentHeight();
    }

    private void clearInput() {
        this.menuPanel.g(false);
        this.c(this.messageLabel);
        this.inputField.b("");
    }

    private void getContentHeight() {
        this.inputField = new aa();
        inputField.o(10);
        this.menuPanel.a("Center", inputField);
        inputField.c(true);
    }

    public final void showInput(String message, int key1) {
        this.clearInput();
        this.setHeaderText(message);
        // A failure while setting the field's mode is ignored, and the previous settings are kept.
        try {
            switch (key1) {
                case 3: {
                    this.inputField.b(3);
                    this.inputField.a("123");
                    break;
                }
                default: {
                    this.inputField.b(0);
                    this.inputField.a("abc");
                    break;
                }
            }
        } catch (Exception e) {
        }

        this.ae();
        this.h(this.inputField);

    }

    public final boolean handleCommand(al cmd) {
        try {
            String str1 = MessageBundle.getMessage(10008);
            String str2 = MessageBundle.getMessage(10006);
            String str3 = MessageBundle.getMessage(10007);
            String str4 = MessageBundle.getMessage(10005);

            if (cmd.b().equals(str1)) {
                this.pinCode = this.inputField.f().trim();
                // The PIN must be exactly 4 characters after trimming. Digits are not checked.
                if (this.pinCode.length() != 4) {
                    x.a(
                            MessageBundle.getMessage(700),
                            MessageBundle.getMessage(905),
                            "OK", null);
                    return false;
                }
                com.sun.lwuit.i.a().a(false);
                this.app.showWaitScreen(
                        MessageBundle.getMessage(913));
                // Activation runs on its own thread, so this returns as soon as the wait screen is
                // shown.
                Thread thread =
                        new Thread(new Runnable() {

                    private final RegisterScreen outer;

                    {
                        outer = RegisterScreen.this;
                    }

                    public final void run() {
                        outer.app.completeActivation(outer.pinCode);
                    }
                });

                thread.start();
                return true;
            } else if (cmd.b().equals(str2)) {
                this.phoneNumber =
                        this.addCountryPrefix(this.inputField.f());
                int mode =
                        this.inputField.e();
                // The number is checked only in mode 3. It must be non-empty, may start with '+'
                // or a digit, and every later character must be a digit. "+4412" passes and "12-3"
                // fails.
                if (mode == 3) {
                    char[] checkStr =
                            this.phoneNumber.toCharArray();
                    boolean isValid = true;

                    if (this.phoneNumber.equals("") == false) {
                        for (int i = 0; i < checkStr.length; i++) {
                            if (i == 0 && checkStr[i] != '+' && Character.isDigit(checkStr[i]) == false) {
                                isValid = false;
                                break;
                            } else if (i > 0 && Character.isDigit(checkStr[i]) == false) {
                                isValid = false;
                                break;
                            }
                        }
                    } else {
                        isValid = false;
                    }
                    if (isValid == false) {
                        x.a(
                                MessageBundle.getMessage(700),
                                MessageBundle.getMessage(707),
                                "Ok", null);
                        return false;
                    }
                }
                this.app.showWaitScreen(
                        MessageBundle.getMessage(912));
                // On failure the thread shows an error and reopens the register screen. On success
                // it shows a message.
                Thread threadC =
                        new Thread(new Runnable() {

                    private final RegisterScreen outer;

                    {
                        outer = RegisterScreen.this;
                    }

                    public final void run() {
                        boolean ok = outer.app.registerClient(outer.phoneNumber);
                        if (ok) {
                            outer.app.showMessage(
                                    MessageBundle.getMessage(903),
                                    MessageBundle.getMessage(904),
                                    null,
                                    MessageBundle.getMessage(10003));
                        } else {
                            x.a(
                                    MessageBundle.getMessage(805),
                                    MessageBundle.getMessage(906),
                                    "OK", null);
                            outer.app.showRegisterScreen();
                        }
                    }
                });
                threadC.start();
                return true;
            } else if (cmd.b().equals(str3)) {
                this.app.showRegisterScreen();
                return true;
            } else if (cmd.b().equals(str4)) {
                // This branch falls through to the final return true.
                this.app.showPinScreen();
            }
            return true;
        } catch (Exception ex) {
            // Any exception while handling a command is logged and reported as unhandled.
            com.sun.lwuit.util.e.a(
                    "Exception in running commands in registerscreen:" + ex.getMessage());
            return false;
        }
    }

    private String addCountryPrefix(String phoneNumberStr) {
        String formattedNumber =
                TextUtils.removeLeadingPlus(phoneNumberStr.trim());
        try {
            String defaultPrefix =
                    this.app.getConfigStore().getStringByKey("JmDefaultCountryPrefix");
            // The prefixed form is built from the untrimmed input, so a leading space stops
            // prefixing. Example: prefix "44" and "0123" give "44123".
            if ((defaultPrefix != null) && (phoneNumberStr.charAt(0) == '0')) {
                formattedNumber = defaultPrefix + phoneNumberStr.substring(1);
            }
            return formattedNumber;
        } catch (Exception ex) {
            com.sun.lwuit.util.e.a(
                    "Exception in addCountryPrefix:" + ex.getMessage());
            return phoneNumberStr;
        }
    }
}
