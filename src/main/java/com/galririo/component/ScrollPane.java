/*
 * Subclass of u that forwards the scroll setters to inherited n and m.
 */
package com.galririo.component;

import com.sun.lwuit.u;

public final class ScrollPane extends u{

    public final void setScrollX(int x){
        super.n(x);
    }
    public final void setScrollY(int y){
        super.m(y);
    }

    /**
     * True only when au() exceeds ap(); equal values give false.
     */
    public final boolean aj(){
        if (au() > ap())
            return true;
        else
            return false;
    }
}
