/*
 * Wraps an int array statistic with a null default, written to a Parcel as an int array and read
 * back into a JSONArray, flattened or nested by mode.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

/**
 * 包装int[]类型
 */
public class IntArrayStatistic extends StatisticItem<int[]> {

    /**
     * 0 appends each element straight into the target JSONArray; 1 appends the whole array as one
     * nested JSONArray; any other value appends nothing.
     */
    private int mode; //数组方式还是展开写入JSONArray中

    public IntArrayStatistic(String name, int mode) {
        super(name, null);
        this.mode = mode;
    }

    @Override
    public void setFromArray(Object[] source) {
        setValue((int[]) source[0]);
    }

    @Override
    public int[] readFromParcel(Parcel source) {
        return readIntArray(source);
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        parcel.writeIntArray(getValue());
    }

    @Override
    public void writeToJson(JSONArray jsonArray, Parcel parcel) {
        int[] arrays = readFromParcel(parcel);
        // An unset or zero-length value is written as a null array and reads back as null here,
        // adding nothing to the JSON.
        if (arrays == null) {
            return;
        }
        // With values 3 and 5, mode 0 adds two entries, 3 and 5, while mode 1 adds the single
        // entry [3,5].
        if (mode == 0) {
            for (int data : arrays) {
                jsonArray.put(data);
            }
        } else if (mode == 1) {
            JSONArray array = new JSONArray();
            for (int data : arrays) {
                array.put(data);
            }
            jsonArray.put(array);
        }
    }

    @Override
    protected boolean isEmptyValue(int[] source) {
        return isEmptyArray(source);
    }

    protected boolean isEmptyArray(int[] source) {
        return source == null || source.length == 0 ? true : false;
    }

    public int[] readIntArray(Parcel parcel){
        return parcel.createIntArray();
    }
}
