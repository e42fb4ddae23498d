/*
 * Checks device features and granted permissions for the current process through a Context. Each
 * hasXxxPermission delegates to hasPermission with one Manifest constant. getMissingPermissions
 * runs the same check over the fixed PERMISSIONS list and reports the ones not granted.
 */
package com.netease.nrtc.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * This is the set getMissingPermissions audits, and its result keeps this order.
     */
    private static final String[] PERMISSIONS = new String[] {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA,
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.WAKE_LOCK,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    /**
     * Before API 21 this returns true without asking the package manager, so FEATURE_AUDIO_OUTPUT
     * is only checked on newer releases.
     */
    public static boolean hasAudioOutput(Context context) {
        return !DeviceInfo.isAtLeastApi21() ||
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    /**
     * Checks against this process's own pid and uid, so the answer reflects what the app itself
     * holds.
     */
    private static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasNetworkStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasWakeLockPermission(Context context) {
        return hasPermission(context, Manifest.permission.WAKE_LOCK);
    }

    public static boolean hasBluetoothPermission(Context context) {
        return hasPermission(context, Manifest.permission.BLUETOOTH);
    }

    /**
     * Returns a new list, which is empty when every listed permission is granted; e.g. if only
     * CAMERA is denied the result is [CAMERA].
     */
    public static List<String> getMissingPermissions(Context context) {
        List<String> invalidatedPermissions = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                invalidatedPermissions.add(permission);
            }
        }
        return invalidatedPermissions;
    }
}
