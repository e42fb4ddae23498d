package imserver;

// Stand-in for the IM link's handling of super-team notifications: hands their data to SuperTeamHelper.

import com.netease.nimlib.protocol.notify.data.TeamNotifyData;
import com.netease.nimlib.superteam.SuperTeamDao;
import com.netease.nimlib.superteam.SuperTeamHelper;
import com.netease.nimlib.superteam.TeamInfo;
import com.netease.nimlib.superteam.TeamMember;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SuperTeamPush {

    private SuperTeamPush() {
    }

    /** Team fields by tag (3 name, 12 member limit, 14 announcement ...); an unknown team is stored first, unannounced. */
    public static void teamUpdated(String tid, JSONObject tags, String operator) {
        if (SuperTeamDao.queryTeam(tid) == null) {
            SuperTeamDao.saveTeams(Collections.singletonList(new TeamMember(tid)));
        }
        SuperTeamHelper.applyTeamUpdate(tid, SuperTeamHelper.toNotifyData(tags), operator);
    }

    /** New members, each by tag: 1 tid, 3 account, 5 nick, 7 type, 12 extension, 13 mute. */
    public static void membersAdded(List<JSONObject> members, String operator) {
        ArrayList<TeamInfo> list = new ArrayList<>();
        for (JSONObject json : members) {
            TeamNotifyData data = SuperTeamHelper.toNotifyData(json);
            TeamInfo member = new TeamInfo(data.getString(1), data.getString(3));
            member.setNick(data.getString(5));
            member.setType(data.getInt(7));
            member.setExtensionData(data.getString(12));
            member.setMute(data.getLong(13));
            list.add(member);
        }
        SuperTeamHelper.updateMembers(list, operator);
    }

    /** A member's changed fields by tag, with 1 tid and 3 account. */
    public static void memberUpdated(JSONObject tags, String operator) {
        SuperTeamHelper.updateMember(SuperTeamHelper.toNotifyData(tags), operator);
    }

    public static void membersRemoved(String tid, List<String> accounts, String operator) {
        SuperTeamHelper.removeMembers(tid, accounts, operator);
    }

    /** This account left (or was taken out of) the team. */
    public static void teamLeft(String tid, String account, boolean inviteSelf) {
        SuperTeamHelper.clearTeam(tid, account, inviteSelf, true);
    }
}
