// Stand-in for LWUIT's Layout base class (its obfuscated name never appears; c is our choice)
package com.sun.lwuit.layouts;

public abstract class c {
}
