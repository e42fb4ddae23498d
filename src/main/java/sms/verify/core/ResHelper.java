package sms.verify.core;

import android.content.res.Resources;

import com.mob.tools.g.l;

public class ResHelper extends l {

    private static Resources resources;

    /**
     * Resources are looked up on the first call and reused afterwards.
     */
    public static String getString(int resId) {
        if (resources == null) {
            resources = com.mob.b_2.k().getResources();
        }
        return resources.getString(resId);
    }

}
