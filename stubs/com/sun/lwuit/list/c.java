// Stand-in for LWUIT's ListCellRenderer (obfuscated name list.c)
package com.sun.lwuit.list;

import com.sun.lwuit.n;
import com.sun.lwuit.u;

public interface c {
    n a(u list, Object value, int index, boolean isSelected);

    n a();
}
