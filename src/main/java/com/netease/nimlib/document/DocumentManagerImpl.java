/*
 * Implements DocumentManager on top of DocumentService. Each query sends the request and attaches
 * a Parser, which turns the JSON text of the answer into DMData before the caller's callback sees
 * it. delete needs no parsing and passes the caller's callback straight through. The single
 * instance lives in InstanceHolder.
 */
package com.netease.nimlib.document;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.document.DocumentManager;
import com.netease.nimlib.sdk.document.model.DMData;

import java.util.ArrayList;
import java.util.List;

public class DocumentManagerImpl extends DocumentManager {

    public static class InstanceHolder {
        /**
         * Created when InstanceHolder is first touched; class initialization makes that happen
         * once, even across threads.
         */
        public static final DocumentManagerImpl INSTANCE = new DocumentManagerImpl();
    }

    @Override
    public void delete(String token, RequestCallback<Void> callback) {
        // The token is sent as the document id.
        NIMClient.getService(DocumentService.class).delete(token).setCallback(callback);
    }

    @Override
    public void queryDocumentDataList(String token, int limit, final RequestCallback<List<DMData>> callback) {
        NIMClient.getService(DocumentService.class).queryDocumentList(token, limit).setCallback(new Parser<List<DMData>>(callback) {
            @Override
            List<DMData> parse(String json) {
                JSONArray array = JSON.parseArray(json);
                List<DMData> list = new ArrayList<>(array.size());
                for (int i = 0; i < array.size(); i++) {
                    // Each element is converted on its own, so the list keeps the server's order.
                    list.add(DMData.fromJson(array.getJSONObject(i)));
                }
                return list;
            }
        });
    }

    @Override
    public void querySingleDocumentData(String token, RequestCallback<DMData> callback) {
        NIMClient.getService(DocumentService.class).queryDocument(token).setCallback(new Parser<DMData>(callback) {
            @Override
            DMData parse(String json) {
                return DMData.fromJson(JSON.parseObject(json));
            }
        });
    }

    /**
     * Hands the caller the parsed answer; a parse failure arrives as an exception.
     */
    private abstract static class Parser<T> implements RequestCallback<String> {

        private final RequestCallback<T> callback;

        Parser(RequestCallback<T> callback) {
            this.callback = callback;
        }

        abstract T parse(String json);

        @Override
        public void onSuccess(String json) {
            // With no caller callback, the answer is not even parsed.
            if (callback == null) {
                return;
            }
            T result;
            try {
                result = parse(json);
            } catch (RuntimeException e) {
                callback.onException(e);
                return;
            }
            // The caller's onSuccess runs outside the try, so an exception it throws is not turned
            // into a call of its own onException.
            callback.onSuccess(result);
        }

        @Override
        public void onFailed(int code) {
            // Failure codes and exceptions pass through unchanged, with a null callback simply
            // ignored.
            if (callback != null) {
                callback.onFailed(code);
            }
        }

        @Override
        public void onException(Throwable exception) {
            if (callback != null) {
                callback.onException(exception);
            }
        }
    }
}
