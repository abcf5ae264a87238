/*
 * Static helpers for the media service: a check that a calling package is the car projection app,
 * a check that the device is in car UI mode, and extras that reserve button slots in the car's
 * media view.
 */
package com.mb.android.media;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * What the media service needs to know about car head units.
 */
public class CarHelper {

    private static final String AUTO_APP_PACKAGE_NAME = "com.google.android.projection.gearhead";

    private static final String SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT = "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV = "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREV";

    public static boolean isValidCarPackage(String packageName) {
        // An exact package-name match; null or any other name gives false.
        return AUTO_APP_PACKAGE_NAME.equals(packageName);
    }

    /**
     * Keeps the car's queue, next and previous buttons in place even while they are unavailable.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot,
                                               boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        // Each flag is written under its own key, so false is stored explicitly instead of leaving
        // the key unset.
        extras.putBoolean(SLOT_RESERVATION_QUEUE, reservePlayingQueueSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not being in a car.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
