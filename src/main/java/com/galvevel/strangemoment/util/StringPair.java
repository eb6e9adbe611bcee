package com.galvevel.strangemoment.util;

/**
 * Holds two strings in public, mutable fields; it has no equals or hashCode of its own.
 */
public class StringPair {
    public String first;
    public String second;
    public StringPair(String f, String s) {
        this.first = f;
        this.second = s;
    }
}
