package com.galvevel.strangemoment.model;

import java.io.Serializable;

/**
 * Plain holder; strings stay null until assigned. Serializable, so a notice dialog keeps its notices.
 */
public class Detail implements Serializable {
    public int    id;
    public String title;
    public String subtitle;
    public String description;
    public String extra;
}
