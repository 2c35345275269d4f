/*
 * Lets the user enter a date as day, month and year fields and a time as hour and minute fields,
 * backed by one shared Calendar. setMode builds both rows and then hides the one the mode leaves
 * out, and hasDate and hasTime record what remains. open reads a Date stored under buildPath() and
 * the variable name and writes its parts into the fields. handleCommand parses and range-checks
 * the shown fields, writes them into the same Calendar and stores the resulting Date under
 * buildPath() plus the name, or shows a dialog and returns false.
 */
package com.galririo.vm.lwuiview;

import com.galririo.common.MessageBundle;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.aa;
import com.sun.lwuit.al;
import com.sun.lwuit.b;
import com.sun.lwuit.x;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time entry in separate numeric fields. setMode() must run before open(), because
 * open() uses the fields that buildFields() creates.
 */
public final class DateTimeScreen extends BaseScreen {

    // date
    private com.sun.lwuit.r dateLabel;
    private com.sun.lwuit.r timeLabel;
    /**
     * dateRow and timeRow hold the fields and separators; dateBox and timeBox each hold a caption
     * label and its row, and are what contentPanel holds.
     */
    private b dateRow;
    private b timeRow;
    private b dateBox;
    private b timeBox;
    private aa dayField;
    private aa monthField;
    private aa yearField;
    private aa hourField;
    private aa minuteField;
    /**
     * Set true by buildFields and false by hideDate or hideTime; open and handleCommand skip the
     * fields of any part whose flag is false.
     */
    private boolean hasDate;
    private boolean hasTime;
    /**
     * When input is invalid, true keeps any stored value and shows message 901; false clears the
     * stored value and shows 902.
     */
    private boolean required;
    /**
     * Replaced in each open; handleCommand sets only the fields of shown parts, so the rest keep
     * what open left, e.g. in date-only mode with no stored value, opened at 14:05, entering
     * 3/4/2024 stores 3 April 2024 at 14:05 with the seconds of that moment.
     */
    private Calendar calendar;
    private String storageKey;

    public DateTimeScreen(ScriptRunner context) {
        super(context);
        
        contentPanel.a(new com.sun.lwuit.layouts.b(2));
        
        dateLabel = new com.sun.lwuit.r();
        dateLabel.a(false);
        dateLabel.e(4096);
        dateLabel.aS().a((com.sun.lwuit.plaf.c) null);
        dateLabel.k(false);
        dateLabel.j(false);
        
        timeLabel = new com.sun.lwuit.r();
        timeLabel.a(false);
        timeLabel.e(4096);
        timeLabel.aS().a((com.sun.lwuit.plaf.c) null);
        timeLabel.k(false);
        timeLabel.j(false);
        
        dateRow = new b();
        timeRow = new b();
        dateBox = new b();
        dateBox.a(new com.sun.lwuit.layouts.e(2, 1));
        dateBox.aS().a(5, 5, 0, 0);
        timeBox = new b();
        timeBox.a(new com.sun.lwuit.layouts.e(2, 1));
        timeBox.aS().a(5, 5, 0, 0);
        calendar = Calendar.getInstance();
    }

    /** Builds the fields for the given mode (6: date only, 8: time only, 7: both); returns false for other modes. */
    public final boolean setMode(int mode) {
        if (mode == 6 || mode == 7 || mode == 8) {
            // Each successful call builds new fields from scratch, then mode 6 drops the time part
            // and mode 8 the date part; mode 7 keeps both.
            buildFields();
            if (mode == 6) {
                hideTime();
            }
            if (mode == 8) {
                hideDate();
            }
            return true;
        }
        return false;
    }

    private void clearFields() {
        c(headerLabel);
        dayField.b("");
        monthField.b("");
        yearField.b("");
        hourField.b("");
        minuteField.b("");
    }

