/*
 * Serializable pairing of a Message2 with a count.
 */
package com.galvevel.strangemoment.model;

import java.io.Serializable;

public class Record implements Serializable {
    public Message2 message;
    public int count;
}
