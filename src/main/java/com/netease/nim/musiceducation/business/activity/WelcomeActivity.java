/*
 * Decides where the app goes at launch. On the first entry in the process it shows a splash
 * background and, after one second, goes on toward the main screen if a saved account and token
 * exist, otherwise to login. Later entries, including recreation and new intents, skip the splash
 * and route straight through onIntent. onIntent sends a user with no cached account to login,
 * passes a tapped notification's single message on to MainActivity, or opens MainActivity plainly,
 * and this screen closes on each path. The static firstEnter flag separates the first launch from
 * later ones.
 */
package com.netease.nim.musiceducation.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nim.musiceducation.AuthPreferences;
import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nim.musiceducation.business.activity.login.LoginActivity;
import com.netease.nim.musiceducation.common.ui.UI;
import com.netease.nim.musiceducation.common.utils.SysInfoUtil;
import com.netease.nimlib.log.sdk.wrapper.NimLog;

import java.io.Serializable;
import java.util.ArrayList;

public class WelcomeActivity extends UI{

    private static final String TAG = "WelcomeActivity";

    /**
     * Static, so it lasts as long as the process: onResume sets it false the first time, and any
     * later WelcomeActivity instance goes straight to onIntent.
     */
    private static boolean firstEnter = true; // 是否首次进入

    /**
     * Set only by showSplashView; when it is true, onResume waits 1000 ms before routing so that
     * the splash background can be seen.
     */
    private boolean customSplash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        if (savedInstanceState != null) {
            // A recreated activity gets an empty Intent, so onIntent finds no notification extra
            // and opens MainActivity without a message.
            setIntent(new Intent());    // 从堆栈恢复，不再重复解析之前的intent
        }

        if (!firstEnter) { // 非第一次进入欢迎界面，而是从堆栈恢复
            onIntent();
        } else {
            showSplashView(); // 第一次进入则显示闪屏
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored before onIntent so that getIntent there sees the new notification extras.
        setIntent(intent);

        onIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstEnter) {
            firstEnter = false;
            // canAutoLogin reads AuthPreferences, but onIntent checks AppCache, so a saved login
            // reaches MainActivity only when AppCache also holds the account; otherwise onIntent
            // takes the no-account path.
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    if (canAutoLogin()) {
                        onIntent();
                    } else {
                        LoginActivity.start(WelcomeActivity.this);
                        finish();
                    }
                }
            };

            if (customSplash) {
                new Handler().postDelayed(r, 1000);
            } else {
                r.run();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resource ids turn off the closing animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Drops whatever the bundle already holds before the superclass writes its own state.
        outState.clear();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showSplashView() {
        getWindow().setBackgroundDrawableResource(R.drawable.splash_bg); // 闪屏
        customSplash = true;
    }

    // 判断是否可以自动登录
    private boolean canAutoLogin() {
        String account = AuthPreferences.getUserAccount();
        String token = AuthPreferences.getUserToken();
        // Logs only whether a token exists, never its value.
        Log.i(TAG, "get local sdk token, present=" + !TextUtils.isEmpty(token));
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)) {
            return true;
        }

        return false;
    }

    // 收到消息跳转过来
    private void onIntent() {
        NimLog.i(TAG, "onIntent...");
        // With no cached account, login starts only when SysInfoUtil.stackResumed returns false;
        // either way the method ends at finish below.
        if (TextUtils.isEmpty(AppCache.getAccount())) {
            // 判断当前app是否正在运行
            if (!SysInfoUtil.stackResumed(this)) { // 如果app已经在运行，则把WelcomeActivity退到后台
                LoginActivity.start(this);
            }
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")) { // 点击消息通知
                // 如果是点击通知拉起，则进入主界面
                parseNotifyIntent(intent);
                return;
            }

            // With no notification extra, MainActivity opens if this is still the first entry or
            // an intent exists; when both checks fail, only finish runs.
            if (firstEnter || intent != null) { // 非点击通知栏进入
                showMainActivity();
                return;
            }
        }
        finish();
    }

    // 解析点击过来的消息
    private void parseNotifyIntent(Intent intent) {
        Intent parseIntent = null;
        ArrayList messages = (ArrayList) intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT");
        // Only a single message is forwarded, under the same extra key. With no list, or with
        // zero, two or more messages, parseIntent stays null and MainActivity opens with no
        // extras; three stacked notifications, for example, give a plain MainActivity.
        if (messages != null && messages.size() == 1) { // 只有一条消息时带上该消息
            parseIntent = new Intent().putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT",
                    (Serializable) messages.get(0));
        }
        showMainActivity(parseIntent);
    }

    private void showMainActivity() {
        showMainActivity(null);
    }

    private void showMainActivity(Intent intent) {
        // MainActivity is started with the given intent's extras (the tapped message), if any, and
        // this screen then closes.
        startActivity(intent != null ? intent.setClass(this, MainActivity.class) : new Intent(this, MainActivity.class));
        finish();
    }

}
