// Stand-in for LWUIT's FocusListener (obfuscated name events.d)
package com.sun.lwuit.events;

import com.sun.lwuit.n;

public interface d {
    void q(n cmp);

    void r(n cmp);
}
