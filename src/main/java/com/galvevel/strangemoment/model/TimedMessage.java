/*
 * Pairs a Message2 with an id and a time; the constructor stores its arguments as given.
 */
package com.galvevel.strangemoment.model;

import java.util.Date;

public class TimedMessage {
    public int id;
    public Message2 message;
    public Date time;

    public TimedMessage(int  id, Message2 msg, Date t) {
        this.id = id;
        message = msg;
        time = t;
    }
}
