/*
 * Maps call record states to the fixed int codes 1 to 4 and back.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * 话单状态。
 */
public enum AVChatRecordState {
    Success(1),
    Missed(2),
    Rejected(3),
    Canceled(4);

    private final int value;

    AVChatRecordState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over values(); any code outside 1 to 4, such as 0 or 5, falls back to Success
     * rather than null.
     */
    public static AVChatRecordState stateOfValue(int value) {
        for (AVChatRecordState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return Success;
    }
}
