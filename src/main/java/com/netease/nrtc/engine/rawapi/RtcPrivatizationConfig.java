/*
 * Reads the app's manifest meta-data and builds an RtcServerAddresses from six string keys sharing
 * one prefix. It returns null if the meta-data cannot be read or none of the six keys is present.
 * Each key fills exactly one address field, and keys that are absent leave their field null.
 */
package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Media server addresses set in the manifest meta-data (com.netease.nrtc.server for the channel server,
 * com.netease.nrtc.server.{compat,function,netdetect,room,statistics} for the others).
 */
public class RtcPrivatizationConfig {
    private static final String PREFIX = "com.netease.nrtc.server";

    /**
     * Null when none of the six is set.
     */
    public static RtcServerAddresses getServerAddress(Context context) {
        Bundle meta = null;
        // Any failure while reading the package info is swallowed and treated like absent
        // meta-data.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data entries.
            meta = ai.metaData;
        } catch (Throwable ignored) {
        }
        if (meta == null) {
            return null;
        }
        RtcServerAddresses addresses = new RtcServerAddresses();
        // Bundle.getString gives null for a missing key and for a non-string value, so a numeric
        // meta-data entry counts as unset.
        addresses.channelServer = meta.getString(PREFIX);
        addresses.compatServer = meta.getString(PREFIX + ".compat");
        addresses.functionServer = meta.getString(PREFIX + ".function");
        addresses.netDetectServer = meta.getString(PREFIX + ".netdetect");
        addresses.roomServer = meta.getString(PREFIX + ".room");
        addresses.statisticsServer = meta.getString(PREFIX + ".statistics");
        // Returning null rather than an all-null object lets callers detect that nothing is
        // configured with one check.
        if (addresses.channelServer == null && addresses.compatServer == null && addresses.functionServer == null
                && addresses.netDetectServer == null && addresses.roomServer == null && addresses.statisticsServer == null) {
            return null;
        }
        return addresses;
    }
}
