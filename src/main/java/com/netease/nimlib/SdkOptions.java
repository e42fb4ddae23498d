package com.netease.nimlib;

/**
 * Options of the IM client that its parts read.
 */
public class SdkOptions {

    /**
     * Whether session read receipts are sent.
     */
    public boolean sessionReadAck = false;
}
