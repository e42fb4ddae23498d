/*
 * Mutable frame in public fields: data bytes, a second dataMirror array, the length, format,
 * width, height, rotation and a dual-input flag.
 */
package com.netease.nimlib.sdk.avchat.model;

/**
 * 交给观察者过滤的一帧视频；观察者返回 true 时其修改写回引擎。
 */
public class AVChatVideoFrame {
    public byte[] data;
    public byte[] dataMirror;
    public int dataLen;
    public int format;
    public int width;
    public int height;
    public int rotation;
    public boolean dualInput;
}
