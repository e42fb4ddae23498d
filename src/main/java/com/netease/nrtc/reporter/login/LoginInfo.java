/*
 * A mutable holder filled by setters and read by getters, with no checks and no thread guarding.
 * Only two members change a value on the way: setResultCode stores a mapped code, and
 * getQosAlgorithm turns the stored int into a name.
 */
package com.netease.nrtc.reporter.login;

/**
 * Login outcome and settings for one call, read by LoginReporter.
 */
public class LoginInfo {

    /**
     * Stays null until setUid is called; cid and serverIp likewise start null.
     */
    private String uid;
    private String cid;
    /**
     * This flag and the other booleans are false until set; recordType starts at 0.
     */
    private boolean aRecord;
    private boolean vRecord;
    private boolean meetingMode;
    private boolean hostSpeaker;
    private int recordType;
    private String serverIp;
    /**
     * Kept as the raw int. Only the name form from getQosAlgorithm is exposed; no getter returns
     * the number itself.
     */
    private int qosAlgorithm;
    /**
     * Stays 0 if setResultCode is never called, the same value a 200 maps to.
     */
    private int resultCode;

    public LoginInfo() {
    }

    public String getUid() {
        return uid;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setMeetingMode(boolean meetingMode) {
        this.meetingMode = meetingMode;
    }

    public String getCid() {
        return cid;
    }

    public void setQosAlgorithm(int qosAlgorithm) {
        this.qosAlgorithm = qosAlgorithm;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setARecord(boolean aRecord) {
        this.aRecord = aRecord;
    }

    public void setResultCode(int code) {
        // 200 becomes 0, 101 becomes -1, anything else -2 (e.g. 404 gives -2); only the mapped
        // value is kept.
        this.resultCode = code == 200 ? 0 : code == 101 ? -1 : -2;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setVRecord(boolean vRecord) {
        this.vRecord = vRecord;
    }

    public boolean isMeetingMode() {
        return meetingMode;
    }

    public void setHostSpeaker(boolean hostSpeaker) {
        this.hostSpeaker = hostSpeaker;
    }

    public boolean isARecord() {
        return aRecord;
    }

    public boolean isVRecord() {
        return vRecord;
    }

    public int getRecordType() {
        return recordType;
    }

    public boolean isHostSpeaker() {
        return hostSpeaker;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getQosAlgorithm() {
        // 0 means "GCC"; every other value, negatives included, reads as "BBR".
        return qosAlgorithm == 0 ? "GCC" : "BBR";
    }

    public int getResultCode() {
        return resultCode;
    }
}
