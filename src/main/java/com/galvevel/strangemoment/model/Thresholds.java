package com.galvevel.strangemoment.model;

/**
 * The statics are mutable and shared by every instance. Only label, x and y belong to each
 * instance.
 */
public class Thresholds {
    public static int minOffset = -30;
    public static int maxDistance = 50;
    public static int step = 10;
    public static int limit = 500;
    public static int minDelta = -30;

    public static int minOffsetY = -10;
    public static int maxHeight =  500;

    public String label;
    public int x, y;
}
