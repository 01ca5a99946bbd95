// Stand-in for MSAL common's StringUtil.
package com.microsoft.identity.common.internal.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String message) {
        return message == null || message.trim().length() == 0;
    }
}
