package com.mb.android.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

/**
 * Decides which apps may browse the media library: this app, the system, and the car, watch and
 * voice assistant apps, each only from the uid that owns the package.
 */
public class PackageValidator {

    private static final List<String> TRUSTED_PACKAGES = Arrays.asList(
            "com.google.android.projection.gearhead",
            "com.google.android.wearable.app",
            "com.google.android.googlequicksearchbox",
            "com.google.android.carassistant",
            "com.android.systemui");

    public PackageValidator(Context context) {
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        if (!TRUSTED_PACKAGES.contains(callingPackage)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        String[] packages = packageManager.getPackagesForUid(callingUid);
        return packages != null && Arrays.asList(packages).contains(callingPackage);
    }
}
