/*
 * Wraps an Integer statistic with a fallback default and moves it through a Parcel with writeInt
 * and readInt.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * 包装int类型
 */
public class IntStatistic extends StatisticItem<Integer> {

    public IntStatistic(String name, Integer defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public void setFromArray(Object[] source) {
        // Element 0 must be an Integer or null; storing null makes getValue return the default.
        setValue((Integer) source[0]);
    }

    @Override
    public Integer readFromParcel(Parcel source) {
        return readInt(source);
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        // Unboxes getValue(), so the default is written when no value is stored.
        parcel.writeInt(getValue());
    }

    @Override
    protected boolean isEmptyValue(Integer source) {
        return isNullValue(source);
    }

    protected boolean isNullValue(Integer source){
        return source == null ? true : false;
    }

    public Integer readInt(Parcel parcel){
        return parcel.readInt();
    }
}
