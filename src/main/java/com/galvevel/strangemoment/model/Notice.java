/*
 * Plain notice holder; id and type default to 0 and references to null.
 */
package com.galvevel.strangemoment.model;

import java.util.Date;

public class Notice {
    public int id;
    public String title;
    public String content;
    public Date createdAt;
    public User user;
    public int  type;
}
