/*
 * Runs the consent flow inside a delegate activity. On create it sets a theme and submits the
 * grant state found on the device, and on first resume it shows the consent dialog. Accept or
 * reject is submitted, passed to the caller's callback, and then ends the activity. A dialog error
 * ends the activity and reaches the callback without a submission.
 */
package com.mob.authorize;

import com.mob.Callback;
import com.mob.Sdk;
import com.mob.UiResources;
import com.mob.core.authorize.check.GrantChecker;
import com.mob.tools.ActivityDelegate;
import com.mob.tools.Logger;
import com.mob.tools.utils.ResHelper;

public class AuthorizeActivity extends ActivityDelegate {

    private Callback<Boolean> callback;

    private AuthorizeDialog dialog;

    public AuthorizeActivity(Callback<Boolean> cb) {
        callback = cb;
    }

    /**
     * Delivers the result on a new thread, so the callback never runs on the caller's thread. A
     * Throwable goes to onFailure, a Boolean goes to onSuccess, and anything else is ignored; an
     * exception thrown by the callback is only logged.
     */
    private void notifyCallback(final Callback<Boolean> listener, final Object result) {
        if (null != listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (result instanceof Throwable) {
                            listener.onFailure((Throwable) result);
                        } else if (result instanceof Boolean) {
                            listener.onSuccess((Boolean) result);
                        }
                    } catch (Throwable e) {
                        Logger.getInstance().error(e);
                    }
                }
            }).start();
        }
    }

    private void submitGrant(boolean granted) {
        // Both outcomes are only logged, so a failed submission does not change what the caller is
        // told.
        Sdk.submitGrantResult(granted, AuthorizeManager.getInstance().getGrantInfo(), new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger.getInstance().info("Submit pp grnt rst: S.");
            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.getInstance().info("Submit pp grnt rst: F.");
            }
        });
    }

    /**
     * Accept and reject both submit, notify and finish, in this order.
     */
    private void finishWithResult(boolean granted) {
        submitGrant(granted);
        notifyCallback(callback, granted);
        activity.finish();
    }

    private void showAuthorizeDialog() {
        AuthorizeConfig config = AuthorizeManager.getInstance().getConfig();
        dialog = new AuthorizeDialog(activity, config, new AuthorizeListener() {
            @Override
            public void onAccept() {
                finishWithResult(true);
            }


            @Override
            public void onReject() {
                finishWithResult(false);
            }

            @Override
            public void onError(Throwable e) {
                activity.finish();
                notifyCallback(callback, e);
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate() {
        // If the configured theme cannot be applied, a translucent style looked up by name is
        // tried. If that also fails, the caller gets the first error and the activity is finished.
        int themeId = UiResources.getInstance().getActivityTheme();
        try {
            activity.setTheme(themeId);
        } catch (Throwable t) {
            Logger.getInstance().error(t);
            try {
                themeId = ResHelper.getStyleRes(activity, "mobcommon_TranslucentTheme");
                activity.setTheme(themeId);
            } catch (Throwable t2) {
                Logger.getInstance().error(t2);
                notifyCallback(callback, t);
                activity.finish();
            }
        }
        super.onCreate();

        GrantChecker deviceHelper = new GrantChecker(activity);
        submitGrant(deviceHelper.isGranted());
    }

    @Override
    public void onResume() {
        // The first resume builds and shows the dialog; it stays up across later resumes.
        super.onResume();

        // 弹框逻辑
        if (dialog == null) {
            showAuthorizeDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
