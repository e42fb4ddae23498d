/*
 * Checks what the logging classes write to disk. LogUtil writes to a file named by today's date
 * and filters by level. MLogImpl buffers lines until a flush, and the next instance's init
 * recovers what was left in the mapped file. XLogImpl, given size arguments, keeps its file within
 * 4096 characters, ending at the newest line.
 */
package com.netease.nimlib.log.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.netease.nim.musiceducation.common.LogUtil;
import com.netease.nimlib.log.sdk.wrapper.NimLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NimBaseLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void appLogGoesToTheDatedFileAboveTheLevel() throws Exception {
        File dir = new File(tmp.getRoot(), "log");
        LogUtil.init(dir.getPath(), Log.INFO);
        LogUtil.app("lesson started");
        NimLog.w("AVChat", "warned");
        NimLog.getLog().setLevel(Log.WARN);
        NimLog.info("RTS", "dropped below level");

        // The date is formatted with Locale.US, so the file name contains ASCII digits whatever
        // the default locale.
        File file = new File(dir, "demo_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        String text = read(file);
        // The file must hold exactly three lines: init's shrink message, the app line with its
        // bracketed prefix, and the AVChat warning. The INFO line logged after the level was
        // raised to WARN is absent.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/Log: shrink log success\n"
                + "[^\n]* I/app: \\[[^\n]+\\]lesson started\n[^\n]* W/AVChat: warned\n"));
    }

    @Test
    public void bufferedLogsReachTheFileOnFlushAndAfterARestart() throws Exception {
        String dir = tmp.getRoot().getPath();
        MLogImpl mlog = new MLogImpl();
        mlog.init(dir, "nim.log", 0, 0, 0, false, null);
        mlog.i("T", "first");
        // Before forceFlush, nothing has reached nim.log.
        assertFalse(new File(dir, "nim.log").exists());
        mlog.forceFlush();
        // This line is logged after the flush and stays only in the buffer. It reaches nim.log
        // only when the next instance's init copies it from nim_mapped.log.
        mlog.i("T", "left in buffer");
        // a new run finds what the last one left in the mapped file
        MLogImpl next = new MLogImpl();
        next.init(dir, "nim.log", 0, 0, 0, false, null);
        String text = read(new File(dir, "nim.log"));
        assertTrue(text, text.matches("(?s)[^\n]* I/T: first\n[^\n]* I/T: left in buffer\n"));
        assertTrue(new File(dir, "nim_mapped.log").exists());

        XLogImpl xlog = new XLogImpl();
        xlog.init(dir, "x.log", 4096, 2048, 0, false, null);
        for (int i = 0; i < 100; i++) {
            xlog.e("X", "line " + i);
        }
        xlog.close();
        String xtext = read(new File(dir, "x.log"));
        assertTrue(xtext.length() <= 4096);
        assertTrue(xtext, xtext.matches("(?s)\\d{4}-\\d\\d-\\d\\d .* E/X: line 99\n"));
    }
}
