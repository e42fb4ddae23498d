/*
 * Applies super team notifications to the local store and tells observers about each change.
 * toNotifyData turns a notification's JSON attachment into integer-keyed TeamNotifyData, and
 * updateMember and applyTeamUpdate copy only the fields present onto a stored member or team
 * record, save it through SuperTeamDao and announce it through SuperTeamNotifier. Member updates
 * first go through syncSelfMemberType, so a change to the current account's own member type also
 * reaches the team record and team listeners. clearTeam marks a team and all its members invalid
 * with direct SQL rather than deleting rows.
 */
package com.netease.nimlib.superteam;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.database.util.SqlUtil;
import com.netease.nimlib.log.sdk.wrapper.NimLog;
import com.netease.nimlib.observer.SuperTeamNotifier;
import com.netease.nimlib.protocol.notify.data.TeamNotifyData;
import com.netease.nimlib.sync.TimeTagStore;
import com.netease.nimlib.util.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final public class SuperTeamHelper {

    /**
     * 系统通知消息结构转成TeamNotifyData
     */
    public static TeamNotifyData toNotifyData(JSONObject attachInfo) {
        TeamNotifyData data = new TeamNotifyData();
        Iterator<String> keys = attachInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every JSON key must be a decimal integer string, otherwise Integer.parseInt throws
            // and no data is returned; each value is stored as the string JsonUtil.getString
            // yields.
            data.put(Integer.parseInt(key), JsonUtil.getString(attachInfo, key));
        }
        return data;
    }
    
    /**
     * 更新群成员信息，保存到数据库，并通知使用者，相应字段数据发生变化
     *
     * @param data     通知数据
     * @param operator 操作者
     */
    public static void updateMember(TeamNotifyData data, String operator) {
        // Keys 1 and 3 select the stored member record; when none is stored the notification is
        // dropped with no save and no notification.
        final TeamInfo team = SuperTeamDao.queryMember(data.getString(1), data.getString(3));
        if (team != null) {
            // Only keys present overwrite a field, so a notification carrying just key 5 changes
            // the nick and leaves type, extension and mute as stored.
            if (data.has(5)) {
                team.setNick(data.getString(5));
            }
            if (data.has(7)) {
                team.setType(data.getInt(7));
            }
            if (data.has(12)) {
                team.setExtensionData(data.getString(12));
            }
            if (data.has(13)) {
                team.setMute(data.getLong(13));
            }

            // 成员字段更新保存本地，并通知使用者
            syncSelfMemberType(team,operator);
            List<TeamInfo> list = new ArrayList<>(1);
            list.add(team);
            SuperTeamDao.saveMembers(list);
            SuperTeamNotifier.notifyMemberUpdate(team, operator);
        }
    }
    
    /**
     * 保存群信息到数据库，并通知使用者，相应字段发生变化
     *
     * @param member   群信息
     * @param operator 操作者
     */
    public static void updateTeam(TeamMember member, String operator) {
        // Carries the locally stored self member type onto the team before saving, so the saved
        // record keeps the current value rather than whatever the passed object held.
        TeamMember.setSelfMemberType(member, SuperTeamDao.querySelfMemberType(member.getId()));
        List<TeamMember> list = new ArrayList<>(1);
        list.add(member);
        SuperTeamDao.saveTeams(list);
        SuperTeamNotifier.notifyTeamUpdate(member, operator);
    }


    /**
     * 如果是自己的成员信息且与本地记录不一致，则刷新群信息中的对应字段并通知使用者
     *
     * @param team     成员信息
     * @param operator 操作者
     */
    public static void syncSelfMemberType(TeamInfo team, String operator) {
        // Only the logged-in account's own record matters; other members' changes never touch the
        // team record, and the adjusted team is notified here but not saved.
        if (team.getAccount().equals(SdkContext.getAccount())) {
            if (SuperTeamDao.querySelfMemberType(team.getTid()) != team.getType()) {
                TeamMember member = SuperTeamDao.queryTeam(team.getTid());
                if (member != null) {
                    TeamMember.setSelfMemberType(member,team.getType());
                    SuperTeamNotifier.notifyTeamUpdate(member, operator);
                }
            }
        }
    }

    /**
     * Batch form of updateMember: the self-type check runs per member, then the whole list is
     * saved in one call and announced in one notification.
     */
    public static void updateMembers(ArrayList<TeamInfo> teams, String operator) {
        for (TeamInfo team : teams) {
            syncSelfMemberType(team, operator);
        }
        SuperTeamDao.saveMembers(teams);
        SuperTeamNotifier.notifyMembersUpdate(teams, operator);
    }

    /**
     * 移除群人员成员
     *
     * @param tid      群id
     * @param account  群成员帐号
     * @param operator 操作者
     */
    public static void removeMember(String tid, String account, String operator) {
        // The row is removed before observers hear of it; nothing checks that the member existed.
        SuperTeamDao.removeMember(tid, account);
        SuperTeamNotifier.notifyMemberRemove(tid, account, operator);
    }

    public static void applyTeamUpdate(String tid, TeamNotifyData data, String operator) {
        TeamMember member = SuperTeamDao.queryTeam(tid);
        // An update for a team not stored locally is ignored.
        if (member == null) {
            return;
        }
        // 根据通知中的字段逐个更新群信息
        for (int i = 0; i < data.entries.size(); i++) {
            int key = data.getKey(i);
            switch (key) {
                case 3:
                    member.setName(data.getValueAt(i));
                    break;
                case 12:
                    member.setMemberLimit(data.getInt(key));
                    break;
                case 14:
                    member.setAnnouncement(data.getValueAt(i));
                    break;
                case 15:
                    member.setIntroduce(data.getValueAt(i));
                    break;
                case 16:
                    member.setVerifyType(data.getLong(key));
                    break;
                case 18:
                    member.setExtension(data.getValueAt(i));
                    break;
                case 19:
                    member.setServerExtension(data.getValueAt(i));
                    break;
                case 20:
                    member.setIcon(data.getValueAt(i));
                    break;
                case 21:
                    member.setMuteMode(data.getLong(key));
                    break;
                case 22:
                    member.setInviteMode(data.getLong(key));
                    break;
                case 23:
                    member.setUpdateInfoMode(data.getLong(key));
                    break;
                case 24:
                    member.setUpdateExtensionMode(data.getLong(key));
                    break;
                case 101:
                    member.setBits(data.getLong(key));
                    break;
                default:
                    break;
            }
        }
        // A single save and notification covers all fields changed above.
        updateTeam(member, operator);
    }

    /**
     * isInviteSelf chooses the flag: true sets valid_flag to '0', false sets member_flag to '0';
     * either way tid is escaped before going into the quoted SQL literal and the time tag is set
     * to 0.
     */
    public static void clearTeam(final String tid, final String account, final boolean isInviteSelf, final boolean sendNotify) {
        TimeTagStore.saveTimeTag(tid, 0L);
        if (isInviteSelf) {
            String sql = "UPDATE super_team set valid_flag='0' where id='" + SqlUtil.escape(tid) + "'";
            DatabaseManager.getInstance().getDatabase().execSQL(sql);
            NimLog.info("SuperTeamDBHelper", "delete " + "super_team" + " id = " + tid);
        } else {
            // 自己主动退群，更新群信息数据库，退群标记
            String sql = "UPDATE super_team set member_flag='0' where id='" + SqlUtil.escape(tid) + "'";
            DatabaseManager.getInstance().getDatabase().execSQL(sql);
            NimLog.info("SuperTeamDBHelper", "quit super id = " + tid);
        }
        TimeTagStore.saveTimeTag(tid, 0L);
        // 清除群成员
        String sql = "update super_tuser set valid='0' where tid='" + SqlUtil.escape(tid) + "'";
        DatabaseManager.getInstance().getDatabase().execSQL(sql);
        NimLog.info("SuperTeamDBHelper", "clear team  member, tid is " + tid);

        if (sendNotify) {
            // Queried after the flags are cleared; the row itself still exists because only its
            // flags changed. A team never stored is not announced.
            final TeamMember team = SuperTeamDao.queryTeam(tid);
            if (team != null) {
                SuperTeamNotifier.notifyTeamRemove(team, account);
            }
        }
    }

    /**
     * One delete and one removal notification per account, in list order; an empty list does
     * nothing.
     */
    public static void removeMembers(String tid, List<String> accounts, String operator) {
        for (String account : accounts) {
            removeMember(tid, account, operator);
        }
    }
}
