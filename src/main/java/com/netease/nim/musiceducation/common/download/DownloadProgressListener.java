/*
 * Callback that receives the current downloaded size as an int.
 */
package com.netease.nim.musiceducation.common.download;

/**
 * 获取当前下载文件大小的接口
 */
public interface DownloadProgressListener {
    void onDownloadSize(int size);
}
