/*
 * Turns a statistic-definition annotation into the matching StatisticItem, copying its name and,
 * for the scalar and String kinds, its default value. Each branch tests one annotation type and
 * builds the item class for that type.
 */
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.Annotation;

/**
 * 根据不同的Annotation返回对应的Statistic
 */

public class StatisticFactory {

    public static StatisticItem create(Annotation annotation) {
        if (annotation instanceof StatisticDefineInt) {
            StatisticDefineInt s = (StatisticDefineInt) annotation;
            return new IntStatistic(s.name(), s.defaultValue());

        } else if (annotation instanceof StatisticDefineBoolean) {
            StatisticDefineBoolean b = (StatisticDefineBoolean) annotation;
            return new BooleanStatistic(b.name(), b.defaultValue());

        } else if (annotation instanceof StatisticDefineLong) {
            StatisticDefineLong s = (StatisticDefineLong) annotation;
            return new LongStatistic(s.name(), s.defaultValue());

        } else if (annotation instanceof StatisticDefineString) {
            StatisticDefineString s = (StatisticDefineString) annotation;
            return new StringStatistic(s.name(), s.defaultValue());

        } else if (annotation instanceof StatisticDefineFloat) {
            StatisticDefineFloat f = (StatisticDefineFloat) annotation;
            return new FloatStatistic(f.name(), f.defaultValue());

        } else if (annotation instanceof StatisticDefineInts) {
            StatisticDefineInts i = (StatisticDefineInts) annotation;
            // The int-array kind has no default; its mode instead picks flattened or nested JSON
            // output in IntArrayStatistic.
            return new IntArrayStatistic(i.name(), i.mode());
        }
        // Any annotation outside the six handled types, or a null annotation, reaches here and
        // yields null, so a result needs a null check before use.
        return null;
    }
}
