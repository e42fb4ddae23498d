/*
 * Immutable record of an event an account published: type and value codes, publisher account,
 * config string and publish time, all fixed in the constructor and read through getters. It
 * implements Serializable and has only final fields, so a deserialized copy carries the same
 * values as the original.
 */
package com.netease.nimlib.sdk.event.model;

import java.io.Serializable;

/**
 * An event an account published, e.g. its online state.
 */
public class Event implements Serializable {

    private final int eventType;

    private final int eventValue;

    private final String publisherAccount;

    private final String config;

    private final long publishTime;

    public Event(int eventType, int eventValue, String publisherAccount, String config, long publishTime) {
        this.eventType = eventType;
        this.eventValue = eventValue;
        this.publisherAccount = publisherAccount;
        this.config = config;
        this.publishTime = publishTime;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventValue() {
        return eventValue;
    }

    public String getPublisherAccount() {
        return publisherAccount;
    }

    public String getConfig() {
        return config;
    }

    public long getPublishTime() {
        return publishTime;
    }
}
