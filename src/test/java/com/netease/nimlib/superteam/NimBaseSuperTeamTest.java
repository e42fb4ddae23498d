/*
 * Applies super-team push notifications through SuperTeamPush and checks both the stored rows and
 * the order of SuperTeamNotifier events. row() runs a raw query on the SDK database and joins the
 * first row's columns with commas, so each assert compares a whole row as one string. The SDK is
 * initialised and teacher1 logged in before any push is applied.
 */
package com.netease.nimlib.superteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.netease.nim.musiceducation.common.utils.MD5;
import com.netease.nimlib.SdkContext;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.observer.SuperTeamNotifier;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import imserver.SuperTeamPush;

@RunWith(RobolectricTestRunner.class)
public class NimBaseSuperTeamTest {

    /**
     * Only the first row is read; with no rows, moveToFirst returns false and getString throws, so
     * every query here targets a row the pushes have created.
     */
    private static String row(String sql, String... args) {
        try (Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args)) {
            c.moveToFirst();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // A null column is appended as the text null by StringBuilder.
                sb.append(i > 0 ? "," : "").append(c.getString(i));
            }
            return sb.toString();
        }
    }

    @Test
    public void notificationsChangeTheTablesAndTellObservers() throws Exception {
        SdkContext.init(RuntimeEnvironment.getApplication(), "appkey", null);
        NIMClient.getService(AuthService.class).login(new LoginInfo("teacher1", MD5.getStringMD5("123456")));
        ShadowLooper.idleMainLooper();
        final List<String> events = new ArrayList<>();
        // Each observer turns a notification into one line of events; the expected list at the end
        // fixes both the content and the order.
        Observer<List<TeamMember>> teamUpdate = l -> events.add("team " + l.get(0).getName() + " self=" + l.get(0).getSelfMemberType());
        Observer<List<TeamInfo>> memberUpdate = l -> events.add("members " + l.size() + " " + l.get(0).getNick());
        Observer<TeamInfo> memberRemove = m -> events.add("removed " + m.getAccount());
        Observer<TeamMember> teamRemove = t -> events.add("left " + t.getId());
        SuperTeamNotifier.observeTeamUpdate(teamUpdate, true);
        SuperTeamNotifier.observeMemberUpdate(memberUpdate, true);
        SuperTeamNotifier.observeMemberRemove(memberRemove, true);
        SuperTeamNotifier.observeTeamRemove(teamRemove, true);

        // The row assert further down shows the team name and member limit taken from this push;
        // the remaining key has no checked effect.
        SuperTeamPush.teamUpdated("t1", new JSONObject("{\"3\":\"钢琴班\",\"12\":\"50\",\"99\":\"x\"}"), "teacher1");
        List<JSONObject> added = new ArrayList<>();
        added.add(new JSONObject("{\"1\":\"t1\",\"3\":\"student1\",\"5\":\"小明\",\"7\":\"0\"}"));
        added.add(new JSONObject("{\"1\":\"t1\",\"3\":\"teacher1\",\"7\":\"1\"}"));
        SuperTeamPush.membersAdded(added, "teacher1");
        // The update replaces the nickname and sets one more column, while the type stored by the
        // add push is kept, as the next row shows.
        SuperTeamPush.memberUpdated(new JSONObject("{\"1\":\"t1\",\"3\":\"student1\",\"5\":\"李小明\",\"13\":\"1\"}"), "teacher1");
        assertEquals("李小明,0,1,1", row("SELECT nick, type, mute, valid FROM super_tuser WHERE tid=? AND account=?", "t1", "student1"));
        // After removal, queryMember finds nothing, while the team row keeps its valid and member
        // flags at 1.
        SuperTeamPush.membersRemoved("t1", List.of("student1"), "teacher1");
        assertNull(SuperTeamDao.queryMember("t1", "student1"));
        assertEquals("钢琴班,50,1,1", row("SELECT name, member_limit, valid_flag, member_flag FROM super_team WHERE id=?", "t1"));
        SuperTeamPush.teamLeft("t1", "teacher1", false);
        // After teacher1 leaves, member_flag is 0 and the max over valid is 0, so no member row is
        // valid any more, yet valid_flag stays 1.
        assertEquals("1,0,0", row("SELECT valid_flag, member_flag, (SELECT max(valid) FROM super_tuser WHERE tid=?) FROM super_team WHERE id=?", "t1", "t1"));
        // A later update still renames the team but leaves member_flag at 0, and its event reports
        // self type 0.
        SuperTeamPush.teamUpdated("t1", new JSONObject("{\"3\":\"Holiday notice\"}"), "teacher1");
        assertEquals("Holiday notice,1,0", row("SELECT name, valid_flag, member_flag FROM super_team WHERE id=?", "t1"));
        SuperTeamPush.teamLeft("t9", "teacher1", true); // not stored: no one hears of it
        // Idling runs any notifier work posted to the main looper before the event list is
        // compared.
        ShadowLooper.idleMainLooper();

        // Two team lines come first: one from the team update, and one with self type 1 after the
        // add push; the add then reports both members and the update one.
        assertEquals(List.of("team 钢琴班 self=0", "team 钢琴班 self=1", "members 2 小明",
                "members 1 李小明", "removed student1", "left t1", "team Holiday notice self=0"), events);
        // Registration uses static methods, so the observers are removed to keep them out of later
        // tests.
        SuperTeamNotifier.observeTeamUpdate(teamUpdate, false);
        SuperTeamNotifier.observeMemberUpdate(memberUpdate, false);
        SuperTeamNotifier.observeMemberRemove(memberRemove, false);
        SuperTeamNotifier.observeTeamRemove(teamRemove, false);
    }
}
