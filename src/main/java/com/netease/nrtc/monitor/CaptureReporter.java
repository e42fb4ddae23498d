package com.netease.nrtc.monitor;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.reporter.event.EventNames;

/**
 * Traces which kind of video capture the app creates.
 */
public class CaptureReporter {

    public static final int BUFFER_CAPTURE = EventNames.BUFFER_CAPTURE;

    public static void report(int capture) {
        Trace.info("CaptureReporter", "capture: " + EventNames.nameOf(capture));
    }
}
