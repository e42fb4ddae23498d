package imserver;

// Stand-in for the IM server's sign-in: checks account and token against stubs/data/school.json.

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AuthServiceStub implements AuthService {

    @Override
    public AbortableFuture<LoginInfo> login(final LoginInfo info) {
        final StubFuture<LoginInfo> future = new StubFuture<>();
        ImServer.post(new Runnable() {
            @Override
            public void run() {
                if (future.isAborted()) {
                    return;
                }
                // Unlike the real SDK, which signs in through the NetEase IM server, this accepts
                // a token only when it equals the 32-digit lowercase hex MD5 of the stored
                // password.
                JSONObject user = ImServer.findUser(info.getAccount());
                if (user == null) {
                    future.fail(404);
                } else if (!md5(user.getString("password")).equals(info.getToken())) {
                    future.fail(302);
                } else {
                    ImServer.setStatus(info.getAccount(), StatusCode.LOGINED);
                    future.success(info);
                }
            }
        });
        return future;
    }

    @Override
    public void logout() {
        ImServer.setStatus(null, StatusCode.UNLOGIN);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
