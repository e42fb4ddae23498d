// Stand-in for the outside Mob core's UI resources: the grant dialog's themes and layout, found by name.
package com.mob;

import com.mob.tools.utils.ResHelper;

public class UiResources {
    private static final UiResources INSTANCE = new UiResources();

    public static UiResources getInstance() {
        return INSTANCE;
    }

    public int getActivityTheme() {
        return ResHelper.getStyleRes(Sdk.getContext(), "mobcommon_TranslucentTheme");
    }

    public int getDialogTheme() {
        return ResHelper.getStyleRes(Sdk.getContext(), "mobcommon_DialogStyle");
    }

    public int getDialogLayout() {
        return ResHelper.getResId(Sdk.getContext(), "layout", "mobcommon_authorize_dialog");
    }
}
