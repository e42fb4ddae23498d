package com.netease.nim.musiceducation.business.helper;

import c.a.a.a_2;
import c.a.a.e;

import com.netease.nim.musiceducation.business.activity.login.LogoutHelper;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

public class CommandHelper {
    public static void showCommand(String channelId, CustomNotification message, CommandCallback commandCallback) {
        String content = message.getContent();

        try {
            e attach = a_2.a(content);
            if (attach.b("command") == 1){
                e data = attach.d("data");
                String messageRoomId = data.e("roomId");
                // Room info is cleared before the callback runs, and only when the message's
                // roomId equals channelId.
                if (channelId.equals(messageRoomId)){
                    LogoutHelper.clearRoomInfo();
                    commandCallback.onCommandReceived();
                }

            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so the callback is not invoked for that
            // message.
            e.printStackTrace();
        }
    }

    public interface  CommandCallback{
        void onCommandReceived();
    }
}
