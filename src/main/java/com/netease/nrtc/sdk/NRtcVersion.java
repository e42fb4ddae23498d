/*
 * Public-field version holder. For example, versionName "1.0", versionCode 3, buildType "release",
 * buildBranch "main" and buildRevision "abc" print as 1.0.3 (release, main@abc), and an unset
 * field prints as null.
 */
package com.netease.nrtc.sdk;

/**
 * The SDK's version and build.
 */
public class NRtcVersion {
    public int versionCode;
    public String versionName;
    public String buildRevision;
    public String buildDate;
    public String buildType;
    public String buildHost;
    public String serverEnv;
    public String buildBranch;

    @Override
    public String toString() {
        return versionName + "." + versionCode + " (" + buildType + ", " + buildBranch + "@" + buildRevision + ")";
    }
}
