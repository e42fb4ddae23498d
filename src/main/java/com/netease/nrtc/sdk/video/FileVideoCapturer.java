/*
 * Public wrapper that hands a file path to FileCapturerBase, whose constructor may throw
 * IOException.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.capturer.FileCapturerBase;

import java.io.IOException;

public class FileVideoCapturer extends FileCapturerBase {
    public FileVideoCapturer(String path) throws IOException {
        super(path);
    }
}
