package com.galvevel.strangemoment.model;

/**
 * Plain holder; strings stay null until assigned.
 */
public class Detail {
    public int    id;
    public String title;
    public String subtitle;
    public String description;
    public String extra;
}
