// Stand-in for LWUIT's LookAndFeel (real name)
package com.sun.lwuit.plaf;

import com.sun.lwuit.u;

public class LookAndFeel {
    /** getListPreferredSize: the widest row and the height of all rows. */
    public com.sun.lwuit.geom.b a(u list) {
        return list.ai();
    }
}
