/*
 * Tests DocumentManager requests and account event subscription from the caller's side. The first
 * test issues seven requests, idles the main looper once, then compares the results in request
 * order; callback() turns each outcome into one string. The second test signs student1 in and out
 * with an event observer registered and expects one event per transition.
 */
package com.netease.nimlib.document;

import static org.junit.Assert.assertEquals;

import com.netease.nim.musiceducation.common.utils.MD5;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.document.DocumentManager;
import com.netease.nimlib.sdk.document.model.DMDocTransQuality;
import com.netease.nimlib.sdk.document.model.DMData;
import com.netease.nimlib.sdk.event.EventSubscribeServiceObserver;
import com.netease.nimlib.sdk.event.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NimBaseDocumentEventTest {

    private final List<String> results = new ArrayList<>();

    /**
     * A DMData becomes its name, file type and number of high-quality page URLs. A List becomes
     * its doc ids separated by spaces. Anything else, including a null result, becomes "ok".
     */
    private <T> RequestCallback<T> callback() {
        return new RequestCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (result instanceof DMData) {
                    DMData d = (DMData) result;
                    results.add(d.getDocName() + " " + d.getFileType() + " " + d.getPageUrls(DMDocTransQuality.HIGH).size());
                } else if (result instanceof List) {
                    StringBuilder sb = new StringBuilder();
                    for (Object d : (List<?>) result) {
                        sb.append(((DMData) d).getDocId()).append(' ');
                    }
                    results.add(sb.toString().trim());
                } else {
                    results.add("ok");
                }
            }

            @Override
            public void onFailed(int code) {
                results.add("failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                results.add(exception.toString());
            }
        };
    }

    @Test
    public void documentsAreListedReadAndDeleted() {
        DocumentManager manager = DocumentManager.getInstance();
        // An empty or null start id lists every document (results 1 and 6). Starting from "doc1"
        // with limit 1 yields only "doc2", so the list begins after the given id.
        manager.queryDocumentDataList("", 10, callback());
        manager.queryDocumentDataList("doc1", 1, callback());
        manager.querySingleDocumentData("doc1", callback());
        // The first delete succeeds, and the repeat fails with 404. Afterwards the list lacks doc2
        // and a single query for it also fails with 404.
        manager.delete("doc2", callback());
        manager.delete("doc2", callback());
        manager.queryDocumentDataList(null, 10, callback());
        manager.querySingleDocumentData("doc2", callback());
        // No callback runs before this idle, which is why results are compared only once, after
        // all seven requests.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("doc1 doc2 doc3", "doc2", "音阶练习.pdf PDF 2", "ok", "failed 404", "doc1 doc3", "failed 404"), results);
    }

    @Test
    public void subscriberHearsAnAccountSignIn() {
        final List<String> events = new ArrayList<>();
        Observer<List<Event>> observer = list -> {
            for (Event e : list) {
                events.add(e.getPublisherAccount() + " " + e.getEventType() + "/" + e.getEventValue());
            }
        };
        // Signing out first makes the following login a fresh transition that publishes an event.
        NIMClient.getService(AuthService.class).logout();
        ShadowLooper.idleMainLooper();
        NIMClient.getService(EventSubscribeServiceObserver.class).observeEventChanged(observer, true);
        NIMClient.getService(AuthService.class).login(new LoginInfo("student1", MD5.getStringMD5("123456")));
        ShadowLooper.idleMainLooper();
        NIMClient.getService(AuthService.class).logout();
        ShadowLooper.idleMainLooper();
        NIMClient.getService(EventSubscribeServiceObserver.class).observeEventChanged(observer, false);
        // Event type 1 carries value 1 for the sign-in and value 2 for the sign-out, both
        // published by student1.
        assertEquals(List.of("student1 1/1", "student1 1/2"), events);
    }
}
