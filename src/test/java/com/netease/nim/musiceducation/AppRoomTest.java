/*
 * Drives the app as a student through AppDriver: sign in, open a lesson room, let OtherPhone join
 * as teacher1, then check the member list, the speaker reports on both sides and the network state
 * line. It then sends two custom notifications with command 1. The one naming another room leaves
 * the room screen open. The one naming the current room returns to MainActivity and clears the
 * room info in AppCache. The microphone source and the teacher phone are released in finally, so a
 * failed assertion does not leave them set for later tests.
 */
package com.netease.nim.musiceducation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nim.musiceducation.business.activity.MainActivity;
import com.netease.nim.musiceducation.business.activity.RoomActivity;
import com.netease.nim.musiceducation.business.constant.NetStateType;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.LockSupport;

import imserver.AVChatServer;
import imserver.ImServer;
import imserver.OtherPhone;

@RunWith(RobolectricTestRunner.class)
public class AppRoomTest {

    @Test
    @SuppressWarnings("unchecked")
    public void studentJoinsRoomSeesTeacherAndLeavesOnClassOver() throws Exception {
        // try-with-resources closes the driver even when an assertion fails part-way.
        try (AppDriver app = new AppDriver()) {
            app.launch().type("edit_account", "student1").type("edit_password", "123456");
            app.click("radio_student").click("btn_login").click("btn_class").click("高保真音乐");
            assertEquals(RoomActivity.class, app.current().getClass());
            // The message argument prints every visible text, so a failure shows which screen was
            // actually reached.
            assertTrue(app.texts().toString(), app.texts().contains("房间: room1001\n老师: teacher1\n身份: 学生"));

            // both microphones hear a tone; each side's speaker report gives the other a level
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                // Each read sleeps about 10 ms and then writes a sine wave of amplitude 30 into
                // the odd bytes, which are the high byte of each 16-bit little-endian sample, so
                // the microphone yields non-silent audio at a steady pace. The i + 1 bound keeps
                // an odd-sized buffer from being written past its end.
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    LockSupport.parkNanos(10_000_000);
                    for (int i = offset; i + 1 < offset + size; i += 2) {
                        data[i + 1] = (byte) (30 * Math.sin(i * 0.1));
                    }
                    return size;
                }
            });
            // A copy-on-write set, because engine callbacks add to it while the test thread reads
            // it.
            Set<String> heard = new CopyOnWriteArraySet<>();
            // The proxy answers every observer method but records only the account keys of
            // onReportSpeaker. Methods returning boolean get TRUE, because returning null for a
            // primitive boolean return would throw.
            AVChatManager.getInstance().observeAVChatState((AVChatStateObserverLite) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{AVChatStateObserverLite.class}, (proxy, method, args) -> {
                        if (method.getName().equals("onReportSpeaker")) {
                            heard.addAll(((Map<String, Integer>) args[0]).keySet());
                        }
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }), true);
            OtherPhone teacher = new OtherPhone("teacher1");
            try {
                teacher.joinRoom("room1001");
                // Settling after each action from the other side lets the app process it before
                // its screen is read.
                app.settle();
                assertTrue(app.texts().toString(), app.texts().contains("成员: student1, teacher1"));
                assertTrue(heard.toString(), heard.contains("teacher1"));
                // The teacher's phone logs "heard:" plus the uid that AVChatServer assigns to
                // student1, which checks that audio flows in the other direction too.
                assertTrue(teacher.events.toString(), teacher.events.contains("heard:" + AVChatServer.uidOf("student1")));
                assertTrue(app.texts().toString(), app.texts().contains("网络状态: " + NetStateType.values()[0]));

                // Command 1 for a room the student is not in must leave the current screen alone.
                ImServer.sendCustomNotification("{\"command\":1,\"data\":{\"roomId\":\"room1002\"}}");
                app.settle();
                assertEquals(RoomActivity.class, app.current().getClass());
                ImServer.sendCustomNotification("{\"command\":1,\"data\":{\"roomId\":\"room1001\"}}");
                app.settle();
                assertEquals(MainActivity.class, app.current().getClass());
                assertEquals(null, AppCache.getRoomInfo());
            } finally {
                teacher.close();
                ShadowAudioRecord.clearSource();
            }
        }
    }
}
