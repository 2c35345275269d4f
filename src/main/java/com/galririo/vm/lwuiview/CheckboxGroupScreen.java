/*
 * Builds a list of ak entries from a Vector whose element 0 is a storage key, element 1 the header
 * text and each later element a "label,value" row. It then checks again the rows whose value is in
 * the Vector stored under that key. valuesByIndex holds each row's value by its position, which
 * matches the row's index in checkboxItems because every row adds exactly one entry. loadOptions
 * must run before handleCommand, which reads checkboxItems, valuesByIndex and storageKey to store
 * the checked rows.
 */
package com.galririo.vm.lwuiview;

import com.MobileApplication;
import com.galririo.common.TextUtils;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.ak;
import com.sun.lwuit.al;
import com.sun.lwuit.layouts.b;
import com.sun.lwuit.y;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class CheckboxGroupScreen extends BaseScreen {

    private String storageKey;
    /**
     * Keyed by Integer row position starting at 0, so it stays in step with checkboxItems; cleared
     * at each load.
     */
    private Hashtable valuesByIndex = new Hashtable();
    private Vector checkboxItems;
    /**
     * Both icons stay null if loading the theme throws IOException; loadOptions still passes them
     * on.
     */
    private y checkedIcon;
    private y blankIcon;

    public CheckboxGroupScreen(ScriptRunner context) {
        super(context);
        try {
            checkedIcon = MobileApplication.loadTheme("theme").c("checkboxselected");
            blankIcon = MobileApplication.loadTheme("theme").c("checkboxblank");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void clearOptions() {
        resetContentPanel();
        contentPanel.d(true);
        contentPanel.a(new b(2));
        c(headerLabel);
        // The Vector is emptied and reused rather than replaced; it is only created when null.
        if (checkboxItems != null && checkboxItems.size() > 0) {
            checkboxItems.removeAllElements();
        }
        if (checkboxItems == null) {
            checkboxItems = new Vector();
        }
    }

    private void refreshItems() {
        if (checkboxItems != null && checkboxItems.size() > 0) {
            for (int i = 0; i < checkboxItems.size(); i++) {
                com.sun.lwuit.v selectorLabel = (ak) checkboxItems.elementAt(i);
                selectorLabel.k(contentPanel.ap());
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
        if (MobileApplication.getThemeProvider() != null) {
            MobileApplication.getThemeProvider().a(checkedIcon, blankIcon);
        }
        valuesByIndex.clear();
        // Fewer than three elements leaves no row to show, so the method returns with no items
        // added.
        if (data.size() < 3) {
            b("Error: Invalid data");
            return;
        }
        storageKey = ((String) data.elementAt(0)).trim();
        setHeaderText((String) data.elementAt(1));
        String rowText = null;
        for (int i = 2; i < data.size(); i++) {
            rowText = (String) data.elementAt(i);
            // A row that does not split into at least two parts keeps its whole text as both label
            // and value; otherwise only the first two parts are used, e.g. "Red,R" gives label
            // "Red" and value "R", while "Blue" gives "Blue" for both.
            String label = rowText;
            String value = rowText;
            TextUtils txtUtils = new TextUtils();
            Vector row = txtUtils.split(rowText, ",");
            if (row != null && row.size() >= 2) {
                label = (String) row.elementAt(0);
                value = (String) row.elementAt(1);
            }
            // i - 2 maps the first row, at data index 2, to position 0, the same index its ak
            // takes in checkboxItems.
            valuesByIndex.put(new Integer(i - 2), value);
            ak checkbox = new ak(label);
            checkbox.k(contentPanel.ap());
            checkbox.e(2);
            // Every row starts unchecked; stored selections are applied only after refreshItems.
            checkbox.a(false);
            checkboxItems.addElement(checkbox);
        }
        refreshItems();
        ak selectedCheckbox = null;
        // the stored value is a Vector of the checked boxes' values
        Object storedValue = appContext.lookupSuffixed("", storageKey);
        Vector selected = null;
        // A stored value that is missing or not a Vector leaves every row unchecked.
        if (storedValue != null && (storedValue instanceof Vector)) {
            selected = (Vector) storedValue;
        }
        if (selected != null) {
            if (selected.size() != 0) {
                for (int i = 0; i < checkboxItems.size(); i++) {
                    ak checkbox = (ak) checkboxItems.elementAt(i);
                    // The match is by equals against each checkbox's value in valuesByIndex.
                    if (selected.contains(valuesByIndex.get(new Integer(i)))) {
                        checkbox.a(true);
                        // Ends as the last matching row, e.g. values R, G, B with stored [R, B]
                        // check rows 0 and 2 and pass row 2 to h().
                        selectedCheckbox = checkbox;
                    }
                }
            }
        }
        if (selectedCheckbox != null) {
            h(selectedCheckbox);
        }
    }

    public final boolean handleCommand(al command) {
        // Only command number 1 collects and stores; any other command returns true with nothing
        // stored.
        if (command.a() == 1) {
            boolean[] checked = new boolean[checkboxItems.size()];
            // check all items
            for (int i = 0; i < checked.length; i++) {
                checked[i] = ((ak) checkboxItems.elementAt(i)).a();
            }
            // checkedLabels collects the f() text of each checked box. checkedValues collects the
            // mapped entry from valuesByIndex, or "" when there is none.
            Vector checkedLabels = new Vector();
            Vector checkedValues = new Vector();
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    checkedLabels.addElement(((ak) checkboxItems.elementAt(i)).f());
                    String mappedValue = (String) valuesByIndex.get(new Integer(i));
                    checkedValues.addElement(mappedValue != null ? mappedValue : "");
                }
            }

            // Both Vectors follow display order with one entry per checked row, so index k in one
            // matches index k in the other; with nothing checked, two empty Vectors are stored.
            appContext.putValueBoth(storageKey, checkedLabels, checkedValues);
        }

        return true;
    }
}
