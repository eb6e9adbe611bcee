/*
 * Serializable pairing of a User with a Date.
 */
package com.galvevel.strangemoment.model;

import java.io.Serializable;
import java.util.Date;

public class Visitor implements Serializable {
    public User user;
    public Date date;
}
