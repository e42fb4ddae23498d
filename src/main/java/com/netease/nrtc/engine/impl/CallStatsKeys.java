/*
 * Global mutable engine values shared across threads. volatile makes each write visible to later
 * reads, but the fields do not change together atomically. deleteDumpAfterReport defaults to true;
 * the rest start false, 0 or null.
 */
package com.netease.nrtc.engine.impl;

import android.content.Context;

/**
 * Process-wide values of the current engine that reporters and media parts read.
 */
public class CallStatsKeys {
    public static final int PLUG_IN_FLAG = 0;

    public static volatile Context appContext;
    public static volatile String appKey;
    public static volatile long uid;
    public static volatile boolean deleteDumpAfterReport = true;
    public static volatile boolean forceDefaultAudioCodec;
    public static volatile boolean lowFrameRateEnabled;
}
