/*
 * Linear scan for one character in an array; an empty array yields false.
 */
package com.bridatra.palabre.api.util;

/**
 * Character helpers.
 */
public class CharUtils {

    public static boolean contains(char c, char[] chars) {
        for (char candidate : chars) {
            if (candidate == c)
                return true;
        }
        return false;
    }
}
