package com.netease.nrtc;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Proxy;
import stubs.nrtc.MediaServers;

@RunWith(RobolectricTestRunner.class)
public class EngineScratchTest {
    @Test
    public void threads() throws Exception {
        java.util.Set<String> before = new java.util.TreeSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) before.add(t.getName());
        try (MediaServers s = MediaServers.start()) {
            NRtcCallback cb = (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(), new Class[]{NRtcCallback.class},
                (p, m, a) -> { System.out.println("EV " + m.getName() + " " + java.util.Arrays.toString(a)); return m.getReturnType() == boolean.class ? true : null; });
            NRtc a = NRtc.create(RuntimeEnvironment.getApplication(), "testappkey", cb);
            a.joinChannel(null, "x", 3);
            for (int i = 0; i < 150; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
            a.dispose();
            for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        }
        Thread.sleep(2500);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t.getName())) { System.out.println("THREAD " + t.getName() + " " + t.getState()); for (StackTraceElement e : t.getStackTrace()) System.out.println("   " + e); }
    }
}
