/*
 * Serializable chat-list entry. position defaults to -1, the counters, type and state default to
 * 0, and references start null.
 */
package com.galvevel.strangemoment.model;

import java.io.Serializable;
import java.util.Date;

public class ChatRecord implements Serializable {
    public User user;
    public String lastMessage;
    public Date  lastTime;
    public int  unreadCount = 0;
    public int  type = 0;
    public int  position = -1;
    public int  state = 0;
}
