// Stand-in for LWUIT's Border (obfuscated name plaf.c); only ever passed as null (no border)
package com.sun.lwuit.plaf;

public class c {
}
