/*
 * Loads a native library in stages: the plain name, then name_<abi> for each ABI the device
 * reports, then name_armeabi-v7a. It throws only when every attempt fails, combining the ABI list
 * and the link error messages into one UnsatisfiedLinkError.
 */
package com.netease.nrtc.base;

import android.annotation.SuppressLint;
import android.os.Build;

public class NativeLibLoader {

    @SuppressLint("NewApi")
    public static void loadLibrary(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            UnsatisfiedLinkError linkError = new UnsatisfiedLinkError();

            // Build.SUPPORTED_ABIS exists only from API 21, so earlier releases use the single
            // Build.CPU_ABI. E.g. for name foo with ABIs arm64-v8a then armeabi-v7a, it tries
            // foo_arm64-v8a and then foo_armeabi-v7a.
            String[] ABIS = null;
            if (DeviceInfo.isAtLeastApi21()) {
                ABIS = Build.SUPPORTED_ABIS;
            }

            if (ABIS == null) {
                ABIS = new String[]{Build.CPU_ABI};
            }

            // try ABI-suffixed variants of the library
            boolean loaded = false;
            for (String cpuAbi : ABIS) {
                try {
                    System.loadLibrary(name + "_" + cpuAbi);
                    loaded = true;
                } catch (UnsatisfiedLinkError e2) {
                    // Only the last per-ABI failure is kept, and it goes into the final message
                    // with the first error and the armeabi-v7a error.
                    linkError = e2;
                }
                if (loaded) {
                    break;
                }
            }


            if (!loaded) {
                try {
                    System.loadLibrary(name + "_armeabi-v7a");
                } catch (UnsatisfiedLinkError e3) {
                    StringBuilder ABI = new StringBuilder();
                    ABI.append("Supported ABI[ ");
                    for (String cpuAbi : ABIS) {
                        ABI.append(cpuAbi);
                        ABI.append(" ");
                    }
                    ABI.append("]");

                    throw new UnsatisfiedLinkError("Can not load " + name + " ," + ABI + "Please use {lib" + name + ".so or lib" + name + "_" + Build.CPU_ABI + ".so} \n" +
                            "LinkError: \n" + e.getMessage() + "\n" + linkError.getMessage() + "\n" + e3.getMessage() + "\n");
                }
            }
        }
    }
}
