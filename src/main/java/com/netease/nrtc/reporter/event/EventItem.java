/*
 * Holds one function event: a name looked up from an id through EventNames, an operation string,
 * an optional value and a timestamp. toJson writes these fields and then lets the subclass add its
 * own through fillExtra.
 */
package com.netease.nrtc.reporter.event;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventItem {

    private String name;
    private String oper;
    private String value;
    private long time;

    public EventItem(int id, String oper) {
        // The timestamp defaults to the moment of construction, and no value is set.
        this(id, oper, null, System.currentTimeMillis());
    }

    public EventItem(int id, String oper, String value, long time) {
        this.name = EventNames.nameOf(id);
        this.oper = oper;
        this.value = value;
        this.time = time;
    }

    public EventItem(int id, boolean success) {
        this(id, success ? "1" : "0");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("oper", oper);
        // The value key is left out when value is null or empty.
        if (!TextUtils.isEmpty(value)) {
            obj.put("value", value);
        }
        obj.put("time", time);
        // Called last, so a subclass can overwrite any base field that has the same key.
        fillExtra(obj);
        return obj;
    }

    public abstract void fillExtra(JSONObject extraObject);
}
