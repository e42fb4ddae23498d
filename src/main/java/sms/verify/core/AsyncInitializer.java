/*
 * On class load, a background thread stores the SDK availability flag; until then, available reads
 * false.
 */
package sms.verify.core;

public class AsyncInitializer {

    public static volatile boolean available;

    static {
        new Thread(new Runnable() {
            public void run() {
                available = com.mob.Sdk.isAvailable();
            }
        }).start();
    }

}
