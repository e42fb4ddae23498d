/*
 * Runs a scripted two-party call to be watched, not asserted: everything is printed to standard
 * out and nothing is checked. run(ms) lets real time pass in 20 ms steps while idling the main
 * looper, so callbacks from engine threads print as the script goes on. The NRtc instances are
 * created before the servers start and disposed only at the end. By then a join against the closed
 * servers has had seven seconds to report.
 */
package com.netease.nrtc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcEx;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import stubs.nrtc.MediaServers;

/**
 * The README's NRtc example: with the channel-info stand-in running, uid 1 and then uid 2 join channel "demo"
 * (-Dchannel=...) through two NRtc instances, uid 1 sends a tone for a second and then mutes its audio, uid 2 leaves,
 * and a join against the stopped server follows. Every NRtcCallback event but the periodic ones is printed as it
 * arrives on the main thread, and each speaker report that gives a uid a level.
 */
@RunWith(RobolectricTestRunner.class)
public class NRtcExample {

    private static NRtcCallback printer(String who) {
        return (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(), new Class[]{NRtcCallback.class},
                (proxy, method, args) -> {
                    // Speaker reports print only when the first argument is positive and the first
                    // level is above zero, which keeps silent periods out; the other periodic
                    // callbacks listed below are never printed.
                    if (method.getName().equals("onReportSpeaker") && (int) args[0] > 0 && ((int[]) args[2])[0] > 0) {
                        System.out.println(who + ": onReportSpeaker uids " + Arrays.toString((long[]) args[1])
                                + " levels " + Arrays.toString((int[]) args[2]));
                    } else if (!method.getName().startsWith("onDevice") && !method.getName().equals("onSessionStats")
                            && !method.getName().equals("onReportSpeaker") && !method.getName().equals("onAudioFrameFilter")) {
                        System.out.println(who + ": " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    }
                    // Boolean callbacks get true and others null, since null for a primitive
                    // return would throw.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    private static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        // String.valueOf turns a missing property into the text null, which never matches, so an
        // ordinary test run skips this example.
        Assume.assumeTrue("runs only as the example", String.valueOf(System.getProperty("test")).contains("NRtcExample"));
        String channel = System.getProperty("channel", "demo");
        NRtc first = NRtc.create(RuntimeEnvironment.getApplication(), "exampleappkey", printer("uid 1"));
        NRtc second = NRtc.create(RuntimeEnvironment.getApplication(), "exampleappkey", printer("uid 2"));
        // try-with-resources closes the servers before the final join, so that join runs against a
        // stopped server.
        try (MediaServers servers = MediaServers.start()) {
            ((NRtcEx) first).setExternalAudioSource(true);
            System.out.println("uid 1 joins " + channel + " -> " + first.joinChannel(null, channel, 1));
            run(1000);
            System.out.println("uid 2 joins " + channel + " -> " + second.joinChannel(null, channel, 2));
            run(1000);
            System.out.println("channel-info server gave " + channel + " the id " + servers.channelId(channel));
            // 640 bytes hold 320 two-byte samples, 20 ms at 16000 Hz; only the second byte of each
            // sample is written, with 20 times the sine of a 440 Hz wave.
            byte[] tone = new byte[640];
            for (int i = 0; i < 320; i++) {
                tone[2 * i + 1] = (byte) (20 * Math.sin(2 * Math.PI * 440 * i / 16000));
            }
            System.out.println("uid 1 sends 1 s of a 440 Hz tone");
            // Fifty pushes of 320 samples, each followed by 20 ms of run, make up the announced
            // second.
            for (int i = 0; i < 50; i++) {
                ((NRtcEx) first).pushExternalAudioData(tone, 320, 16000, 1, 2, false);
                run(20);
            }
            System.out.println("uid 1 mutes its audio -> " + first.muteLocalAudioStream(true));
            run(500);
            System.out.println("uid 2 leaves -> " + second.leaveChannel());
            run(1000);
        }
        System.out.println("server stopped; uid 2 joins again -> " + second.joinChannel(null, channel, 2));
        // Seven seconds give the failed join time to report before both instances are disposed.
        run(7000);
        first.dispose();
        second.dispose();
    }
}
