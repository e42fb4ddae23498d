/*
 * Wraps a Float statistic with a fallback default and moves it through a Parcel with writeFloat
 * and readFloat.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

/**
 * 包装float类型
 */

public class FloatStatistic extends StatisticItem<Float> {

    public FloatStatistic(String name, Float defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public void setFromArray(Object[] source) {
        // Element 0 must be a Float or null; storing null makes getValue return the default.
        setValue((Float) source[0]);
    }

    @Override
    public Float readFromParcel(Parcel source) {
        return readFloat(source);
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        // Unboxes getValue(), so the default is written when no value is stored.
        parcel.writeFloat(getValue());
    }

    @Override
    protected boolean isEmptyValue(Float source) {
        return isNullValue(source);
    }

    protected boolean isNullValue(Float source){
        return source == null ? true : false;
    }

    public Float readFloat(Parcel parcel){
        return parcel.readFloat();
    }
}
