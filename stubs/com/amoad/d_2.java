/*
 * Stand-in for the AMoAd SDK's global test switch (obfuscated names as called): a singleton
 * holding one flag.
 */
package com.amoad;

public class d_2 {
    private static final d_2 instance = new d_2();

    boolean enabled;

    public static d_2 d() {
        return instance;
    }

    public void g(boolean value) {
        enabled = value;
    }
}
