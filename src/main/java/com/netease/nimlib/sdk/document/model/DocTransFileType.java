/*
 * Assigns numeric codes 1 to 3 to the supported document formats. The typeOfValue method does a
 * linear lookup by code.
 */
package com.netease.nimlib.sdk.document.model;

/**
 * Description 文档格式类型
 *
 */

public enum DocTransFileType {

    /**
     * ppt
     */
    PPT(1),
    /**
     * pptx
     */
    PPTX(2),

    /**
     * pdf
     */
    PDF(3);

    private int value;

    DocTransFileType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static DocTransFileType typeOfValue(int value) {
        for (DocTransFileType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        // An unknown code is read as PPT, so for example 0 returns PPT rather than null.
        return PPT;
    }
}
