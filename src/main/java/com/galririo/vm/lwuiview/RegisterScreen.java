/*
 * Collects a PIN or a phone number on an activation form and starts the matching background step.
 * showInput clears the field, sets the header, picks the input mode and focuses the field.
 * handleCommand matches each command's label against bundle messages. Activation checks for a
 * four-character PIN and runs app.completeActivation on a new thread. Registration normalizes and
 * checks the number and runs app.registerClient on a new thread. The other two labels switch
 * screens.
 */
package com.galririo.vm.lwuiview;

import com.MobileApplication;
import com.galririo.common.MessageBundle;
import com.galririo.common.TextUtils;
import com.sun.lwuit.aa;
import com.sun.lwuit.al;
import com.sun.lwuit.x;

import javax.microedition.lcdui.TextField;

public final class RegisterScreen extends BaseActivationForm {

    private aa inputField;
    /**
     * Both strings are written on the UI thread before a worker thread starts, and that thread
     * reads them in run().
     */
    private String pinCode = null;
    private String phoneNumber = null;

    public RegisterScreen(
            MobileApplication moApp,
            String primaryLabel,
            String secondaryLabel) {
        super(moApp, primaryLabel, secondaryLabel);
        this.buildInputField();
    }

    private void clearInput() {
        // Removes messageLabel so the next setHeaderText call can decide again whether to place
        // it.
        this.contentPanel.g(false);
        this.c(this.messageLabel);
        this.inputField.b("");
    }

    private void buildInputField() {
        this.inputField = new aa();
        inputField.o(10);
        this.contentPanel.a("Center", inputField);
        inputField.c(true);
    }

    public final void showInput(String message, int inputMode) {
        this.clearInput();
        this.setHeaderText(message);
        try {
            // Mode 3 equals TextField.PHONENUMBER, the value the register branch checks for. Any
            // other mode passes 0 and "abc" instead.
            switch (inputMode) {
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
            String activateLabel = MessageBundle.getMessage(10008);
            String registerLabel = MessageBundle.getMessage(10006);
            String changeNumberLabel = MessageBundle.getMessage(10007);
            String cancelLabel = MessageBundle.getMessage(10005);

            // Commands are told apart only by their label text, so a command matches only while
            // its label equals one of these bundle messages.
            if (cmd.b().equals(activateLabel)) {
                this.pinCode = this.inputField.f().trim();
                // The trimmed PIN must be exactly 4 characters: "12345" or "" returns false and no
                // thread starts. Digits are not checked here.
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
                // completeActivation runs off the UI thread after the wait screen is requested,
                // and handleCommand returns true at once.
                Thread activateThread =
                        new Thread(new Runnable() {

                    private final RegisterScreen outer;

                    {
                        outer = RegisterScreen.this;
                    }

                    public final void run() {
                        outer.app.completeActivation(outer.pinCode);
                    }
                });

                activateThread.start();
                return true;
            } else if (cmd.b().equals(registerLabel)) {
                this.phoneNumber =
                        this.addCountryPrefix(this.inputField.f());
                int mode =
                        this.inputField.e();
                // Characters are checked only when inputField.e() equals TextField.PHONENUMBER.
                // Other modes go straight to registration.
                if (mode == TextField.PHONENUMBER) {
                    char[] chars =
                            this.phoneNumber.toCharArray();
                    boolean isValid = true;

                    if (this.phoneNumber.equals("") == false) {
                        for (int i = 0; i < chars.length; i++) {
                            // The first character may be '+' or a digit, and every later one must
                            // be a digit: "+4412" passes, while "44-12" fails at the dash.
                            if (i == 0 && chars[i] != '+' && Character.isDigit(chars[i]) == false) {
                                isValid = false;
                                break;
                            } else if (i > 0 && Character.isDigit(chars[i]) == false) {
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
                Thread registerThread =
                        new Thread(new Runnable() {

                    private final RegisterScreen outer;

                    {
                        outer = RegisterScreen.this;
                    }

                    public final void run() {
                        // On failure, x.a is called with messages 805 and 906 from this worker
                        // thread, and the register screen is shown again.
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
                registerThread.start();
                return true;
            } else if (cmd.b().equals(changeNumberLabel)) {
                this.app.showRegisterScreen();
                return true;
            } else if (cmd.b().equals(cancelLabel)) {
                // Cancel, like any label that matches nothing, still returns true.
                this.app.showWelcomeScreen();
            }
            return true;
        } catch (Exception ex) {
            com.sun.lwuit.util.e.a(
                    "Exception in running commands in registerscreen:" + ex.getMessage());
            return false;
        }
    }

    private String addCountryPrefix(String rawNumber) {
        String formattedNumber =
                TextUtils.removeLeadingPlus(rawNumber.trim());
        try {
            String defaultPrefix =
                    this.app.getConfigStore().getStringByKey("JmDefaultCountryPrefix");
            // A leading 0 in the raw input is replaced by the configured JmDefaultCountryPrefix:
            // with prefix P, "0712" becomes P followed by "712". With no prefix, the
            // removeLeadingPlus result is returned.
            if ((defaultPrefix != null) && (rawNumber.charAt(0) == '0')) {
                formattedNumber = defaultPrefix + rawNumber.substring(1);
            }
            return formattedNumber;
        } catch (Exception ex) {
            com.sun.lwuit.util.e.a(
                    "Exception in addCountryPrefix:" + ex.getMessage());
            return rawNumber;
        }
    }
}
