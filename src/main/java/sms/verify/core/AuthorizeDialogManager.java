package sms.verify.core;

import android.content.Context;

import com.mob.tools.g.l;

public class AuthorizeDialogManager {
    private static AuthorizeDialogManager instance;
    private Context context = com.mob.b_2.k();

    private com.mob.f.n.h.b_2 dialog;

    /**
     * Title and content are resolved once here; every getDialog call returns this same dialog.
     */
    private AuthorizeDialogManager() {
        com.mob.f.n.h.b_2.b_3 builder = new com.mob.f.n.h.b_2.b_3();
        builder.b(ResHelper.getString(l.g(context, "smssdk_authorize_recheck_dialog_title")));
        builder.a(ResHelper.getString(l.g(context, "smssdk_authorize_recheck_dialog_content")));
        dialog = builder.a();
    }

    public static AuthorizeDialogManager getInstance() {
        // Checked again under the class lock so concurrent first calls construct only one manager.
        if (instance == null) {
            synchronized (AuthorizeDialogManager.class) {
                if (instance == null) {
                    instance = new AuthorizeDialogManager();
                }
            }
        }
        return instance;
    }

    public com.mob.f.n.h.b_2 getDialog() {
        return dialog;
    }

}
