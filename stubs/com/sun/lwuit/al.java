// Stand-in for LWUIT's Command (obfuscated name al); equal when name and id are
package com.sun.lwuit;

/**
 * Stub command holding a name, icon and id; changing the name or icon repaints the display.
 */
public class al {
    String name;
    y icon;
    final int id;

    public al(String name) {
        this(name, 0);
    }

    public al(String name, y icon) {
        this(name, 0);
        this.icon = icon;
    }

    public al(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public int a() {
        return id;
    }

    public String b() {
        return name;
    }

    public void a(y icon) {
        this.icon = icon;
        i.a().repaint();
    }

    public void a(String name) {
        this.name = name;
        i.a().repaint();
    }

    public boolean equals(Object o) {
        return o instanceof al && ((al) o).id == id && String.valueOf(name).equals(String.valueOf(((al) o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode() + id;
    }

    public String toString() {
        return name;
    }
}
