// Stand-in for Play services' Strings utility.
package com.google.android.gms.common.util;

public class Strings {
    private Strings() {
    }

    public static boolean isEmptyOrWhitespace(String string) {
        return string == null || string.trim().isEmpty();
    }
}
