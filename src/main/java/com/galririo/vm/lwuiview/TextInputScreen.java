/*
 * Collects one line of text for a variable: open applies a mode from inputType, the length limits
 * and any stored String, and handleCommand checks the entry before storing it under buildPath()
 * plus the name. The checks run in a fixed order: minimum length, maximum length, then content by
 * the mode e() reports. The first failure shows a dialog and returns false with nothing stored.
 */
package com.galririo.vm.lwuiview;

import com.galririo.common.MessageBundle;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.aa;
import com.sun.lwuit.al;
import com.sun.lwuit.x;

import javax.microedition.lcdui.TextField;

public final class TextInputScreen extends BaseScreen {

    private aa textField;
    private String storageKey;
    /**
     * -1 means no limit; each limit is only checked when above 0.
     */
    int minLength = -1;
    int maxLength = -1;

    public TextInputScreen(ScriptRunner context) {
        super(context);
        // The field is created once and reused by every open.
        buildUi();
    }

    private void clearInput() {
        contentPanel.g(false);
        c(headerLabel);
        textField.b("");
    }

    private void buildUi() {
        textField = new aa();
        textField.o(10);
        contentPanel.a("Center", textField);
        textField.c(true);
    }

    /**
     * minimumLength becomes the minimum length and maximumLength the maximum. Input types other
     * than 1 to 5 and 9 fall through to the default case.
     */
    public final void open(String title, String varName, int inputType, int minimumLength, int maximumLength) {
        clearInput();
        updateMenuCommand();
        reloadTempCommands();
        storageKey = varName;
        setHeaderText(title);
        minLength = minimumLength;
        maxLength = maximumLength;
        try {
            // inputType 1 to 5 pass the same number to b(); 9 and all other values use fixed
            // numbers.
            switch (inputType) {
                case 1:
                    textField.b(1);
                    textField.a("abc");
                    break;
                case 2:
                    textField.b(2);
                    textField.a("123");
                    break;
                case 3:
                    textField.b(3);
                    textField.a("123");
                    break;
                case 4:
                    textField.b(4);
                    textField.a("abc");
                    break;
                case 5:
                    textField.b(5);
                    textField.a("123");
                    break;
                case 9:
                    textField.b(65538);
                    textField.a("abc");
                    break;
                default:
                    textField.b(0);
                    textField.a("Abc");
            }
        } catch (Exception e) {
        }
        Object value = appContext.lookupSuffixed(appContext.buildPath(), storageKey);
        // Only a String is shown. Any other stored type leaves the field as clearInput()
        // emptied it.
        if (value != null && (value instanceof String)) {
            try {
                textField.b((String) value);
                textField.o(textField.m());
            } catch (Exception e) {
                textField.b("");
                textField.o(1);
            }
        }
        refreshFooter();
        ae();
        h(textField);
    }

    /** Executes the command selected by the user. */
    public final boolean handleCommand(al command) {
        if (command.a() == 1) {
            String text = textField.f();
            if (minLength > 0) {
                // Empty text gets message 701 before the length check; e.g. minimum 3 and text
                // "ab" gets message 702 followed by " 3 characters.".
                if (text == null || text.length() == 0) {
                    x.a(
                            MessageBundle.getMessage(700),
                            MessageBundle.getMessage(701),
                            "Ok", null);
                    return false;
                }
                if (text.length() < minLength) {
                    x.a(
                            MessageBundle.getMessage(700),
                            MessageBundle.getMessage(702) + " " + minLength + " characters.",
                            "Ok",
                            null);
                    return false;
                }
            }
            // The maximum is only checked when positive and not below minLength, e.g. minimum 5
            // with maximum 3 skips it, while minimum 0 with maximum 10 rejects 11 characters.
            if (maxLength > 0 && maxLength >= minLength) {
                if (text.length() > maxLength) {
                    x.a(
                            MessageBundle.getMessage(700),
                            MessageBundle.getMessage(703) + " " + maxLength + " characters.",
                            "Ok",
                            null);
                    return false;
                }
            }
            boolean valid = true;

            // Modes that match none of the four constants below get no content check.
            int inputMode = textField.e();

            if (inputMode == TextField.NUMERIC) {
                // digits only
                for (int i = 0; i < text.length(); i++) {
                    if (!Character.isDigit(text.charAt(i))) {
                        x.a(
                                MessageBundle.getMessage(700),
                                MessageBundle.getMessage(705),
                                "Ok",
                                null);
                        return false;
                    }
                }
            } else if (inputMode == TextField.DECIMAL) {
                try {
                    // Accepts signed and fractional numbers such as "-1.5"; empty text throws and
                    // is rejected.
                    Double.parseDouble(text);
                } catch (NumberFormatException nfe) {
                    x.a(
                            MessageBundle.getMessage(700),
                            MessageBundle.getMessage(706),
                            "Ok",
                            null);
                    return false;
                }
            } else if (inputMode == TextField.PHONENUMBER) {
                // digits, with an optional leading '+'
                int count = text.length();
                for (int i = 0; i < count; i++) {
                    char ch = text.charAt(i);
                    // The first character may be '+' or a digit and every later one a digit, e.g.
                    // "+441234" passes and "12+3" fails at index 2.
                    if (i == 0 && ch != '+' && !Character.isDigit(ch)) {
                        valid = false;
                        break;
                    }
                    if (i > 0 && !Character.isDigit(ch)) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) {
                    x.a(
                            MessageBundle.getMessage(700),
                            MessageBundle.getMessage(707),
                            "Ok",
                            null);
                    return false;
                }
            } else if (inputMode == TextField.EMAILADDR) {
                // quick and dirty email check
                int atIndex = text.indexOf('@');
                // The first '@' must be neither the first nor the last character, e.g. "a@b"
                // passes while "@b" and "a@" fail.
                if (atIndex <= 0 || atIndex >= text.length() - 1) {
                    x.a(
                            MessageBundle.getMessage(700),
                            MessageBundle.getMessage(708),
                            "Ok",
                            null);
                    return false;
                }
            }
            // Stored as a String, the only type open shows again.
            appContext.putValue(appContext.buildPath() + storageKey, text);
        }
        // Runs for every command except the one v() returns, including after a successful store.
        if (command != v()) {
            com.sun.lwuit.i.a().a(false);
        }
        return true;
    }
}
