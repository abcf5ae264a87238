/*
 * Holds one high-performance Wi-Fi lock and one partial wake lock for media playback, each created
 * on its first acquire call and reused afterwards. Neither lock is reference counted, so any
 * number of acquire calls is undone by a single release. Every acquire and release logs and
 * swallows exceptions, and an acquire does nothing when its system service could not be obtained.
 */
package com.mb.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.mb.android.model.logging.ILogger;

class WakeWifiLockManager {

    private final ILogger logger;

    private final Context context;

    private final WifiManager wifiManager;
    private final PowerManager powerManager;

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    public WakeWifiLockManager(Context context, ILogger logger){
        this.context = context;
        this.logger = logger;

        // Either service may come back null; each acquire method checks its manager before use.
        powerManager =  (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void acquireNetworkLock() {
        if (wifiManager == null) {
            return;
        }

        try {
            logger.Info("Acquiring network lock");

            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "emby:MediaService");

                wifiLock.setReferenceCounted(false);
            }

            wifiLock.acquire();
        }
        catch (Exception e) {
            logger.ErrorException("Error acquiring network lock", e);
        }
    }

    /**
     * The lock is acquired with no timeout, so the CPU stays awake until releaseWakeLock runs; the
     * annotation silences the lint warning for that.
     */
    @SuppressLint("WakelockTimeout")
    public void acquireWakeLock() {
        if (powerManager == null) {
            return;
        }

        try {
            logger.Info("Acquiring partial wake lock");

            if (wakeLock == null){

                String tag = "emby:MediaService";

                // Huawei devices on API 23+ get the "AudioMix" tag instead.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.MANUFACTURER.equals("Huawei"))) {
                    tag = "AudioMix";
                }

                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);

                wakeLock.setReferenceCounted(false);
            }

            wakeLock.acquire();

        }
        catch (Exception e) {
            logger.ErrorException("Error acquiring wake lock", e);
        }
    }

    /**
     * Does nothing if acquireNetworkLock never created the lock.
     */
    public void releaseNetworkLock() {
        try {
            if (wifiLock != null) {
                logger.Info("Releasing network lock");
                wifiLock.release();
            }
        }
        catch (Exception ex) {
            logger.ErrorException("Error releasing network lock", ex);
        }
    }

    /**
     * Does nothing if acquireWakeLock never created the lock.
     */
    public void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                logger.Info("Releasing wake lock");
                wakeLock.release();
            }
        }
        catch (Exception ex) {
            logger.ErrorException("Error releasing wake lock", ex);
        }
    }


}
