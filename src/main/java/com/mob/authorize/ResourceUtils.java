/*
 * Static resource lookups through the SDK context, with variants that turn a missing or
 * non-positive id into a fallback instead of an exception.
 */
package com.mob.authorize;

import android.content.res.Resources;

import com.mob.Sdk;
import com.mob.tools.Logger;
import com.mob.tools.utils.ResHelper;

public class ResourceUtils extends ResHelper {

    /**
     * Fetched from Sdk.getContext() on first use and reused afterwards.
     */
    private static Resources resources;

    public static int getColor(int resId) {
        if (resources == null) {
            resources = Sdk.getContext().getResources();
        }
        return resources.getColor(resId);
    }

    public static String getString(int resId) {
        if (resources == null) {
            resources = Sdk.getContext().getResources();
        }
        return resources.getString(resId);
    }

    /**
     * Any failure, not only a missing resource, returns the fallback and is logged at info level.
     */
    public static String getStringOr(int resId, String fallback) {
        if (resId > 0) {
            try {
                return getString(resId);
            } catch (Throwable t) {
                Logger.getInstance().info("String resource not found. id: " + resId);
                return fallback;
            }
        } else {
            return fallback;
        }
    }

    /**
     * Returns 0 for ids of zero or below and for missing resources. Only NotFoundException is
     * caught, so other errors propagate.
     */
    public static int getColorOrZero(int resId) {
        if (resId > 0) {
            try {
                return getColor(resId);
            } catch (Resources.NotFoundException e) {
                Logger.getInstance().info("Color resource not found. id: " + resId);
                return 0;
            }
        } else {
            return 0;
        }
    }

}
