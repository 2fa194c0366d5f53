/*
 * Stand-in for MiG Base64 (com.migcomponents.migbase64), which no registry serves: the one member
 * the app calls, on java.util.Base64.
 */
package com.migcomponents.migbase64;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
