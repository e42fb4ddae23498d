package com.netease.nrtc.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.reporter.feedback.FeedbackReporter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.media.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {

    private ReportServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = ReportServer.start();
        CallStatsKeys.appContext = context;
        CallStatsKeys.appKey = "key1";
        CallStatsKeys.uid = 42;
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void feedbackUploadsZippedLogFolderThenRemovesIt() throws Exception {
        File logDir = new File(context.getCacheDir(), "log");
        logDir.mkdirs();
        Files.write(new File(logDir, "nrtc.log").toPath(), "line one".getBytes(StandardCharsets.UTF_8));

        FeedbackReporter.feedback(context, 1001, logDir.getPath(), 9, "noise");

        ReportServer.Upload upload = server.await("feedback", 5000);
        assertNotNull(upload);
        JSONObject feedback = upload.json.getJSONObject("feedback");
        assertEquals(42, feedback.getLong("uid"));
        assertEquals(1001, feedback.getLong("cid"));
        assertEquals(5, feedback.getInt("rate"));
        assertEquals("key1", upload.json.getString("app_key"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.files.get("feedback")))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("nrtc.log", entry.getName());
            assertEquals("line one", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (int i = 0; i < 50 && logDir.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(logDir.exists());
        assertFalse(new File(logDir.getPath() + FeedbackReporter.FEEDBACK_ZIP).exists());
    }
}
