package com.galvevel.strangemoment.model;

/**
 * The statics are mutable and shared by every instance. Only label, id and point belong to each
 * instance.
 */
public class Thresholds {
    public static int messageCost = -30;
    public static int maxDistance = 50;
    public static int firstTalkPoint = 10;
    public static int limit = 500;
    public static int matchingCost = -30;

    public static int minOffsetY = -10;
    public static int maxHeight =  500;

    public String label;
    public int id, point;
}
