package com.netease.nim.musiceducation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nim.musiceducation.business.activity.MainActivity;
import com.netease.nim.musiceducation.business.activity.RoomActivity;
import com.netease.nim.musiceducation.business.constant.NetStateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imserver.ImServer;
import imserver.OtherPhone;

@RunWith(RobolectricTestRunner.class)
public class AppRoomTest {

    @Test
    public void studentJoinsRoomSeesTeacherAndLeavesOnClassOver() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.launch().type("edit_account", "student1").type("edit_password", "123456");
            app.click("radio_student").click("btn_login").click("btn_class").click("高保真音乐");
            assertEquals(RoomActivity.class, app.current().getClass());
            assertTrue(app.texts().toString(), app.texts().contains("房间: room1001\n老师: teacher1\n身份: 学生"));

            OtherPhone teacher = new OtherPhone("teacher1");
            try {
                teacher.joinRoom("room1001");
                app.settle();
                assertTrue(app.texts().toString(), app.texts().contains("成员: student1, teacher1"));
                assertTrue(app.texts().toString(), app.texts().contains("网络状态: " + NetStateType.values()[0]));

                ImServer.sendCustomNotification("{\"command\":1,\"data\":{\"roomId\":\"room1002\"}}");
                app.settle();
                assertEquals(RoomActivity.class, app.current().getClass());
                ImServer.sendCustomNotification("{\"command\":1,\"data\":{\"roomId\":\"room1001\"}}");
                app.settle();
                assertEquals(MainActivity.class, app.current().getClass());
                assertEquals(null, AppCache.getRoomInfo());
            } finally {
                teacher.close();
            }
        }
    }
}
