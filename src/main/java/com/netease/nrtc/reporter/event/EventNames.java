/*
 * Maps event ids to names and back through one array, where id i names NAMES[i - 1].
 */
package com.netease.nrtc.reporter.event;

/**
 * Names of the function events, by their int ids.
 */
public final class EventNames {

    public static final int BUFFER_CAPTURE = 1;

    /**
     * Event names; the id of each is its index plus one. The features are the ones the AV-chat
     * manager marks.
     */
    private static final String[] NAMES = {"buffer_capture", "feature_statistics_keep_calling",
            "feature_statistics_call_control"};

    public static String nameOf(int id) {
        // Ids outside 1..3 get a made-up name: 2 gives feature_statistics_keep_calling, and 7
        // gives event_7. idOf does not reverse the made-up form, so idOf("event_7") returns 0.
        return id >= 1 && id <= NAMES.length ? NAMES[id - 1] : "event_" + id;
    }

    /**
     * The id of the named event, 0 for a name that has none.
     */
    public static int idOf(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }
}
