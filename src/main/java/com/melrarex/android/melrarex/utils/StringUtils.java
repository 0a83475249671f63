/*
 * Static helper that drops a string's last character, passing null through.
 */
package com.melrarex.android.melrarex.utils;

public class StringUtils {
    private  StringUtils() {}

    public static String removeLastCharRegex(String s) {
        return (s == null) ? null : s.replaceAll(".$","");
    }

}
