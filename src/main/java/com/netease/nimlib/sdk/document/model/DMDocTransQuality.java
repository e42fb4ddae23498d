/*
 * Maps the three image quality levels for document conversion to numeric codes 1 to 3. The
 * typeOfValue method scans the constants for a matching code.
 */
package com.netease.nimlib.sdk.document.model;

/**
 * 文档转化图片质量等级
 *
 */
public enum DMDocTransQuality {

    /**
     * 高清
     */
    HIGH(1L),
    /**
     * 标清
     */
    MEDIUM(2L),

    /**
     * 流畅
     */
    LOW(3L);

    private long value;

    DMDocTransQuality(long value) {
        this.value = value;
    }

    public final long getValue() {
        return value;
    }

    public static DMDocTransQuality typeOfValue(long value) {
        for (DMDocTransQuality type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        // An unmatched code falls back to LOW, so for example 7 gives LOW and never null.
        return LOW;
    }
}
