/*
 * Upper-cases the first character of a string and returns null or empty input unchanged, so "abc"
 * gives "Abc".
 */
package com.socialnetworkinginc.yobsnmobilevidconfv1.model;

public class MyUtils {
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
