/*
 * Sets the style's four values to 0 at construction and routes the scroll setters to inherited n
 * and m.
 */
package com.galririo.component;

public final class NoPaddingContainer extends com.sun.lwuit.b{

    public NoPaddingContainer(){
        aS().b(0,0,0,0);
        j(false);
    }

    public final void setScrollX(int x){
        super.n(x);
    }
    public final void setScrollY(int y){
        super.m(y);
    }
}
