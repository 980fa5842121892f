/*
 * Reads the device facts the ad tracking reports, from system services, the build constants and
 * the data partition. Memory and storage come back in whole megabytes, battery and volume as whole
 * percentages.
 */
package adunits;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import util.TimeUtil;

/**
 * The device facts the ad tracking reports: battery, memory (MB), storage (MB), airplane mode,
 * model, brand, SDK level and media volume.
 */
public class DeviceInfo {

    private static ActivityManager.MemoryInfo memory(Context context) {
        // A new MemoryInfo is filled on each call, so each memory getter takes its own reading.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** Battery level in percent, or -1 when unknown. */
    public static int getBatteryLevel() {
        Context context = TimeUtil.getActivity();
        if (context == null) return -1;
        // Registering with a null receiver only returns the last battery broadcast; nothing is
        // left registered.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing level or a zero scale gives -1; otherwise integer percent, e.g. level 45 of
        // scale 50 gives 90.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public static long getUsedMemory(Context context) {
        ActivityManager.MemoryInfo info = memory(context);
        // Integer division truncates to whole megabytes, so a remainder under 1 MB is dropped.
        return (info.totalMem - info.availMem) / (1024 * 1024);
    }

    public static long getAvailableMemory(Context context) {
        return memory(context).availMem / (1024 * 1024);
    }

    public static long getTotalMemory(Context context) {
        return memory(context).totalMem / (1024 * 1024);
    }

    public static long getFreeStorage(Context context) {
        // Measures the free space on the app data partition, not on external storage.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes() / (1024 * 1024);
    }

    public static boolean isAirplaneMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** Media volume in percent of its maximum. */
    public static int getVolume(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A zero maximum gives 0; otherwise it truncates, e.g. volume 7 of 15 gives 46.
        return max <= 0 ? 0 : audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
    }
}
