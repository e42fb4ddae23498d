/*
 * Maps the output image formats to codes 10 and 11. The typeOfValue method does a reverse lookup
 * by code.
 */
package com.netease.nimlib.sdk.document.model;

public enum DocTransImageType {

    /**
     * jpg
     */
    JPG(10),

    /**
     * png
     */
    PNG(11);


    private int value;

    DocTransImageType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static DocTransImageType typeOfValue(int value) {
        for (DocTransImageType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        // Any code other than 10 or 11, for example 12, is read as JPG.
        return JPG;
    }
}
