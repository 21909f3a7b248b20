/*
 * Samples the app's Java heap through Runtime and, on request, process PSS and system memory
 * through Debug and ActivityManager, reporting every size in megabytes. The pressure checks,
 * status logging and cleanup each call getMemoryStats afresh, so every decision uses a new
 * reading. startMonitoring runs a background loop that checks for more than 85% use once a minute
 * and logs status. Above 95% it forces a garbage collection and logs how much heap was freed.
 */
package com.ew.commonlogsdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.ew.commonlogsdk.core.LogTaskManager;

import java.text.DecimalFormat;

public class MemoryMonitor {
    private static final String TAG = "MemoryMonitor";
    /**
     * Shared by both toString methods; it prints at most two decimals and drops trailing zeros, so
     * 12.5 prints as 12.5 and not 12.50.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * 内存统计信息类
     */
    public static class MemoryStats {
        /**
         * All sizes are megabytes, meaning bytes divided by 1048576; usagePercent is used heap
         * against maxMb, not totalMb, as computed in getMemoryStats.
         */
        public final double maxMb;
        public final double totalMb;
        public final double usedMb;
        public final double freeMb;
        public final double usagePercent;

        public MemoryStats(double maxMb, double totalMb, double usedMb, double freeMb, double usagePercent) {
            this.maxMb = maxMb;
            this.totalMb = totalMb;
            this.usedMb = usedMb;
            this.freeMb = freeMb;
            this.usagePercent = usagePercent;
        }

        @Override
        public String toString() {
            return String.format("Memory[Used: %sMB, Max: %sMB, Usage: %s%%]",
                    decimalFormat.format(usedMb),
                    decimalFormat.format(maxMb),
                    decimalFormat.format(usagePercent));
        }
    }

    /**
     * 获取内存统计信息
     */
    public static MemoryStats getMemoryStats() {
        Runtime runtime = Runtime.getRuntime();
        
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // totalMemory is the heap currently reserved, so used is reserved minus free; heap not yet
        // reserved up to maxMemory counts as neither used nor free.
        long usedMemory = totalMemory - freeMemory;

        double maxMb = bytesToMb(maxMemory);
        double totalMb = bytesToMb(totalMemory);
        double usedMb = bytesToMb(usedMemory);
        double freeMb = bytesToMb(freeMemory);
        // Measured against the heap ceiling so that room to grow counts: 200 MB used with a 256 MB
        // maximum gives 78.125%, below the 85% pressure line.
        double usagePercent = (double) usedMemory / maxMemory * 100.0;

        return new MemoryStats(maxMb, totalMb, usedMb, freeMb, usagePercent);
    }

    /**
     * 详细的内存信息
     */
    public static class DetailedMemory {
        public final MemoryStats stats;
        public final double totalPss;
        public final double dalvikPss;
        public final double nativePss;
        public final double otherPss;
        public final double availSystemMem;
        public final double totalSystemMem;
        public final boolean lowMemory;

        public DetailedMemory(MemoryStats stats, double totalPss, double dalvikPss, 
                            double nativePss, double otherPss, double availSystemMem, 
                            double totalSystemMem, boolean lowMemory) {
            this.stats = stats;
            this.totalPss = totalPss;
            this.dalvikPss = dalvikPss;
            this.nativePss = nativePss;
            this.otherPss = otherPss;
            this.availSystemMem = availSystemMem;
            this.totalSystemMem = totalSystemMem;
            this.lowMemory = lowMemory;
        }

        @Override
        public String toString() {
            return String.format("DetailedMemory[%s, PSS: %sMB, System: %sMB/%sMB, LowMem: %s]",
                    stats.toString(),
                    decimalFormat.format(totalPss),
                    decimalFormat.format(availSystemMem),
                    decimalFormat.format(totalSystemMem),
                    lowMemory);
        }
    }

