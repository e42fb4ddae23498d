/*
 * End-to-end Robolectric tests of the app's user journeys: sign-in, class lists, entering a class,
 * courseware paging, launch from a notification, logout, restored sign-in and server failures.
 * Each test gets a fresh AppDriver in setUp, which starts the test servers, and closes it in
 * tearDown. Tests that replace app partway through close the old driver first, so tearDown always
 * closes the newest one. signIn launches the app, fills in account and password, picks the role
 * radio button and taps login, leaving the driver settled on the resulting screen.
 */
package com.netease.nim.musiceducation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nim.musiceducation.business.activity.AboutActivity;
import com.netease.nim.musiceducation.business.activity.ClassActivity;
import com.netease.nim.musiceducation.business.activity.MainActivity;
import com.netease.nim.musiceducation.business.activity.StudentBanListActivity;
import com.netease.nim.musiceducation.business.activity.TeacherBanListActivity;
import com.netease.nim.musiceducation.business.activity.login.LoginActivity;
import com.netease.nim.musiceducation.protocol.DemoServerController;
import com.netease.nim.musiceducation.protocol.model.RoomInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    private AppDriver signIn(String account, String password, boolean teacher) {
        app.launch().type("edit_account", account).type("edit_password", password);
        return app.click(teacher ? "radio_teacher" : "radio_student").click("btn_login");
    }

    @Test
    public void firstLaunchShowsSignInAndWritesAppLog() throws Exception {
        app.launch();
        assertEquals(LoginActivity.class, app.current().getClass());
        // The file name carries today's date as yyyyMMdd, so a change of day between launch and
        // this check would miss the file.
        File log = new File(app.app.getFilesDir(), "app_log/demo_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("application start"));
    }

    @Test
    public void teacherSeesTodaysClassesWithEnterButtonOnlyToday() {
        signIn("teacher1", "123456", true);
        assertEquals(TeacherBanListActivity.class, app.current().getClass());
        List<String> today = app.texts();
        // Entries are checked through the texts a user sees, and <btn_class> is how texts reports
        // the enter button image.
        assertTrue(today.toString(), today.contains("李小明") && today.contains("钢琴基础班") && today.contains("<btn_class>"));
        String[] days = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        // Calendar numbers Sunday 1 through Saturday 7, and days starts at Sunday, so DAY_OF_WEEK
        // % 7 is tomorrow's index. Monday, 2, gives index 2, and Saturday, 7, gives 0.
        int other = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7; // tomorrow's tab
        List<String> tomorrow = app.click(days[other]).texts();
        // The same class appears on the next day's tab, but without the enter button.
        assertTrue(tomorrow.toString(), tomorrow.contains("钢琴基础班") && !tomorrow.contains("<btn_class>"));
    }

    @Test
    public void wrongPasswordShowsFailure() {
        signIn("teacher1", "wrong", true);
        assertEquals(LoginActivity.class, app.current().getClass());
        // The failure leaves the user on LoginActivity with the failure text as the latest toast.
        assertEquals(app.app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void studentEntersTodaysClassAndGetsQualityChoice() {
        signIn("student1", "123456", false);
        assertEquals(StudentBanListActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("王老师"));
        app.click("btn_class");
        assertEquals(MainActivity.class, app.current().getClass());
        // The class id reaches MainActivity as the banId extra, and the room is cached in
        // AppCache.
        assertEquals("B1001", app.current().getIntent().getStringExtra("banId"));
        assertEquals("student1", AppCache.getAccount());
        assertEquals("room1001", AppCache.getRoomInfo().getRoomId());
        assertTrue(app.texts().toString(), app.texts().contains("高保真音乐"));
    }

    @Test
    public void coursewareLoadsMoreAndOpensHubWithPick() throws Exception {
        signIn("teacher1", "123456", true);
        app.start(new Intent(app.app, ClassActivity.class));
        ListView list = (ListView) app.find("list_view");
        // The adapter counts one extra item for the loading footer, so 20 rows are showing after
        // the first page.
        assertEquals(20, list.getAdapter().getCount() - 1);
        app.appServer(false); // the network drops while loading more: the next scroll asks for the same page
        app.scrollToEnd();
        // With the server down no rows are added and the count stays at 20. After the restart the
        // next scroll loads 5 more, 25 in all.
        assertEquals(20, list.getAdapter().getCount() - 1);
        app.appServer(true);
        app.scrollToEnd();
        assertEquals(25, list.getAdapter().getCount() - 1);
        // Rows take positions 0 to 24, so position 25 is the footer.
        assertFalse(list.getAdapter().isEnabled(25)); // the loading footer is not a row
        app.click("第3课 车尔尼599");
        assertEquals(MainActivity.class, app.current().getClass());
        // The picked lesson's id reaches MainActivity as the bookId extra.
        assertEquals("3", app.current().getIntent().getStringExtra("bookId"));
        assertTrue(app.texts().contains("课件: 第3课 车尔尼599"));
    }

    @Test
    public void notificationTapWithOneMessageHandsItToMainScreen() {
        signIn("student1", "123456", false);
        ArrayList<String> messages = new ArrayList<>(Collections.singletonList("teacher1: 明天的课改到四点"));
        // open is used instead of start so the looper does not run, and the MainActivity intent
        // the launcher requested can be inspected before settle consumes it.
        app.open(app.launcher().putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", messages));
        Intent main = shadowOf(app.app).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(messages.get(0), main.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT"));
        assertEquals(StudentBanListActivity.class, app.settle().current().getClass());
    }

    @Test
    public void aboutThenLogoutReturnsToSignIn() {
        signIn("teacher1", "123456", true);
        app.menu("about_menu_btn");
        assertEquals(AboutActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("版本 1.0"));
        // back closes the about screen, so the logout menu item is pressed on the teacher's class
        // list.
        app.back().menu("logout_menu_btn");
        assertTrue(app.texts().contains("确认要注销吗"));
        app.click("注销");
        assertEquals(LoginActivity.class, app.current().getClass());
        assertNull(AppCache.getAccount());
        // Logout clears both the cached account and the saved token.
        assertEquals("", AuthPreferences.getUserToken());
    }

    @Test
    public void relaunchWithSavedSignInSkipsSignIn() throws Exception {
        signIn("student1", "123456", false);
        // close resets static state as a new process would, while the saved sign-in remains for
        // onCreate to restore.
        app.close();
        app = new AppDriver();
        app.app.onCreate(); // a new process: the Application restores the saved sign-in
        app.launch();
        assertEquals(StudentBanListActivity.class, app.current().getClass());
        assertEquals("student1", AppCache.getAccount());
    }

    @Test
    public void serverFailuresReachOnFailed() throws Exception {
        signIn("teacher1", "123456", true);
        final List<Object> answers = new ArrayList<>();
        DemoServerController.IHttpCallback<RoomInfo> cb = new DemoServerController.IHttpCallback<RoomInfo>() {
            public void onSuccess(RoomInfo info) {
                answers.add(info);
            }

            public void onFailed(int code, String msg) {
                answers.add(code);
            }
        };
        // The calls go straight to the controller, and their answers are gathered while settle
        // runs the looper.
        DemoServerController.getInstance().checkClassType("B1004", cb); // a class without a room
        DemoServerController.getInstance().checkClassType("B9999", cb); // no such class
        app.settle();
        app.close();
        // With the driver closed the server is down, so this request fails with code -1.
        DemoServerController.getInstance().checkClassType("B1001", cb); // server down
        app.settle();
        // A new driver is created so that tearDown has an open one to close.
        app = new AppDriver();
        // Answers arrive in call order: a missing room and a missing class both give 404, and the
        // down server gives -1.
        assertEquals("[404, 404, -1]", answers.toString());
    }
}
