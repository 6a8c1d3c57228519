/*
 * Holds one contact's name, number and photo as plain strings.
 */
package com.velnenor.xperialink.common.json;

public class ContactInfo {
    public String contactName;
    public String phoneNumber;
    public String photo;
}
