/*
 * Wraps a Long statistic with a fallback default and moves it through a Parcel with writeLong and
 * readLong.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * 包装long类型
 */

public class LongStatistic extends StatisticItem<Long> {

    public LongStatistic(String name, Long defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public void setFromArray(Object[] source) {
        // Element 0 must be a Long or null; storing null makes getValue return the default.
        setValue((Long) source[0]);
    }

    @Override
    public Long readFromParcel(Parcel source) {
        return readLong(source);
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        // Unboxes getValue(), so the default is written when no value is stored.
        parcel.writeLong(getValue());
    }

    @Override
    protected boolean isEmptyValue(Long source) {
        return isNullValue(source);
    }

    protected boolean isNullValue(Long source){
        return source == null ? true : false;
    }

    public Long readLong(Parcel parcel){
        return parcel.readLong();
    }
}
