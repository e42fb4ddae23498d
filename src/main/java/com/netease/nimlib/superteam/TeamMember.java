/*
 * A team record whose package-private fields SuperTeamDao reads and fills directly. id is set once
 * in the constructor and the rest through setters. selfMemberType is not a super_team column:
 * queryTeam loads it from the signed-in account's member row, and saveTeams never writes it.
 */
package com.netease.nimlib.superteam;

/**
 * A super team, as stored in super_team; the self member type comes from the account's own member row.
 */
public class TeamMember {

    String id;

    String name;

    int memberLimit;

    String announcement;

    String introduce;

    /**
     * verifyType and the mode fields are longs stored and read back unchanged; this class gives
     * their values no meaning.
     */
    long verifyType;

    String extension;

    String serverExtension;

    String icon;

    long muteMode;

    long inviteMode;

    long updateInfoMode;

    long updateExtensionMode;

    /**
     * Stored and returned as a whole long; no single bit is read here.
     */
    long bits;

    int selfMemberType;

    public TeamMember(String id) {
        this.id = id;
    }

    /**
     * A static setter that takes the target team as its first argument and changes only that
     * team's selfMemberType.
     */
    public static void setSelfMemberType(TeamMember team, int selfMemberType) {
        team.selfMemberType = selfMemberType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSelfMemberType() {
        return selfMemberType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMemberLimit(int memberLimit) {
        this.memberLimit = memberLimit;
    }

    public void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public void setVerifyType(long verifyType) {
        this.verifyType = verifyType;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setServerExtension(String serverExtension) {
        this.serverExtension = serverExtension;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMuteMode(long muteMode) {
        this.muteMode = muteMode;
    }

    public void setInviteMode(long inviteMode) {
        this.inviteMode = inviteMode;
    }

    public void setUpdateInfoMode(long updateInfoMode) {
        this.updateInfoMode = updateInfoMode;
    }

    public void setUpdateExtensionMode(long updateExtensionMode) {
        this.updateExtensionMode = updateExtensionMode;
    }

    public void setBits(long bits) {
        this.bits = bits;
    }
}
