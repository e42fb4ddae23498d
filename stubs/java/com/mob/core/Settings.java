// Stand-in for the outside Mob core's settings: device id and client fetch on; restricted until the grant is accepted.
package com.mob.core;

import com.mob.Sdk;

public class Settings {
    public static boolean isDuidDisabled() {
        return false;
    }

    public static boolean isRestricted() {
        return !Sdk.isAvailable();
    }

    public static boolean isClientFetchEnabled() {
        return true;
    }
}
