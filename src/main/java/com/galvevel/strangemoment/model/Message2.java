package com.galvevel.strangemoment.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable, and sender is a User, which is Serializable too.
 */
public class Message2 implements Serializable {

    public int id;
    public User sender;
    public boolean isSelf;
    public String content;
    public Date sentAt;
    public boolean isRead;
    public MessageStatus status;
    public int type;

    public Message2() { }

    /**
     * id is not set here and stays 0. type is always reset to 0. isRead and status are stored
     * separately and are not synced.
     */
    public Message2(User sender, boolean isSelf, String content, boolean isRead, Date sentAt, MessageStatus status){
        this.sender = sender;
        this.isSelf = isSelf;
        this.content = content;
        this.isRead = isRead;
        this.sentAt = sentAt;
        this.status = status;
        this.type = 0;
    }
    public enum MessageStatus {
        MessageStatus_Read,
        MessageStatus_Unread
    }

}
