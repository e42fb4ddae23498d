package imserver;

// Stand-in for the IM server: accounts of stubs/data/school.json, signed-in account, pushed events; the other side's API.

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkContext;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public final class ImServer {

    static final ObserverSet<StatusCode> onlineStatusObservers = new ObserverSet<>();

    static final ObserverSet<CustomNotification> customNotificationObservers = new ObserverSet<>();

    static final ObserverSet<List<Event>> eventObservers = new ObserverSet<>();

    /** Event type of an account's online state, and its values. */
    public static final int EVENT_ONLINE_STATE = 1, ONLINE = 1, OFFLINE = 2;

    private ImServer() {
    }

    /** The data folder: system property "stubs.data", else stubs/data under the working directory. */
    public static File dataDir() {
        return new File(System.getProperty("stubs.data", "stubs/data"));
    }

    /** A JSON file of the data folder, or an empty object when it can't be read. */
    static JSONObject readData(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(new File(dataDir(), name).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The "users" entry of the account, or null. */
    static JSONObject findUser(String account) {
        try {
            JSONArray users = readData("school.json").getJSONArray("users");
            for (int i = 0; users != null && i < users.size(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("account").equals(account)) {
                    return user;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void setStatus(String account, StatusCode status) {
        String previous = SdkContext.getAccount();
        SdkContext.setAccount(account);
        onlineStatusObservers.notify(status);
        if (previous != null && !previous.equals(account)) {
            publishOnlineState(previous, false);
        }
        if (account != null) {
            publishOnlineState(account, true);
        }
    }

    /** An account (this client's or another phone's) signs in or out: subscribers hear its online-state event. */
    public static void publishOnlineState(String account, boolean online) {
        Event event = new Event(EVENT_ONLINE_STATE, online ? ONLINE : OFFLINE, account, null, System.currentTimeMillis());
        eventObservers.notify(Collections.singletonList(event));
    }

    /** The server ends the signed-in session: KICKOUT or KICK_BY_OTHER_CLIENT. */
    public static void kickOut(StatusCode status) {
        setStatus(null, status);
    }

    /** Another client sends a custom notification to this one. */
    public static void sendCustomNotification(String content) {
        CustomNotification notification = new CustomNotification();
        notification.setContent(content);
        customNotificationObservers.notify(notification);
    }
}
