/*
 * Reads one colour attribute from the application's manifest theme by creating a package context,
 * applying that theme to it and resolving the attribute through a TypedArray.
 */
package com.mb.android.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ResourceHelper {

    public static int getThemeColor(Context context, int attInt, int defInt) {
        String packageName = context.getPackageName();
        Context packageContext = null;
        int color = 0;
        try {
            packageContext = context.createPackageContext(packageName, 0);
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            packageContext.setTheme(ai.theme);
            Resources.Theme theme = packageContext.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(new int[]{attInt});
            // defInt applies when the theme does not define the attribute; if the package lookup
            // throws, the method returns 0 instead.
            color = ta.getColor(0, defInt);
            // Returns the TypedArray to the system so it can be reused.
            ta.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return color;
    }
}
