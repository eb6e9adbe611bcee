/*
 * Serializable chat message with a read or unread status. Its fields are public and are set either
 * directly after the no-arg constructor or all at once by the full constructor.
 */
package com.galvevel.strangemoment.model;

import java.io.Serializable;
import java.util.Date;

public class Message2 implements Serializable {

    public int id;
    public User sender;
    public boolean isSelf;
    public String content;
    public Date sentAt;
    public boolean isImage;
    public MessageStatus status;
    public int type;

    /**
     * Leaves references null, flags false and numbers 0.
     */
    public Message2() { }

    /**
     * id is not set here and stays 0. type is always reset to 0.
     */
    public Message2(User sender, boolean isSelf, String content, boolean isImage, Date sentAt, MessageStatus status){
        this.sender = sender;
        this.isSelf = isSelf;
        this.content = content;
        this.isImage = isImage;
        this.sentAt = sentAt;
        this.status = status;
        this.type = 0;
    }
    /**
     * status holds one of these two values, or null if it was never set.
     */
    public enum MessageStatus {
        MessageStatus_Read,
        MessageStatus_Unread
    }

}
