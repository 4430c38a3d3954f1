/*
 * Holds SM4 cipher settings: mode, padding flag, and 32 round-key slots.
 */
package com.mitavik.bakapp.utils;

public class SM4_Context {
    public boolean isPadding;
    public int mode;
    public long[] sk;
    public SM4_Context(){
        this.mode = 1;
        this.isPadding = true;
        this.sk = new long[32];
    }
}
