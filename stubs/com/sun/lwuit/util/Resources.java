/*
 * Stand-in for LWUIT's Resources (real name). The resource file is plain text, one entry a line
 * ("#" starts a comment line):
 *   theme.<themeName>.<key>=<value>      a theme property (colours are hex rrggbb: fgColor, bgColor,
 *                                        selColor for the focus mark, barColor for title and soft keys)
 *   image.<name>=<w>x<h>[,<rrggbb>]      a blank placeholder image of one colour (default grey)
 *   animation.<name>=<w>x<h>[,<rrggbb>]  the same, as a StaticAnimation
 * An image or animation that is not listed gives a 16x16 grey placeholder, never null.
 */
package com.sun.lwuit.util;

import com.sun.lwuit.Image;
import com.sun.lwuit.StaticAnimation;
import com.sun.lwuit.y;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class Resources {
    private final Hashtable entries = new Hashtable();
    private final Vector themes = new Vector();

    public static Resources open(String name) throws IOException {
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        Resources res = new Resources();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    String key = line.substring(0, eq).trim();
                    res.entries.put(key, line.substring(eq + 1).trim());
                    int dot = key.indexOf('.', 6);
                    if (key.startsWith("theme.") && dot > 0 && !res.themes.contains(key.substring(6, dot))) {
                        res.themes.addElement(key.substring(6, dot));
                    }
                }
            }
        } finally {
            reader.close();
        }
        return res;
    }

    public Image getImage(String name) {
        int[] s = size("image." + name);
        return new Image(s[0], s[1], s[2]);
    }

    public StaticAnimation getAnimation(String name) {
        int[] s = size("animation." + name);
        return new StaticAnimation(s[0], s[1], s[2]);
    }

    public y c(String name) {
        return getImage(name);
    }

    public y d(String name) {
        return getAnimation(name);
    }

    public String[] getThemeResourceNames() {
        String[] names = new String[themes.size()];
        themes.copyInto(names);
        return names;
    }

    public Hashtable getTheme(String name) {
        Hashtable theme = new Hashtable();
        String prefix = "theme." + name + ".";
        for (java.util.Enumeration keys = entries.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix)) {
                theme.put(key.substring(prefix.length()), entries.get(key));
            }
        }
        return theme;
    }

    /** {width, height, colour} of an entry "<w>x<h>[,<rrggbb>]", or a 16x16 grey default. */
    private int[] size(String key) {
        int[] s = {16, 16, 0xc0c0c0};
        String v = (String) entries.get(key);
        try {
            int x = v.indexOf('x'), comma = v.indexOf(',');
            s[0] = Integer.parseInt(v.substring(0, x).trim());
            s[1] = Integer.parseInt(v.substring(x + 1, comma < 0 ? v.length() : comma).trim());
            if (comma > 0) {
                s[2] = Integer.parseInt(v.substring(comma + 1).trim(), 16);
            }
        } catch (RuntimeException e) {
        }
        return s;
    }
}
