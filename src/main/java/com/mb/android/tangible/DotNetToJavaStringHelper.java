/*
 * Static string helpers: a null-or-empty test, and array joins that tolerate null elements, a null
 * separator and counts past the array end.
 */
package com.mb.android.tangible;

public final class DotNetToJavaStringHelper {
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.equals("");
    }

    public static String join(String separator, String[] str) {
        if (str == null) return null;
        return join(separator, str,0,str.length);
    }

    /**
     * Starting at startIndex, it takes up to count elements and stops at the array end. A null
     * element adds no text, but separators are still placed, so "," with {"a", null, "c"} gives
     * "a,,c".
     */
    public static String join(String separator, String[] str, int startIndex, int count) {
        String result = "";
        if (str == null) return null;
        for (int index = startIndex; index < str.length && index - startIndex < count;index++) {
            if (separator != null && index > startIndex) {
                result += separator;
            }

            if (str[index] != null)
                result += str[index];
        }
        return result;
    }
}
