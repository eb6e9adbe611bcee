/*
 * Plain holder for a body, a name and a numeric code.
 */
package com.galvevel.strangemoment.model;

public class Item {
    public String body;
    public String name;
    public int code;
}
