/*
 * Kept at runtime so that StatsSerializer's reflective scan can find it; unlike the single-value
 * definitions, it carries no default value, only a name and a mode.
 */
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a stats setter whose value is kept as an int[] item; mode 0 writes the elements flat, 1 as
 * one nested array.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StatisticDefineInts {
    String name();

    int mode();
}
