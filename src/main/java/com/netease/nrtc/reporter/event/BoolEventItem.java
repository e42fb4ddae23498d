/*
 * Event item whose operation is "1" for success or "0" for failure, with no extra fields.
 */
package com.netease.nrtc.reporter.event;

import org.json.JSONObject;

public class BoolEventItem extends EventItem {

    public BoolEventItem(int id, boolean success) {
        super(id, success);
    }

    @Override
    public void fillExtra(JSONObject extraObject) {

    }
}
