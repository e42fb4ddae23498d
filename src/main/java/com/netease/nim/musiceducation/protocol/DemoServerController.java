/*
 * Client for the app server. Each call builds a URL from the server address resource and encoded
 * query values, then fetches it on a single background thread. The JSON body's code, msg and data
 * are read, and data goes through a parser. Every outcome is delivered on the main thread: a
 * non-null result goes to onSuccess, and anything else goes to onFailed. The failure code is the
 * server's own non-200 code, 404 when the parser yields nothing, or -1 for any exception.
 */
package com.netease.nim.musiceducation.protocol;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nim.musiceducation.protocol.model.ClassInfo;
import com.netease.nim.musiceducation.protocol.model.JsonObject2Model;
import com.netease.nim.musiceducation.protocol.model.RoomInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用服务器接口：课件列表、老师/学生课表、课堂房间信息
 */
public class DemoServerController {
    private static final int RESULT_CODE_SUCCESS = 200;
    private static final int RESULT_CODE_NO_ROOM = 404;

    private static final DemoServerController instance = new DemoServerController();

    /**
     * One thread runs the requests one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static DemoServerController getInstance() {
        return instance;
    }

    public interface IHttpCallback<T> {
        void onSuccess(T t);

        void onFailed(int code, String errorMsg);
    }

    /**
     * Turns the JSON data field into the result; returning null makes get report 404.
     */
    private interface Parser<T> {
        T parse(Object data);
    }

    public void getBookList(String accid, String page, String size, IHttpCallback<List> callback) {
        // A null accid skips the network entirely. An empty list is non-null, so onSuccess
        // receives it with no server call.
        if (accid == null) {
            post(callback, new ArrayList(), 0, null);
            return;
        }
        get("book/list?accid=" + encode(accid) + "&page=" + encode(page) + "&size=" + encode(size), listParser(), callback);
    }

    public void getTeacherBanList(String accid, String date, IHttpCallback<List> callback) {
        getBanList("ban/teacher", accid, date, callback);
    }

    public void getStudentBanList(String accid, String date, IHttpCallback<List> callback) {
        getBanList("ban/student", accid, date, callback);
    }

    /**
     * The teacher and student lists differ only in path. For example, path "ban/teacher" with
     * accid "a" and date "d" becomes "ban/teacher?accid=a&date=d".
     */
    private void getBanList(String path, String accid, String date, IHttpCallback<List> callback) {
        if (accid == null) {
            post(callback, new ArrayList(), 0, null);
            return;
        }
        get(path + "?accid=" + encode(accid) + "&date=" + encode(date), listParser(), callback);
    }

    public void checkClassType(String banId, IHttpCallback<RoomInfo> callback) {
        get("ban/room?banId=" + encode(banId), new Parser<RoomInfo>() {
            @Override
            public RoomInfo parse(Object data) {
                ClassInfo classInfo = (ClassInfo) JsonObject2Model.parseJsonObjectToModel((JSONObject) data, ClassInfo.class);
                // A zero total, or a list that is empty or missing, means the class has no room;
                // this is reported as 404 "没有课堂".
                if (classInfo.getTotal() == 0 || classInfo.getList() == null || classInfo.getList().isEmpty()) {
                    return null;
                }
                // Only the first room in the list is used.
                return classInfo.getList().get(0);
            }
        }, callback);
    }

    private static Parser<List> listParser() {
        return new Parser<List>() {
            @Override
            public List parse(Object data) {
                // fastjson 的 JSONArray 即是 List，元素为 JSONObject
                return (List) data;
            }
        };
    }

    private <T> void get(final String path, final Parser<T> parser, final IHttpCallback<T> callback) {
        // The URL is built on the caller's thread, which needs AppCache's context to be set.
        final String url = AppCache.getContext().getString(R.string.app_server_address) + path;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = JSON.parseObject(request(url));
                    int code = body.getIntValue("code");
                    // Any server code other than 200 goes straight to onFailed, together with the
                    // server's msg.
                    if (code != RESULT_CODE_SUCCESS) {
                        post(callback, null, code, body.getString("msg"));
                        return;
                    }
                    T result = parser.parse(body.get("data"));
                    if (result == null) {
                        post(callback, null, RESULT_CODE_NO_ROOM, "没有课堂");
                    } else {
                        post(callback, result, 0, null);
                    }
                } catch (Exception e) {
                    // Network errors, HTTP error statuses, parse failures and cast failures all
                    // land here. String.valueOf turns a missing message into "null".
                    post(callback, null, -1, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private static String request(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds: five seconds to connect and ten seconds to wait for
        // data.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // getInputStream throws for HTTP error statuses, and get turns that into code -1.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts the callback to the main looper so activities can touch views. Only the result decides
     * the branch, so code and msg matter only on failure.
     */
    private <T> void post(final IHttpCallback<T> callback, final T result, final int code, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailed(code, msg);
                }
            }
        });
    }

    private static String encode(String value) {
        try {
            // String.valueOf makes a null value appear as the text "null" in the query. As an
            // example of the encoding, "a b" becomes "a+b".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (Exception e) {
            // If encoding throws, the value goes into the URL unencoded.
            return value;
        }
    }
}
