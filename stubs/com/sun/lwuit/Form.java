// Stand-in for LWUIT's Form (real name)
package com.sun.lwuit;

public class Form extends w {
    boolean opt = true;

    public Form() {
    }

    public Form(String title) {
        super(title);
    }

    public void f(boolean opt) {
        this.opt = opt;
    }
}
