/*
 * Serializable flags for recording the data tunnel and the audio tunnel, both false by default.
 */
package com.netease.nimlib.sdk.rts.model;

import java.io.Serializable;

public class RTSOptions implements Serializable {
    private boolean recordDataTun;
    private boolean recordAudioTun;

    /**
     * Each setter returns this, so calls chain, e.g. new
     * RTSOptions().setRecordDataTun(true).setRecordAudioTun(true).
     */
    public RTSOptions setRecordDataTun(boolean recordDataTun) {
        this.recordDataTun = recordDataTun;
        return this;
    }

    public RTSOptions setRecordAudioTun(boolean recordAudioTun) {
        this.recordAudioTun = recordAudioTun;
        return this;
    }

    public boolean isRecordDataTun() {
        return recordDataTun;
    }

    public boolean isRecordAudioTun() {
        return recordAudioTun;
    }
}
