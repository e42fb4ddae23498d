/*
 * Reads a custom notification's JSON content and, if it carries command 1 for the given room,
 * clears the stored room info and then invokes the callback. Other commands, other rooms and parse
 * errors are ignored, and exceptions are printed rather than thrown.
 */
package com.netease.nim.musiceducation.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.netease.nim.musiceducation.business.activity.login.LogoutHelper;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

public class CommandHelper {
    public static void showCommand(String channelId, CustomNotification message, CommandCallback commandCallback) {
        String content = message.getContent();

        try {
            JSONObject attach = JSON.parseObject(content);
            if (attach.getIntValue("command") == 1){
                JSONObject data = attach.getJSONObject("data");
                String messageRoomId = data.getString("roomId");
                // A null channelId, or a payload without a data object, throws here, and the catch
                // below swallows it.
                if (channelId.equals(messageRoomId)){
                    LogoutHelper.clearRoomInfo();
                    commandCallback.onCommandReceived();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface  CommandCallback{
        void onCommandReceived();
    }
}
