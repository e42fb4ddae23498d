/*
 * A plain member record whose package-private fields SuperTeamDao reads and fills directly. tid
 * and account are fixed by the constructor and have no setters.
 */
package com.netease.nimlib.superteam;

/**
 * A member of a super team, as stored in super_tuser.
 */
public class TeamInfo {

    String tid;

    String account;

    String nick;

    int type;

    String extension;

    long mute;

    public TeamInfo(String tid, String account) {
        this.tid = tid;
        this.account = account;
    }

    public String getTid() {
        return tid;
    }

    public String getAccount() {
        return account;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * This sets the extension field, which has no getter here; SuperTeamDao reads the field
     * directly.
     */
    public void setExtensionData(String extension) {
        this.extension = extension;
    }

    public void setMute(long mute) {
        this.mute = mute;
    }
}
