/*
 * Kept at runtime so that StatsSerializer's reflective scan with getAnnotations can see it and
 * have StatisticFactory turn it into an int item.
 */
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a stats setter whose value is kept as a int item under name().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StatisticDefineInt {
    String name();

    int defaultValue();
}