    public final void open(
            String title,
            String varName,
            boolean required) {
        updateMenuCommand();
        clearFields();
        reloadTempCommands();
        this.required = required;
        storageKey = varName;
        setHeaderText(title);

        // A fresh Calendar set to now, so values from an earlier entry do not carry over.
        calendar = Calendar.getInstance();
        // Read with buildPath() and the name; handleCommand writes under buildPath() + storageKey.
        Object value = appContext.lookupSuffixed(appContext.buildPath(), storageKey);
        if (value != null && (value instanceof Date)) {
            calendar.setTime((Date) value);
        }

        // A stored value that is not a Date still takes this branch, so the fields show the
        // current date and time.
        if (value != null) {
            if (hasTime) {
                // Values are not zero-padded: 09:05 shows as "9" and "5".
                hourField.b(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
                minuteField.b(String.valueOf(calendar.get(Calendar.MINUTE)));
            }
            if (hasDate) {
                dayField.b(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                // Calendar.MONTH counts from 0, so January shows as 1; handleCommand subtracts 1
                // again.
                monthField.b(String.valueOf(calendar.get(Calendar.MONTH) + 1));
                yearField.b(String.valueOf(calendar.get(Calendar.YEAR)));
            }
        } else {
            hourField.b("");
            minuteField.b("");
            dayField.b("");
            monthField.b("");
            yearField.b("");
        }
        yearField.b(2);
        yearField.a("123");
        monthField.b(2);
        monthField.a("123");
        dayField.b(2);
        dayField.a("123");
        minuteField.b(2);
        minuteField.a("123");
        hourField.b(2);
        hourField.a("123");
        refreshFooter();
        ae();
    }

    /** Executes the command selected by the user. */
    public final boolean handleCommand(al command) {
        // Only command number 1 validates and stores; other commands go straight to the check
        // further down.
        if (command.a() == 1) {
            boolean valid = true;
            int day=0,month=0,year=0,hour=0,minute=0;
            if (hasDate) {
                try {
                    // An empty or non-numeric field makes parseInt throw, which the catch turns
                    // into an invalid result.
                    day = Integer.parseInt(dayField.f());
                    month = Integer.parseInt(monthField.f());
                    year = Integer.parseInt(yearField.f());
                    // The day is bounded to 1 to 31 here, then checked against the month: the
                    // lenient Calendar would turn 31/2/2023 into 3 March 2023.
                    if (day < 1 || day > 31) {
                        valid = false;
                    } else if (month < 1 || month > 12) {
                        valid = false;
                    } else {
                        // The year must be exactly four characters after trimming, so "24" is
                        // rejected even though it parses.
                        if (yearField.f().trim().length() != 4) {
                            valid = false;
                        } else {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month-1);
                            calendar.set(Calendar.DAY_OF_MONTH, day);
                            // Calendar.get recomputes the date, so an overflowing day reads back
                            // as a different day, e.g. 31/4 becomes 1 May and reads 1, not 31.
                            valid = calendar.get(Calendar.DAY_OF_MONTH) == day;
                        }
                    }
                } catch (Exception e) {
                    valid = false;
                }
            }
            // The time part is checked even after the date part failed; valid is only ever set to
            // false, so any failure in either part rejects the whole entry.
            if (hasTime) {
                try {
                    hour = Integer.parseInt(hourField.f());
                    minute = Integer.parseInt(minuteField.f());
                    if (hour < 0 || hour > 23) {
                        valid = false;
                    } else if (minute < 0 || minute > 59) {
                        valid = false;
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are cleared only when a time is shown, so 14:30
                        // is stored as exactly 14:30:00.000.
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                    }
                } catch (Exception e) {
                    valid = false;
                }
            }
            if (!valid) {
                if (required) {
                    x.a(
                            "Required",
                            MessageBundle.getMessage(901),
                            "Ok",
                            null);
                    return false;
                } else {
                    // Clears the stored value so a previously saved Date does not remain after
                    // invalid input.
                    appContext.putValue(appContext.buildPath() + storageKey, null);
                    x.a(
                            "Invalid",
                            MessageBundle.getMessage(902),
                            "Ok",
                            null);
                    return false;
                }
            }
            Date date = calendar.getTime();
            appContext.putValue(appContext.buildPath() + storageKey, date);
        }
        if (command != v()) {
            com.sun.lwuit.i.a().a(false);
        }
        return true;
    }

    private void hideDate() {
        contentPanel.c(dateBox);
        dateBox.z();
        dateRow.z();
        hasDate = false;
    }

    private void hideTime() {
        contentPanel.c(timeBox);
        timeBox.z();
        timeRow.z();
        hasTime = false;
    }

    private void buildFields() {
        // Both hide methods run first and both flags are set true again, so after setMode only the
        // flag of the part it hides ends false.
        hideDate();
        hideTime();
        hasDate = true;
        hasTime = true;
        dateRow.a(new com.sun.lwuit.layouts.d());
        timeRow.a(new com.sun.lwuit.layouts.d());
        dateLabel.b("Date (dd/mm/yyyy):");
        dateBox.b(dateLabel);
        dayField = new aa(2);
        dayField.a("123");
        dayField.e(2);
        com.sun.lwuit.r firstSlash = new com.sun.lwuit.r("/");
        firstSlash.a(false);
        firstSlash.e(4096);
        firstSlash.aS().a((com.sun.lwuit.plaf.c) null);
        firstSlash.i(0x0000A);
        firstSlash.j(false);
        monthField = new aa(2);
        monthField.a("123");
        monthField.e(2);
        com.sun.lwuit.r secondSlash = new com.sun.lwuit.r("/");
        secondSlash.a(false);
        secondSlash.e(4096);
        secondSlash.aS().a((com.sun.lwuit.plaf.c) null);
        secondSlash.i(0x0000A);
        secondSlash.j(false);
        yearField = new aa(4);
        yearField.a("123");
        yearField.e(4);
        dateRow.b(dayField);
        dateRow.b(firstSlash);
        dateRow.b(monthField);
        dateRow.b(secondSlash);
        dateRow.b(yearField);
        dateBox.b(dateRow);
        contentPanel.b(dateBox);
        timeLabel.b("Time (HH:MM) in 24 hrs:");
        timeBox.b(timeLabel);
        hourField = new aa(2);
        hourField.a("123");
        hourField.e(2);
        com.sun.lwuit.r colon = new com.sun.lwuit.r(":");
        colon.a(false);
        colon.e(4096);
        colon.aS().a((com.sun.lwuit.plaf.c) null);
        colon.i(0x0000A);
        colon.j(false);
        minuteField = new aa(2);
        minuteField.a("123");
        minuteField.e(2);
        timeRow.b(hourField);
        timeRow.b(colon);
        timeRow.b(minuteField);
        timeRow.k(ap());
        timeBox.b(timeRow);
        contentPanel.b(timeBox);
        // o() links each field to the next in the order day, month, year, hour, minute and back to
        // day; the p() calls below link each field to the one before it in the same cycle.
        dayField.o(monthField);
        monthField.o(yearField);
        yearField.o(hourField);
        hourField.o(minuteField);
        minuteField.o(dayField);
        dayField.p(minuteField);
        monthField.p(dayField);
        yearField.p(monthField);
        hourField.p(yearField);
        minuteField.p(hourField);
        yearField.c(true);
        monthField.c(true);
        dayField.c(true);
        hourField.c(true);
        minuteField.c(true);
    }
}
