/*
 * Uploads a batch of EventItem records as the "function" event. addPrivateFiled turns each item
 * into JSON through toJson and puts the results into one array under the event name. It sends no
 * file and needs no preparation or cleanup, and send wraps a single item in a list.
 */
package com.netease.nrtc.reporter.event;

import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.reporter.Reporter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionEventReporter extends Reporter {

    private ArrayList<EventItem> events;

    /**
     * Package-private: callers elsewhere go through send. The list is stored as given.
     */
    FunctionEventReporter(ArrayList<EventItem> list) {
        super(CallStatsKeys.appContext);
        events = list;
    }

    /**
     * Uploads the one event to url, or to the default function server when url is null.
     */
    public static void send(EventItem item, String url) {
        ArrayList<EventItem> list = new ArrayList<>();
        list.add(item);
        new FunctionEventReporter(list).setServerUrl(url).report();
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) {

    }

    @Override
    public void addPrivateFiled(JSONObject object) throws JSONException {
        JSONArray array = new JSONArray();
        // Items are serialized in list order, and a JSONException from any one item ends the whole
        // payload.
        for (EventItem item : events) {
            array.put(item.toJson());
        }
        object.put(eventName(), array);
    }

    @Override
    public void dispose() {

    }

    @Override
    public String eventName() {
        return "function";
    }

    @Override
    protected boolean isCommit() {
        // Only a null list blocks the upload; an empty list would still be sent as an empty array.
        return events != null;
    }

    @Override
    public void prepare() {

    }
}
