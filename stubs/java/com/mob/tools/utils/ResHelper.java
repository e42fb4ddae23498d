// Stand-in for the outside Mob core's resource helper: resources by name, and the folder for the Mob files.
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

public class ResHelper {
    /** 0 when the context is null or the resource is missing; never throws. */
    public static int getResId(Context context, String type, String name) {
        if (context == null) return 0;
        try {
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int getStyleRes(Context context, String name) {
        return getResId(context, "style", name);
    }

    public static int getStringRes(Context context, String name) {
        return getResId(context, "string", name);
    }

    public static int getIdRes(Context context, String name) {
        return getResId(context, "id", name);
    }

    /** The Mob folder under the app's files. */
    public static File getDataDir(Context context) {
        File dir = new File(context.getFilesDir(), "Mob");
        dir.mkdirs();
        return dir;
    }
}
