package com.netease.nrtc.reporter.event;

/**
 * Names of the function events, by their int ids.
 */
public final class EventNames {

    public static final int BUFFER_CAPTURE = 1;

    public static String nameOf(int name) {
        switch (name) {
            case BUFFER_CAPTURE:
                return "buffer_capture";
            default:
                return "event_" + name;
        }
    }
}
