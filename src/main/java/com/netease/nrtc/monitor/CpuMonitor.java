/*
 * Measures device-wide and app CPU usage from /proc and the current frequency of one randomly
 * chosen core, all on the task manager handler. sample posts a job that reads the frequency, takes
 * a /proc snapshot, then takes a second one 15 ms later and turns the deltas into percentages.
 * Results are kept only if both lie in 0–99, so the getters return the last accepted values. On
 * API 26 and above usage is never recomputed and the getters keep their last values, initially
 * zero.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.DeviceInfo;
import com.netease.nrtc.base.IoUtils;
import com.netease.nrtc.base.device.DeviceUtils;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.task.TaskManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class CpuMonitor {

    /**
     * Raw results of the latest computation, before the range check copies them into the *Value
     * fields.
     */
    private int totalCpuUsage;
    private int appCpuUsage;
    private int totalCpuUsageValue = 0;
    private int appCpuUsageValue = 0;
    private long cpuFreq = 0;
    private Random random = new Random();
    private final Handler handler = TaskManager.getInstance().getHandler();

    /**
     * One entry per "cpu" line of /proc/stat; index 0 is the aggregate line that the usage math
     * reads.
     */
    private ArrayList<Long> idleTimes = new ArrayList<>();
    private ArrayList<Long> totalTimes = new ArrayList<>();
    private ArrayList<Long> previousIdleTimes = new ArrayList<>();
    private ArrayList<Long> previousTotalTimes = new ArrayList<>();

    /**
     * Sum of utime, stime, cutime and cstime in clock ticks for this process.
     */
    private long appCpuTime;
    private long previousAppCpuTime;

    private StringBuilder statBuilder = new StringBuilder();
    private String processStatPath = "/proc/" + android.os.Process.myPid() + "/stat";

    CpuMonitor() {
    }

    private void readProcessStat() {
        BufferedReader statFile = null;
        try {
            statFile = new BufferedReader(new FileReader(processStatPath));
            // The builder is reused across reads, so it must be emptied first.
            statBuilder.setLength(0);
            String line;
            while ((line = statFile.readLine()) != null) {
                statBuilder.append(line).append("\n");
            }

            String[] stats = statBuilder.toString().split(" ");
            // Zero-based indexes 13–16 are utime, stime, cutime and cstime in the /proc/[pid]/stat
            // layout.
            appCpuTime = Long.parseLong(stats[13]) + Long.parseLong(stats[14]) + Long.parseLong(stats[15]) + Long.parseLong(stats[16]);

        } catch (FileNotFoundException e) {
            Trace.warn("CPUMonitor", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(statFile);
        }
        // Runs even when the process read failed, in which case appCpuTime keeps its previous
        // value.
        readCpuStat();
    }

    private void readCpuStat() {
        BufferedReader statFile = null;
        try {
            statFile = new BufferedReader(new FileReader("/proc/stat"));
            String line;
            // Reads the aggregate line and the per-core lines, stopping at the first line that
            // does not start with "cpu".
            while ((line = statFile.readLine()) != null && line.startsWith("cpu")) {
                String[] stats = line.split("\\s+");
                idleTimes.add(Long.parseLong(stats[4]));
                // Total is user + nice + system + idle + iowait + irq + softirq; field 4 alone is
                // idle.
                totalTimes.add(Long.parseLong(stats[1]) + Long.parseLong(stats[2]) + Long.parseLong(stats[3])
                        + Long.parseLong(stats[4]) + Long.parseLong(stats[6]) + Long.parseLong(stats[5])
                        + Long.parseLong(stats[7]));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(statFile);
        }
    }

    private void updateCpuUsage() {
        if (DeviceInfo.isAtLeastApi26()) {
            return;
        }
        // Cleared so index 0 holds this snapshot's aggregate line rather than an older one.
        idleTimes.clear();
        totalTimes.clear();
        readProcessStat();

        // The second snapshot is taken 15 ms after the first, and the usage comes from the
        // difference between them.
        ThreadUtils.postDelayed(handler, new Runnable() {
            @Override
            public void run() {
                try {
                    if (totalTimes != null && totalTimes.size() > 0) {
                        // The first snapshot is saved before the lists are cleared and refilled by
                        // the second read.
                        previousTotalTimes = (ArrayList<Long>) totalTimes.clone();
                        previousAppCpuTime = appCpuTime;

                        previousIdleTimes = (ArrayList<Long>) idleTimes.clone();
                        totalTimes.clear();
                        idleTimes.clear();

                        readProcessStat();

                        // Example: app delta 3 ticks over a total delta of 20 gives 15; with an
                        // idle delta of 12 the total is (20 − 12) × 100 / 20 = 40.
                        appCpuUsage = (int) ((appCpuTime - previousAppCpuTime) * 100.0f
                                / (totalTimes.get(0) - previousTotalTimes.get(0)));
                        totalCpuUsage = (int) (((totalTimes.get(0) - previousTotalTimes.get(0))
                                - (idleTimes.get(0) - previousIdleTimes.get(0))) * 100.0f
                                / (totalTimes.get(0) - previousTotalTimes.get(0)));
                    } else {
                        // Zero passes the range check below, so a failed first read resets both
                        // accepted values to 0.
                        appCpuUsage = 0;
                        totalCpuUsage = 0;
                    }

                    // Out-of-range results, including exactly 100, are dropped and the previous
                    // accepted values stay; an empty second read throws and is caught below.
                    if (appCpuUsage >= 0 && appCpuUsage < 100 && totalCpuUsage >= 0 && totalCpuUsage < 100) {
                        totalCpuUsageValue = totalCpuUsage;
                        appCpuUsageValue = appCpuUsage;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 15);
    }

    private void updateCpuFreq() {
        String path = "/sys/devices/system/cpu/cpu"
                + random.nextInt(DeviceUtils.getCpuCount()) + "/cpufreq/scaling_cur_freq";
        long freq = DeviceUtils.readLong(path);

        // Non-positive readings are ignored and the last good frequency is kept.
        if (freq > 0)
            cpuFreq = freq;
    }

    /**
     * The lock covers only the posting; the sampling itself runs later on the handler.
     */
    public synchronized void sample() {
        ThreadUtils.post(handler, new Runnable() {
            @Override
            public void run() {
                updateCpuFreq();
                updateCpuUsage();
                if (TickCounter.ticks % 30 == 0) {
                    // scaling_cur_freq is in kHz, so dividing by 1e6 gives GHz, e.g. 1800000 →
                    // "1.80".
                    Trace.info("CPUMonitor", String.format(Locale.US, "cpu monitor stats [total cpu usage: %s,  app cpu usage: %s,  cpu freq: %s GHz]",
                            totalCpuUsageValue, appCpuUsageValue, String.format(Locale.US, "%.2f", cpuFreq / 1e6)));
                }
            }
        });
    }

    public synchronized int getTotalCpuUsage() {
        return totalCpuUsageValue;
    }

    public synchronized int getAppCpuUsage() {
        return appCpuUsageValue;
    }

    public synchronized long getCpuFreq() {
        return cpuFreq;
    }
}
