// Stand-in for LWUIT's UIManager (real name): holds the LookAndFeel and the theme properties
package com.sun.lwuit.plaf;

import java.util.Hashtable;

public class UIManager extends b {
    private static UIManager instance;

    public static synchronized UIManager getInstance() {
        if (instance == null) {
            instance = new UIManager();
        }
        return instance;
    }

    public LookAndFeel getLookAndFeel() {
        return lookAndFeel;
    }

    public void setLookAndFeel(LookAndFeel lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
    }

    public void setThemeProps(Hashtable themeProps) {
        props = themeProps != null ? themeProps : new Hashtable();
    }
}
