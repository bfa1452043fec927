package com.sec.android.app.taskmanager.os;

import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Samples the machine's CPU times from /proc/stat and each process's from /proc/<pid>/stat, in
 * clock ticks. Every "last" and relative figure is the difference between the two latest samples.
 */
public class ProcessStats {

    public static class Stats {
        public final int pid;
        long base_utime;
        long base_stime;
        public int rel_utime;
        public int rel_stime;

        Stats(int pid) {
            this.pid = pid;
        }
    }

    // user (with nice), system, iowait + irq + softirq, idle
    private final long[] mBaseCpuTimes = new long[4];
    private final int[] mRelCpuTimes = new int[4];

    private SparseArray<Stats> mProcStats = new SparseArray<Stats>();
    private final SparseArray<Stats> mWorkingProcs = new SparseArray<Stats>();

    /**
     * Processes are sampled whole; their threads are not sampled apart, so includeThreads (false
     * in this app) changes nothing.
     */
    public ProcessStats(boolean includeThreads) {
    }

    /**
     * Forgets the earlier sample, so the figures of this one count from boot.
     */
    public void init() {
        Arrays.fill(mBaseCpuTimes, 0);
        mProcStats = new SparseArray<Stats>();
        update();
    }

    public void update() {
        String[] cpu = readFile("/proc/stat").split("\n", 2)[0].trim().split("\\s+");
        // cpu user nice system idle iowait irq softirq
        long[] times = {
                parse(cpu, 1) + parse(cpu, 2),
                parse(cpu, 3),
                parse(cpu, 5) + parse(cpu, 6) + parse(cpu, 7),
                parse(cpu, 4)
        };
        for (int i = 0; i < times.length; i++) {
            mRelCpuTimes[i] = (int) (times[i] - mBaseCpuTimes[i]);
            mBaseCpuTimes[i] = times[i];
        }

        SparseArray<Stats> procStats = new SparseArray<Stats>();
        String[] pids = new File("/proc").list();
        if (pids != null) {
            for (String name : pids) {
                if (!name.matches("\\d+")) {
                    continue;
                }
                int pid = Integer.parseInt(name);
                String stat = readFile("/proc/" + pid + "/stat");
                int nameEnd = stat.lastIndexOf(')');
                if (nameEnd < 0) {
                    continue;
                }
                // The fields after the bracketed name start at field 3, so utime (14) and stime
                // (15) stand at 11 and 12.
                String[] fields = stat.substring(nameEnd + 1).trim().split("\\s+");
                long utime = parse(fields, 11);
                long stime = parse(fields, 12);
                Stats st = mProcStats.get(pid);
                if (st == null) {
                    st = new Stats(pid);
                }
                st.rel_utime = (int) (utime - st.base_utime);
                st.rel_stime = (int) (stime - st.base_stime);
                st.base_utime = utime;
                st.base_stime = stime;
                procStats.put(pid, st);
            }
        }
        mProcStats = procStats;
    }

    public int getLastUserTime() {
        return mRelCpuTimes[0];
    }

    public int getLastSystemTime() {
        return mRelCpuTimes[1];
    }

    public int getLastIrqTime() {
        return mRelCpuTimes[2];
    }

    public int getLastIdleTime() {
        return mRelCpuTimes[3];
    }

    /**
     * Keeps the processes that used CPU in the last interval.
     */
    public void buildWorkingProcsMap() {
        synchronized (mWorkingProcs) {
            mWorkingProcs.clear();
            for (int i = 0; i < mProcStats.size(); i++) {
                Stats st = mProcStats.valueAt(i);
                if (st.rel_utime + st.rel_stime > 0) {
                    mWorkingProcs.put(st.pid, st);
                }
            }
        }
    }

    public Stats getWorkingStatByPid(int pid) {
        synchronized (mWorkingProcs) {
            return mWorkingProcs.get(pid);
        }
    }

    private static long parse(String[] fields, int index) {
        return index < fields.length ? Long.parseLong(fields[index]) : 0;
    }

    // A process may end between listing and reading; its file then reads as empty.
    private static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}
