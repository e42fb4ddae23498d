/*
 * Logs the name of a capture kind, then sends it as a true BoolEventItem through
 * FunctionEventReporter with null as the second argument.
 */
package com.netease.nrtc.monitor;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.reporter.event.BoolEventItem;
import com.netease.nrtc.reporter.event.EventNames;
import com.netease.nrtc.reporter.event.FunctionEventReporter;

/**
 * Traces which kind of video capture the app creates and reports it as a function event to the
 * default function server (a capturer is made without an engine).
 */
public class CaptureReporter {

    /**
     * Re-exports the event id, so callers can pass it to report without importing EventNames.
     */
    public static final int BUFFER_CAPTURE = EventNames.BUFFER_CAPTURE;

    public static void report(int capture) {
        // EventNames.nameOf turns the id into readable text for the trace line only; the event
        // itself carries the raw id.
        Trace.info("CaptureReporter", "capture: " + EventNames.nameOf(capture));
        FunctionEventReporter.send(new BoolEventItem(capture, true), null);
    }
}
