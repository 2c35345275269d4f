package com.galririo.component;

import com.sun.lwuit.Image;
import com.sun.lwuit.plaf.LookAndFeel;
import com.sun.lwuit.y;

/**
 * The application's LookAndFeel: holds the check box and radio button icons of the theme and
 * whether they are drawn.
 */
public final class ThemeProvider extends LookAndFeel {

    private y checkSelected;
    private y checkBlank;
    private y radioSelected;
    private y radioBlank;
    private boolean iconsEnabled;

    public final void setCheckIcons(Image selected, Image blank) {
        a(selected, blank);
    }

    /**
     * Replaces the check box icons, as CheckboxGroupScreen does with its own.
     */
    public final void a(y selected, y blank) {
        this.checkSelected = selected;
        this.checkBlank = blank;
    }

    public final void setRadioIcons(Image selected, Image blank) {
        this.radioSelected = selected;
        this.radioBlank = blank;
    }

    public final void setIconsEnabled(boolean enabled) {
        this.iconsEnabled = enabled;
    }
}
