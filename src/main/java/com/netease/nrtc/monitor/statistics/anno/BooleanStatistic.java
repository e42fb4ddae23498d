/*
 * Wraps a Boolean statistic with a fallback default and stores it in a Parcel as a single byte,
 * encoded by writeToParcel and decoded by readBoolean.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * Boolean类型的Statistics
 */

public class BooleanStatistic extends StatisticItem<Boolean> {

    public BooleanStatistic(String name, Boolean defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public void setFromArray(Object[] source){
        setValue((Boolean) source[0]);
    }

    @Override
    public Boolean readFromParcel(Parcel source) {
        return readBoolean(source);
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel) {
        // True is written as byte 1 and false as 0, taken from getValue so a null value falls back
        // to the default.
        parcel.writeByte((byte) (getValue() ? 1 : 0));
    }

    @Override
    protected boolean isEmptyValue(Boolean source) {
        return isNullValue(source);
    }

    protected boolean isNullValue(Boolean source){
        return source == null ? true : false;
    }

    public Boolean readBoolean(Parcel parcel){
        // Only a byte of exactly 1 reads as true; 0 or any other byte gives false.
        return parcel.readByte() == 1;
    }
}
