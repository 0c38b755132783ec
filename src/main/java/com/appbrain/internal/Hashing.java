package com.appbrain.internal;

import java.nio.charset.Charset;

public final class Hashing {
    private Hashing() {
    }

    /** 64-bit FNV-1a hash of the string's UTF-8 bytes: the same on every run and device. */
    public static long longHash(String s) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(Charset.forName("UTF-8"))) {
            // Masks to 0 to 255 so negative bytes aren't sign-extended into the high bits.
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
