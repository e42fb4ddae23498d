/*
 * Checks login through AuthService against ImServer. Failed and successful logins reach one shared
 * RequestCallback in call order, and SdkContext tracks the signed-in account. An online-status
 * observer sees the logins and a kick-out. The callback stores the account on success, the integer
 * code on failure and the exception itself, so one list can compare mixed outcomes.
 */
package com.netease.nimlib.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.nim.musiceducation.common.utils.MD5;
import com.netease.nimlib.SdkContext;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import imserver.ImServer;

@RunWith(RobolectricTestRunner.class)
public class NimBaseAuthTest {

    private final List<Object> results = new ArrayList<>();

    /**
     * One callback serves every login, so results holds outcomes in the order the logins were
     * made.
     */
    private final RequestCallback<LoginInfo> callback = new RequestCallback<LoginInfo>() {
        @Override
        public void onSuccess(LoginInfo result) {
            results.add(result.getAccount());
        }

        @Override
        public void onFailed(int code) {
            results.add(code);
        }

        @Override
        public void onException(Throwable exception) {
            results.add(exception);
        }
    };

    private void login(String account, String password) {
        NIMClient.getService(AuthService.class).login(new LoginInfo(account, MD5.getStringMD5(password))).setCallback(callback);
        // Idling makes each login finish before the next line checks SdkContext.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInChecksAccountAndTokenAndReportsStatus() {
        // Logging out first means the null account after the failed logins shows that they did not
        // sign anyone in.
        NIMClient.getService(AuthService.class).logout();
        ShadowLooper.idleMainLooper();
        final List<StatusCode> statuses = new ArrayList<>();
        Observer<StatusCode> observer = statuses::add;
        AuthServiceObserver authObserver = NIMClient.getService(AuthServiceObserver.class);
        assertSame(authObserver, NIMClient.getService(AuthServiceObserver.class));
        authObserver.observeOnlineStatus(observer, true);
        // The same observer is registered twice, yet statuses gets one LOGINED per successful
        // login, two in all, so repeated registration adds no duplicate.
        authObserver.observeOnlineStatus(observer, true);

        login("nobody", "123456");
        login("student1", "wrong");
        assertNull(SdkContext.getAccount());
        login("student1", "123456");
        assertEquals("student1", SdkContext.getAccount());
        login("teacher1", "123456");
        assertEquals("teacher1", SdkContext.getAccount());
        // The failures come first in call order: 404 for the unknown account, then 302 for the
        // wrong password.
        assertEquals(List.of(404, 302, "student1", "teacher1"), results);

        ImServer.kickOut(StatusCode.KICK_BY_OTHER_CLIENT);
        ShadowLooper.idleMainLooper();
        assertNull(SdkContext.getAccount());
        assertEquals(List.of(StatusCode.LOGINED, StatusCode.LOGINED, StatusCode.KICK_BY_OTHER_CLIENT), statuses);
        // The kick-out status must report that no automatic re-login follows.
        assertTrue(statuses.get(2).wontAutoLogin());
        authObserver.observeOnlineStatus(observer, false);
    }
}
