/*
 * Shows one am per distinct label from rows of "label,number", and hands the chosen label and its
 * number to appContext.callSubroutine together with instructionIndex and storageKey. loadOptions
 * reads the storage key from element 0 and the header from element 1, and preselects the choice
 * whose label equals the stored value. A choice comes either through a(event), since each am gets
 * this object as listener, or through command 1 on the focused am; both paths call animateOut
 * first.
 */
package com.galririo.vm.lwuiview;

import com.galririo.common.TextUtils;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.al;
import com.sun.lwuit.am;
import com.sun.lwuit.layouts.b;

import java.util.Hashtable;
import java.util.Vector;

public final class RadioGroupScreen extends BaseScreen implements com.sun.lwuit.events.c {

    private Hashtable valuesByLabel = new Hashtable();
    private Vector radioItems;
    /**
     * Stays 0 until setIndex is called.
     */
    private int instructionIndex;
    private String storageKey;

    public RadioGroupScreen(ScriptRunner context) {
        super(context);
    }

    private void clearOptions() {
        resetContentPanel();
        contentPanel.d(true);
        contentPanel.a(new b(2));
        c(headerLabel);
        valuesByLabel.clear();
        if (radioItems != null && radioItems.size() > 0) {
            radioItems.removeAllElements();
        } else {
            radioItems = new Vector();
        }
        contentPanel.ae();
    }

    private void refreshItems() {
        if (radioItems != null && radioItems.size() > 0) {
            for (int i = 0; i < radioItems.size(); i++) {
                com.sun.lwuit.v selectorLabel = (am) radioItems.elementAt(i);
                contentPanel.b(selectorLabel);
                selectorLabel.e(selectorLabel.b());
            }
        }
        contentPanel.ae();
        refreshFooter();
    }

    public final void loadOptions(Vector data) {
        clearOptions();
        updateMenuCommand();
        reloadTempCommands();
        if (data.size() < 3) {
            b("Invalid");
            return;
        }
        setHeaderText((String) data.elementAt(1));
        storageKey = ((String) data.elementAt(0)).trim();
        Object savedValue = null;
        // An empty key skips the lookup, so nothing is preselected.
        if (storageKey.length() > 0) {
            savedValue = appContext.lookupSuffixed("", storageKey);
        }
        int addedCount = 0;
        int checkedIndex = -1;
        String rowText = null;
        for (int i = 2; i < data.size(); i++) {
            rowText = (String) data.elementAt(i);
            TextUtils txtUtils = new TextUtils();
            Vector row = txtUtils.split(rowText, ",");
            // Rows without two parts or with a blank label add nothing.
            if (row == null || row.size() < 2) {
                continue;
            }
            String label = ((String) row.elementAt(0)).trim();
            if (label.length() == 0) {
                continue;
            }
            Integer value = null;
            try {
                // The number must parse as an int after trimming; otherwise the exception is
                // caught and the row dropped, e.g. "Yes,1" is kept and "Maybe,x" is not.
                value = new Integer(Integer.parseInt(((String) row.elementAt(1)).trim()));
                // A repeated label keeps its first number, e.g. "Yes,1" then "Yes,2" gives one
                // choice worth 1.
                if (!valuesByLabel.containsKey(label)) {
                    valuesByLabel.put(label, value);
                    if (label.equals(savedValue)) {
                        // addedCount, not i, is used because skipped rows add no item, e.g. rows
                        // "A,1", "bad", "B,2" put B at index 1. The match needs the stored value
                        // to be a String equal to the trimmed label.
                        checkedIndex = addedCount;
                    }
                    am choice = new am(label);
                    choice.k(contentPanel.ap());
                    choice.e(2);
                    choice.a(this);
                    radioItems.addElement(choice);
                    addedCount++;
                }
            } catch (Exception e) {
            }
        }
        refreshItems();
        if (checkedIndex >= 0) {
            am preselected = (am) radioItems.elementAt(checkedIndex);
            h(preselected);
            preselected.d(true);
        }
    }

    public final void a(com.sun.lwuit.events.b event) {
        if (event.a() instanceof am) {
            am choice = ((am) event.a());
            choice.d(true);
            String label = choice.f();
            // Text not found in valuesByLabel leaves the screen open and calls nothing.
            if (valuesByLabel.containsKey(label)) {
                Integer value = (Integer) valuesByLabel.get(label);
                animateOut();
                appContext.callSubroutine(instructionIndex, storageKey, label, value.intValue());
            }
        }
    }

    public final void setIndex(int index) {
        instructionIndex = index;
    }

    public final boolean handleCommand(al command) {
        // get current selection
        if (command.a() == 1) {
            com.sun.lwuit.n focused = N();
            if (focused != null && focused instanceof am) {
                am choice = ((am) focused);
                choice.d(true);
                String label = choice.f();
                if (valuesByLabel.containsKey(label)) {
                    Integer value = (Integer) valuesByLabel.get(label);
                    animateOut();
                    appContext.callSubroutine(instructionIndex, storageKey, label, value.intValue());
                }
            }
            // Returns false for command 1 whether or not a choice was made, and true for any other
            // command.
            return false;
        }
        return true;
    }
}