    /**
     * 获取更详细的内存信息
     */
    public static DetailedMemory getDetailedMemory(Context context) {
        MemoryStats basic = getMemoryStats();
        
        // Debug内存信息
        Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
        // Fills the PSS fields for the current process; these are in kilobytes, hence the
        // multiplication by 1024 before bytesToMb below.
        Debug.getMemoryInfo(debugInfo);
        
        // 系统内存信息
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo ami = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(ami);

        // availMem and totalMem are already in bytes; lowMemory is the system's own low-memory
        // flag, independent of the heap percentage.
        return new DetailedMemory(
            basic,
            bytesToMb(debugInfo.getTotalPss() * 1024), // 转换为bytes
            bytesToMb(debugInfo.dalvikPss * 1024),
            bytesToMb(debugInfo.nativePss * 1024),
            bytesToMb(debugInfo.otherPss * 1024),
            bytesToMb(ami.availMem),
            bytesToMb(ami.totalMem),
            ami.lowMemory
        );
    }

    /**
     * 检查内存压力
     */
    public static boolean isMemoryPressure() {
        MemoryStats stats = getMemoryStats();
        // The comparison is strict, so exactly 85.0% does not count as pressure.
        return stats.usagePercent > 85.0; // 内存使用超过85%认为是压力
    }

    /**
     * 检查内存是否严重不足
     */
    public static boolean isSevereMemoryPressure() {
        MemoryStats stats = getMemoryStats();
        return stats.usagePercent > 95.0; // 内存使用超过95%认为是严重不足
    }

    /**
     * 记录内存状态
     */
    public static void logMemoryStatus() {
        MemoryStats stats = getMemoryStats();
        String taskStats = LogTaskManager.getInstance().getStats();
        
        Log.i(TAG, "=== Memory & Task Status ===");
        Log.i(TAG, String.format("Memory: %.2fMB/%.2fMB (%.1f%%)", 
            stats.usedMb, stats.maxMb, stats.usagePercent));
        Log.i(TAG, "TaskManager: " + taskStats);
        
        // 如果内存使用率过高，发出警告
        if (stats.usagePercent > 90) {
            Log.w(TAG, "⚠️ HIGH MEMORY USAGE! Consider calling gc() or clearing caches");
        }
    }

    /**
     * 优化内存，清理一些内部缓存
     */
    public static void cleanupMemory(Context context) {
        MemoryStats before = getMemoryStats();
        Log.i(TAG, "Starting memory cleanup...");
        Log.i(TAG, "Before cleanup: " + before.toString());

        // 强制垃圾回收
        System.gc();
        
        // 等待一下让GC完成
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that a caller such as monitorLoop still sees it and
            // can stop.
            Thread.currentThread().interrupt();
        }
        
        // 再次获取内存状态  
        MemoryStats after = getMemoryStats();
        double freedMb = before.usedMb - after.usedMb;
        
        Log.i(TAG, "After cleanup: " + after.toString());
        Log.i(TAG, String.format("Cleaned up: %.2fMB", freedMb));
    }

    /**
     * 开始内存监控（后台线程）
     */
    public static void startMonitoring(Context context) {
        // Each call starts another independent thread; the daemon flag lets the process exit
        // without stopping it.
        Thread thread = new Thread(() -> monitorLoop(context));
        thread.setName(TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private static void monitorLoop(Context context) {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The first check happens one minute after start, not immediately.
                Thread.sleep(60000); // 每分钟检查一次
                
                if (isMemoryPressure()) {
                    Log.w(TAG, "Memory pressure detected!");
                    logMemoryStatus();
                    
                    // Takes a second, fresh sample; reaching this check means the 85% test has
                    // already passed.
                    if (isSevereMemoryPressure()) {
                        Log.e(TAG, "Severe memory pressure! Performing emergency cleanup");
                        cleanupMemory(context);
                    }
                }
                
            } catch (InterruptedException e) {
                // sleep clears the flag when it throws, so the flag is set again before leaving
                // the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other failure is logged, and the loop goes on to the next minute.
                Log.e(TAG, "Memory monitoring error", e);
            }
        }
    }

    /**
     * 字节转MB
     */
    private static double bytesToMb(long bytes) {
        // Divides by 1048576 as a double so that fractions survive; for example, 1572864 bytes
        // gives 1.5.
        return bytes / (1024.0 * 1024.0);
    }
}
