// Stand-in for LWUIT's GridLayout (obfuscated name layouts.e)
package com.sun.lwuit.layouts;

public class e extends c {
    public final int rows;
    public final int columns;

    public e(int rows, int columns) {
        this.rows = rows;
        this.columns = Math.max(1, columns);
    }
}
