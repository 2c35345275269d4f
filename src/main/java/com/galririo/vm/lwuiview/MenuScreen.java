/*
 * Builds a menu screen from a Vector. setMenuData reads a variable name, a header text and item
 * entries, creates one am per entry and records each entry's value by position in indexToValue.
 * clearMenu and rebuildItems refill contentPanel, and the item whose value matches what appContext
 * already holds for variableName gets focus. Choosing an item, by command or by listener event,
 * goes through selectItem, which hands the variable name, label and value to
 * appContext.putValueBoth.
 */
package com.galririo.vm.lwuiview;

import com.galririo.common.MessageBundle;
import com.galririo.common.TextUtils;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.al;
import com.sun.lwuit.am;
import com.sun.lwuit.layouts.b;
import com.sun.lwuit.x;

import java.util.Hashtable;
import java.util.Vector;

public final class MenuScreen extends BaseScreen
        implements com.sun.lwuit.events.c {

    private String variableName;
    /**
     * Maps the Integer position of an item in menuItems to that item's value. The keys restart at
     * 0 on each setMenuData call.
     */
    private Hashtable indexToValue = new Hashtable();
    private Vector menuItems = null;

    public MenuScreen(ScriptRunner owner) {
        super(owner);
    }

    private void clearMenu() {
        this.resetContentPanel();
        this.contentPanel.d(true);
        this.contentPanel.a(new b(2));
        this.c(headerLabel);
        // A non-empty vector is emptied and reused; otherwise a new one is created. Either way
        // menuItems is not null after this call.
        if (this.menuItems != null && this.menuItems.size() > 0) {
            menuItems.removeAllElements();
        } else {
            this.menuItems = new Vector();
        }
    }

    private void rebuildItems() {
        if (this.menuItems != null && this.menuItems.size() > 0) {
            for (int i = 0; i < menuItems.size(); i++) {
                am menuItem =
                        (am) menuItems.elementAt(i);
                this.contentPanel.b(menuItem);
                menuItem.e(menuItem.b());
            }
        }

        this.refreshFooter();
    }

    public final void setMenuData(Vector menuData) {
        String itemValue;
        am focusItem = null;
        this.clearMenu();
        this.updateMenuCommand();
        this.reloadTempCommands();
        indexToValue.clear();
        if (menuData.size() >= 3) {  // variable name, header text and at least one item

            this.variableName = ((String) menuData.elementAt(0)).trim();
            this.setHeaderText((String) menuData.elementAt(1));

            // The value already stored for variableName decides which of the new items receives
            // focus.
            Object prevValue = appContext.lookupSuffixed("", this.variableName);

            TextUtils textUtils = new TextUtils();
            Vector parts = null;

            // Now safe to iterate and add all menu items
            String itemLabel = null;
            for (int i = 2; i <
                    menuData.size(); i++) {
                itemLabel = (String) menuData.elementAt(i);
                parts = textUtils.split(itemLabel, ",");
                // Entries are split on commas: "Yes,1" gives label "Yes" and value "1", while
                // "Yes" alone uses "Yes" for both. Parts after a second comma are ignored.
                if (parts == null || parts.size() < 2) {
                    // Set both the string and value same
                    itemValue = itemLabel;
                } else {
                    itemLabel = (String) parts.elementAt(0);
                    itemValue = (String) parts.elementAt(1);
                }
                // Key i - 2 equals the item's index in menuItems because both are filled in the
                // same order. selectItem depends on this.
                indexToValue.put(
                        new Integer(i - 2), itemValue);
                am menuItem =
                        new am(itemLabel);
                menuItem.k(this.contentPanel.ap());
                menuItem.e(2);
                menuItem.d(false);
                menuItem.a(this);
                menuItems.addElement(menuItem);
                // If several items carry the stored value, the last one wins the focus.
                if (prevValue != null && itemValue != null && itemValue.equals(prevValue)) {
                    focusItem = menuItem;
                }
            }

            this.rebuildItems();
            if (focusItem != null) {
                this.h(focusItem);  // focus the previously chosen item
                focusItem.d(true);
            }
            this.contentPanel.ae();
        } else {
            // With fewer than three elements the menu stays empty and "Menu invalid" is passed to
            // b().
            this.b(
                    "Menu invalid");
        }
    }

    public final boolean handleCommand(al cmd) {
        com.sun.lwuit.n focused = null;

        // Only a command whose a() is 1 acts. It selects the focused item, or calls x.a with
        // messages 805 and 900 when the focus is not an am. Every path returns true.
        if (cmd.a() == 1) {
            focused =
                    this.N();
            if (focused != null && focused instanceof am) {
                this.selectItem((am) focused);
                return true;
            } else {
                x.a(
                        MessageBundle.getMessage(805),
                        MessageBundle.getMessage(900),
                        "Ok", null);
                return true;
            }
        }
        return true;
    }

    public final void a(com.sun.lwuit.events.b event) {
        // Every item first gets d(false), so once selectItem sets d(true) only the chosen item
        // keeps it.
        if (event.a() instanceof am) {
            for (int i = 0; i < this.menuItems.size(); i++) {
                ((am) menuItems.elementAt(i)).d(false);
            }
            this.selectItem((am) event.a());
            appContext.setPrefixedValue(null, null, null);
        }
    }

    private void selectItem(am item) {
        item.d(true);
        String itemLabel = item.f();
        // Get the value from indexToValue
        int itemIndex = this.menuItems.indexOf(item);
        String itemValue = (String) this.indexToValue.get(
                new Integer(itemIndex));
        appContext.putValueBoth(
                this.variableName, itemLabel, itemValue);
    }
}
