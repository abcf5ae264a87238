/*
 * Static helpers for the watch companion. One checks a package name against the wear app's
 * package; the others write boolean flags into a caller's Bundle under fixed extras keys.
 */
package com.mb.android.media;

import android.os.Bundle;

/**
 * What the media service needs to know about watches.
 */
public class WearHelper {

    private static final String WEAR_APP_PACKAGE_NAME = "com.google.android.wearable.app";

    private static final String SLOT_RESERVATION_SKIP_TO_NEXT = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS";
    private static final String BACKGROUND_COLOR_FROM_THEME = "android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME";
    private static final String CUSTOM_ACTION_SHOW_ON_WEAR = "android.support.wearable.media.extra.CUSTOM_ACTION_SHOW_ON_WEAR";

    /**
     * Exact, case-sensitive match; a null name gives false.
     */
    public static boolean isValidWearCompanionPackage(String packageName) {
        return WEAR_APP_PACKAGE_NAME.equals(packageName);
    }

    /**
     * The bundle must not be null; the flag is written under its key whether true or false.
     */
    public static void setShowCustomActionOnWear(Bundle customActionExtras, boolean showOnWear) {
        customActionExtras.putBoolean(CUSTOM_ACTION_SHOW_ON_WEAR, showOnWear);
    }

    public static void setUseBackgroundFromTheme(Bundle extras, boolean useBgFromTheme) {
        extras.putBoolean(BACKGROUND_COLOR_FROM_THEME, useBgFromTheme);
    }

    /**
     * Both keys are always written, so passing false overwrites a reservation set earlier in the
     * same bundle.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }
}
