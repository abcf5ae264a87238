package com.mb.android.model.extensions;

public class StringHelper {

    /**
     * Null-safe: two nulls are equal, a null and a string are not.
     */
    public static boolean EqualsIgnoreCase(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equalsIgnoreCase(str2);
    }
}
