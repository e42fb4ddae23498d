/*
 * Shared static switches and endpoint for the SDK, plus a numeric version derived from "3.4.0".
 */
package sms.verify.core;

public class SdkConfig {

    public static String initUrl;

    public static Boolean debugEnabled = false;
    public static Boolean testEnabled = false;
    public static Boolean syncEnabled = true;
    public static Boolean recheckEnabled = true;

    public static final int versionCode;

    static {
        initUrl = "http://init.sms.example/v3/sdk/init";

        int code = 0;
        String[] parts = "3.4.0".split("\\.");
        for (String part : parts) {
            // Each dotted part takes two decimal digits: 3, then 3*100+4=304, then
            // 304*100+0=30400.
            code = code * 100 + Integer.parseInt(part);
        }
        versionCode = code;
    }
}
