package com.velnenor.xperialink.common.json;

/**
 * Holds an integer result code and a phone number, unchecked.
 */
public class RejectCall {
    public int result;
    public String phoneNumber;
}
