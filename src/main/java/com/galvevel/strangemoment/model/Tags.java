/*
 * Holds two empty nested classes that have no members.
 */
package com.galvevel.strangemoment.model;

public class Tags {
    public static class PrimaryTag {

    }
    public static class SecondaryTag {

    }
}
