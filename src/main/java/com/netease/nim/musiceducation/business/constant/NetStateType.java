/*
 * Enumerates network quality levels, declared from smooth down to bad.
 */
package com.netease.nim.musiceducation.business.constant;

/**
 * 网络状态
 */

public enum NetStateType {
    SMOOTH,
    COMMON,
    POOR,
    BAD;

}
