/*
 * Wraps a String statistic with a fallback default and moves it through a Parcel with writeString
 * and readString.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;
import android.text.TextUtils;

/**
 * 包装String类型
 */
public class StringStatistic extends StatisticItem<String> {

    public StringStatistic(String name, String defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public void setFromArray(Object[] source) {
        setValue((String) source[0]);
    }

    @Override
    public String readFromParcel(Parcel source) {
        return readString(source);
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        // Writes getValue(), so an unset or empty value is stored as the default.
        parcel.writeString(getValue());
    }

    @Override
    protected boolean isEmptyValue(String source) {
        // TextUtils.isEmpty treats both null and "" as empty, so either makes getValue return the
        // default.
        return isEmptyString(source);
    }

    protected boolean isEmptyString(String source) {
        return TextUtils.isEmpty(source);
    }

    public String readString(Parcel parcel){
        return parcel.readString();
    }
}
