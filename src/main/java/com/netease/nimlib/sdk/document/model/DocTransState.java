/*
 * Lists the conversion states with codes 1 to 5. The typeOfValue method turns a numeric code back
 * into a state by scanning the constants.
 */
package com.netease.nimlib.sdk.document.model;

public enum DocTransState {
    /**
     * 文档状态预准备
     */
    Preparing(1),

    /**
     * 文档状态进行中
     */
    Ongoing(2),

    /**
     * 文档状态超时
     */
    Timeout(3),

    /**
     * 文档状态完成
     */
    Completed(4),

    /**
     * 文档状态失败
     */
    Failed(5);

    private int value;

    DocTransState(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static DocTransState typeOfValue(int value) {
        for (DocTransState type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        // An unrecognised code, for example 0 or 6, is reported as Failed rather than null.
        return Failed;
    }
}
