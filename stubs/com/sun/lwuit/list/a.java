// Stand-in for LWUIT's DefaultListModel (obfuscated name list.a)
package com.sun.lwuit.list;

import java.util.Vector;

public class a {
    public final Vector items = new Vector();

    public a() {
    }
}
