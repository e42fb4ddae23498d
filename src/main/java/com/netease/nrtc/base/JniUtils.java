/*
 * Lets native code resolve a library name to its file path through the app's class loader.
 */
package com.netease.nrtc.base;

import com.netease.nrtc.base.annotation.CalledByNative;

import dalvik.system.BaseDexClassLoader;

@CalledByNative
public class JniUtils {
    @CalledByNative
    public static String findLibrary(String name) {
        ClassLoader classLoader = JniUtils.class.getClassLoader();
        // Only BaseDexClassLoader has findLibrary; with any other loader the caller gets an empty
        // string instead of a path.
        if (classLoader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) classLoader).findLibrary(name);
        } else {
            return "";
        }
    }
}
