/*
 * Lazily builds one process-wide holder for an authorization dialog configuration whose title and
 * content come from string resources. getInstance creates it on first call and every later call
 * returns the same object.
 */
package sms.verify.core;

import android.content.Context;

public class AuthorizeDialogManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before construction has finished.
     */
    private static volatile AuthorizeDialogManager instance;
    /**
     * Field initializers run before the constructor body, so context is already set when the
     * constructor resolves the two resource names.
     */
    private Context context = com.mob.Sdk.getContext();

    private com.mob.authorize.AuthorizeConfig config;

    /**
     * Title and content are resolved once here; every getDialog call returns this same config.
     */
    private AuthorizeDialogManager() {
        com.mob.authorize.AuthorizeConfig.AuthorizeConfigBuilder builder = new com.mob.authorize.AuthorizeConfig.AuthorizeConfigBuilder();
        builder.setTitle(ResHelper.getString(ResHelper.getStringRes(context, "smssdk_authorize_recheck_dialog_title")));
        builder.setContent(ResHelper.getString(ResHelper.getStringRes(context, "smssdk_authorize_recheck_dialog_content")));
        config = builder.build();
    }

    public static AuthorizeDialogManager getInstance() {
        if (instance == null) {
            synchronized (AuthorizeDialogManager.class) {
                if (instance == null) {
                    instance = new AuthorizeDialogManager();
                }
            }
        }
        return instance;
    }

    public com.mob.authorize.AuthorizeConfig getDialog() {
        return config;
    }

}
