/*
 * Adds a cached getString on top of the inherited resource lookups, such as getStringRes and
 * getDataDir.
 */
package sms.verify.core;

import android.content.res.Resources;

public class ResHelper extends com.mob.tools.utils.ResHelper {

    private static Resources resources;

    public static String getString(int resId) {
        // Resources are fetched from the SDK context on the first call and reused afterwards.
        if (resources == null) {
            resources = com.mob.Sdk.getContext().getResources();
        }
        return resources.getString(resId);
    }

}
