package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

/**
 * 记录不同类型的Statistics类型的基类
 */
public abstract class StatisticItem<T> {

    private T defaultValue; //默认值
    private T value;  //真实数据值
    private String name;  //Item名称

    /**
     * The value starts null until setValue is called, so getValue returns the default until then.
     */
    StatisticItem(String name, T defaultValue){
        this.defaultValue = defaultValue;
        this.name = name;
    }

    /**
     * 从数组中读取内容放入该Statistics中
     * @param source 数据数组，取第一个元素
     */
    public abstract void setFromArray(Object[] source);

    /**
     * 从{@link android.os.Parcel}中读取数据
     * @param source {@link android.os.Parcel}
     */
    public abstract T readFromParcel(Parcel source);

    /**
     * 将当前值写入到{@link android.os.Parcel}中
     * @param parcel 目标{@link android.os.Parcel}
     */
    public abstract void writeToParcel(Parcel parcel);

    /**
     * 判断该Item是否为空
     * @param source 待判断的值
     * @return 为空则返回true，否则为false
     */
    protected abstract boolean isEmptyValue(T source);

    /**
     * 从{@link android.os.Parcel}中读取值并写入到{@link org.json.JSONArray}中
     * @param jsonArray 目标{@link org.json.JSONArray}
     */
    public void writeToJson(JSONArray jsonArray, Parcel parcel) {
        // Reads one value of this item's type from the parcel, so items must be read in the same
        // order they were written.
        jsonArray.put(readFromParcel(parcel));
    }

    /**
     * Item的名称
     */
    public String getName(){
        return name;
    }

    /**
     * 设置Item的值
     * @param value 实际的值
     */
    public final void setValue(T value){
        if(isEmptyValue(value)){
            this.value = defaultValue;
        }
        this.value = value;
    }

    /**
     * 获取当前Item的值,当值为空时返回默认值
     */
    public final T getValue(){
        // The subclass decides what counts as empty; an empty stored value reads as the default,
        // which may itself be empty.
        return isEmptyValue(value) ? defaultValue : value;
    }

    /**
     * 判断当前Item内的数据是否为空，该判断归到getValue中
     * @return 为空时返回true，非空为false
     */
    public final boolean isValueEmpty(){
        // Checks after the default fallback, so this is true only when both the stored value and
        // the default are empty.
        return isEmptyValue(getValue());
    }

    /**
     * 恢复为默认值
     */
    public final void reset() {
        value = defaultValue;
    }
}
