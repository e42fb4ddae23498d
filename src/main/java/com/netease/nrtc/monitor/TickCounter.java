/*
 * Static tick count shared by the monitors, which log every 30th tick.
 */
package com.netease.nrtc.monitor;

/**
 * 计数
 */
public final class TickCounter {

    static long ticks;  // initialize 0
}
