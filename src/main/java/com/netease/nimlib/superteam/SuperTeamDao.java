/*
 * Stores super teams and their members in the account's SQLite database through NimDatabase. Every
 * write goes through replace, which inserts a row or, where a unique key already matches, replaces
 * the whole row. Member removal rewrites the row with valid '0' instead of deleting it, and member
 * reads match only valid '1'. queryTeam adds the signed-in account's own member type, read from
 * super_tuser, to the team row. A team read after its members are saved therefore reports the
 * current self type.
 */
package com.netease.nimlib.superteam;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.database.NimDatabase;

import java.util.List;

/**
 * Super teams (super_team) and their members (super_tuser) in the account's database. Rows are
 * flagged invalid ('0') rather than deleted.
 */
public class SuperTeamDao {

    private static NimDatabase db() {
        return DatabaseManager.getInstance().getDatabase();
    }

    /**
     * A valid member row, or null.
     */
    public static TeamInfo queryMember(String tid, String account) {
        // tid and account are bound as parameters. try-with-resources closes the cursor on every
        // path, including the early null return.
        try (Cursor c = db().rawQuery("SELECT nick, type, extension, mute FROM super_tuser WHERE tid=? AND account=? AND valid='1'", tid, account)) {
            if (!c.moveToFirst()) {
                return null;
            }
            TeamInfo member = new TeamInfo(tid, account);
            // Column indexes follow the SELECT order: nick 0, type 1, extension 2, mute 3.
            // Reordering the query means changing these too.
            member.nick = c.getString(0);
            member.type = c.getInt(1);
            member.extension = c.getString(2);
            member.mute = c.getLong(3);
            return member;
        }
    }

    public static void saveMembers(List<TeamInfo> members) {
        for (TeamInfo member : members) {
            saveMember(member, "1");
        }
    }

    /**
     * Only a currently valid member is rewritten. queryMember returns null for an absent or
     * already removed row, so a second removal does nothing. The rewrite keeps the stored nick,
     * type, extension and mute.
     */
    public static void removeMember(String tid, String account) {
        TeamInfo member = queryMember(tid, account);
        if (member != null) {
            saveMember(member, "0");
        }
    }

    /**
     * Every column is written, so fields left unset in the TeamInfo, null or 0, overwrite the
     * stored values.
     */
    private static void saveMember(TeamInfo member, String valid) {
        ContentValues values = new ContentValues();
        values.put("tid", member.tid);
        values.put("account", member.account);
        values.put("nick", member.nick);
        values.put("type", member.type);
        values.put("extension", member.extension);
        values.put("mute", member.mute);
        values.put("valid", valid);
        db().replace("super_tuser", null, values);
    }

    /**
     * The type of the signed-in account's own member row; 0 when it has none.
     */
    public static int querySelfMemberType(String tid) {
        // A missing member row, or one marked valid '0', gives 0.
        try (Cursor c = db().rawQuery("SELECT type FROM super_tuser WHERE tid=? AND account=? AND valid='1'", tid, String.valueOf(SdkContext.getAccount()))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public static TeamMember queryTeam(String tid) {
        try (Cursor c = db().rawQuery("SELECT name, member_limit, announcement, introduce, verify_type, extension,"
                + " server_extension, icon, mute_mode, invite_mode, update_info_mode, update_extension_mode, bits"
                + " FROM super_team WHERE id=?", tid)) {
            if (!c.moveToFirst()) {
                return null;
            }
            TeamMember team = new TeamMember(tid);
            team.name = c.getString(0);
            team.memberLimit = c.getInt(1);
            team.announcement = c.getString(2);
            team.introduce = c.getString(3);
            team.verifyType = c.getLong(4);
            team.extension = c.getString(5);
            team.serverExtension = c.getString(6);
            team.icon = c.getString(7);
            team.muteMode = c.getLong(8);
            team.inviteMode = c.getLong(9);
            team.updateInfoMode = c.getLong(10);
            team.updateExtensionMode = c.getLong(11);
            team.bits = c.getLong(12);
            // This runs a second query while the team cursor is still open. The value comes from
            // super_tuser, not from super_team.
            team.selfMemberType = querySelfMemberType(tid);
            return team;
        }
    }

    /**
     * Each team is written with its own replace call, one after another.
     */
    public static void saveTeams(List<TeamMember> teams) {
        for (TeamMember team : teams) {
            ContentValues values = new ContentValues();
            values.put("id", team.id);
            values.put("name", team.name);
            values.put("member_limit", team.memberLimit);
            values.put("announcement", team.announcement);
            values.put("introduce", team.introduce);
            values.put("verify_type", team.verifyType);
            values.put("extension", team.extension);
            values.put("server_extension", team.serverExtension);
            values.put("icon", team.icon);
            values.put("mute_mode", team.muteMode);
            values.put("invite_mode", team.inviteMode);
            values.put("update_info_mode", team.updateInfoMode);
            values.put("update_extension_mode", team.updateExtensionMode);
            values.put("bits", team.bits);
            // The flags are read first because replace rewrites the entire row and the values set
            // above do not carry them. Example: a stored team with valid_flag '0' still has '0'
            // after saveTeams, while a new id gets '1' for both flags.
            try (Cursor c = db().rawQuery("SELECT valid_flag, member_flag FROM super_team WHERE id=?", team.id)) {
                boolean stored = c.moveToFirst(); // an update keeps the stored flags
                values.put("valid_flag", stored ? c.getString(0) : "1");
                values.put("member_flag", stored ? c.getString(1) : "1");
            }
            db().replace("super_team", null, values);
        }
    }
}
