/*
 * Checks what engines send to a local report server. This covers function events for feature
 * markers and buffer capture, login and quality reports going to each engine's own functionServer
 * address, a feedback upload carrying the zipped log folder, and device info resent after a failed
 * upload. await(kind, path) polls the server's uploads and drains the main looper between polls,
 * because reports go out from posted work. The shared quiet callback records callback names in
 * events, and tearDown disposes the engine before closing both servers.
 */
package com.netease.nrtc.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Pair;

import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.reporter.device.DeviceInfoReporter;
import com.netease.nrtc.reporter.feedback.FeedbackReporter;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.media.ReportServer;
import stubs.nrtc.MediaServers;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServers media;
    private ReportServer reports;
    private NRtc nrtc;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        media = MediaServers.start();
        reports = ReportServer.start();
    }

    @After
    public void tearDown() {
        if (nrtc != null) nrtc.dispose();
        media.close();
        reports.close();
    }

    /**
     * Returns TRUE for boolean methods, because null cannot be unboxed into a primitive return.
     */
    private final NRtcCallback quiet = (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(),
            new Class[]{NRtcCallback.class}, (proxy, method, args) -> {
                events.add(method.getName());
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    /** Waits up to 5 s for an upload of that kind at that path. */
    private ReportServer.Upload await(String kind, String path) throws InterruptedException {
        // 100 rounds of 50 ms bound the wait near 5 s. Both kind and path must match, so an upload
        // from another engine at another path is skipped.
        for (int i = 0; i < 100; i++) {
            for (ReportServer.Upload u : reports.uploads()) {
                if (u.kind().equals(kind) && u.path.equals(path)) return u;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("no " + kind + " at " + path);
    }

    /**
     * Each engine gets its own report path, so a test can tell which engine an upload came from.
     */
    private NRtc create(String reportPath) throws Exception {
        NRtcServerAddresses addresses = new NRtcServerAddresses();
        addresses.functionServer = "http://127.0.0.1:" + ReportServer.PORT + reportPath;
        return NRtc.create(app, "testappkey", null, addresses, quiet);
    }

    @Test
    public void featureMarkerAndBufferCaptureReachTheReportServerAsFunctionEvents() throws Exception {
        nrtc = create("/report-a");
        NRtcParameters parameters = new NRtcParameters();
        // The reported oper is 1 even though the pair's second value is none.
        parameters.set(NRtcParameters.Key.createSpecializedKey("key_sdk_feature_statistics"), Pair.create("feature_statistics_call_control", "none"));
        nrtc.setParameters(parameters);
        JSONObject feature = await("function", "/report-a").json.getJSONArray("function").getJSONObject(0);
        assertEquals("feature_statistics_call_control", feature.getString("name"));
        assertEquals("1", feature.getString("oper"));

        // Creating a camera capturer sends a buffer_capture event, which is awaited at /report
        // rather than at this engine's /report-a.
        VideoCapturerFactory.createCameraCapturer(false);
        assertEquals("buffer_capture", await("function", "/report").json.getJSONArray("function").getJSONObject(0).getString("name"));
    }

    @Test
    public void eachEngineReportsToTheAddressItWasGiven() throws Exception {
        nrtc = create("/report-a");
        // The second engine never joins, so the only upload allowed at its path is deviceinfo.
        NRtc other = create("/report-b");
        try {
            assertEquals(0, nrtc.joinChannel(null, "addr-1", 1001));
            // Waits about 5 s for the join without failing. If the join never came, the login
            // await below fails instead.
            for (int i = 0; i < 250 && !events.contains("onJoinedChannel"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1001, await("login", "/report-a").json.getJSONObject("login").getLong("uid"));
            assertEquals(0, nrtc.leaveChannel());
            assertEquals(1001, await("quality", "/report-a").json.getJSONObject("quality").getLong("uid"));
            await("deviceinfo", "/report-b");
            // Checks every upload seen so far: /report-b must have received nothing except
            // deviceinfo.
            for (ReportServer.Upload u : reports.uploads()) {
                assertFalse(u.kind() + " at " + u.path, u.path.equals("/report-b") && !u.kind().equals("deviceinfo"));
            }
        } finally {
            other.dispose();
        }
    }

    @Test
    public void rateUploadsZippedLogFolderThenRemovesIt() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        nrtc = NRtc.create(app, "testappkey", (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(),
                new Class[]{NRtcCallback.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        assertEquals(0, nrtc.joinChannel(null, "rate-1", 1001));
        for (int i = 0; i < 250 && !events.contains("onJoinedChannel"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        File logDir = app.getExternalFilesDir("log");
        Files.write(new File(logDir, "notes.log").toPath(), "line one".getBytes(StandardCharsets.UTF_8));

        // The 9 passed here arrives as 5 in the feedback report.
        nrtc.rate(9, "noise");

        ReportServer.Upload upload = reports.await("feedback", 5000);
        assertNotNull(upload);
        JSONObject feedback = upload.json.getJSONObject("feedback");
        assertEquals(1001, feedback.getLong("uid"));
        assertEquals(media.channelId("rate-1"), feedback.getLong("cid"));
        assertEquals(5, feedback.getInt("rate"));
        assertEquals("testappkey", upload.json.getString("app_key"));
        boolean found = false;
        // The feedback file is a zip. The entry is found by the name notes.log and its text is
        // compared with what was written.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.files.get("feedback")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("notes.log")) {
                    found = "line one".equals(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        assertTrue(found);
        // Removal comes after the upload, so the folder is polled for up to 5 s before the test
        // asserts that it and the zip beside it are gone.
        for (int i = 0; i < 50 && logDir.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(logDir.exists());
        assertFalse(new File(logDir.getPath() + FeedbackReporter.FEEDBACK_ZIP).exists());
    }

    @Test
    public void deviceInfoIsSentAgainAfterAFailedUpload() throws Exception {
        reports.close();
        // Setting these statics directly lets the reporter run without any engine being created.
        CallStatsKeys.appContext = app;
        CallStatsKeys.appKey = "testappkey";
        // The server is closed at this point, so this first send fails.
        DeviceInfoReporter.sendDeviceInfo(null);
        // The failed send starts the retry timer on the main looper; the first retry fails too.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        reports = ReportServer.start();
        // With the server back, fifteen seconds of looper time let the retry timer fire again and
        // deliver the upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        ReportServer.Upload upload = reports.await("deviceinfo", 5000);
        assertNotNull(upload);
        assertEquals("testappkey", upload.json.getJSONObject("deviceinfo").getString("app_key"));
    }
}
