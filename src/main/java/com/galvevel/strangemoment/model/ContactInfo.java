/*
 * Plain contact holder with four public string fields that stay null until assigned.
 */
package com.galvevel.strangemoment.model;

public class ContactInfo {
    public String name;
    public String phone;
    public String email;
    public String avatarUrl;
}
