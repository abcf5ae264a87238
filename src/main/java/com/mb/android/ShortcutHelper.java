/*
 * Lets JavaScript in a WebView replace or clear the app's dynamic launcher shortcuts.
 * setAppShortcuts turns a JSON array into shortcuts that reopen MainActivity with the shortcut id
 * as an extra, and clearAppShortcuts removes them all. Both return early below API 25, where
 * ShortcutManager does not exist.
 */
package com.mb.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.mb.android.model.serialization.IJsonSerializer;

import java.util.ArrayList;
import java.util.List;

public class ShortcutHelper {

    private Context mContext;
    private IJsonSerializer jsonSerializer;

    public ShortcutHelper(Context context, IJsonSerializer jsonSerializer) {
        this.mContext = context;
        this.jsonSerializer = jsonSerializer;
    }

    @JavascriptInterface
    public void clearAppShortcuts() {

        // These are only made to work for Nougat and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;

        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
        shortcutManager.removeAllDynamicShortcuts();
    }

    @JavascriptInterface
    public void setAppShortcuts(String shortcutJson) {

        // These are only made to work for Nougat and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;

        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);

        // Deserializes into an array of AppShortcutInfo, one per JSON element.
        AppShortcutInfo[] appShortcuts = jsonSerializer.DeserializeFromString(shortcutJson, (new AppShortcutInfo[0]).getClass());
        List<ShortcutInfo> newShortcuts = new ArrayList<>();

        for (AppShortcutInfo appShortcut : appShortcuts) {

            // Each shortcut opens MainActivity with action ACTION_APPSHORTCUT and carries its id
            // in the extra shortcutid.
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setAction("ACTION_APPSHORTCUT");
            intent.putExtra("shortcutid", appShortcut.getId());

            // The same id names the shortcut in ShortcutManager; every shortcut gets the app's own
            // icon resource.
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(mContext, appShortcut.getId())
                    .setShortLabel(appShortcut.getLabel())
                    .setLongLabel(appShortcut.getLongLabel())
                    .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                    .setIntent(intent)
                    .build();

            newShortcuts.add(shortcutInfo);
        }

        // Replaces the whole dynamic set, so an empty JSON array leaves no dynamic shortcuts.
        shortcutManager.setDynamicShortcuts(newShortcuts);
    }

    /**
     * Target type for the serializer; getId feeds both the shortcut id and the intent extra.
     */
    private class AppShortcutInfo {
        public String Id;
        public String Label;
        public String LongLabel;
        public String Icon;

        public String getId() {return Id;}
        public String getLabel() {return Label;}
        public String getIcon() {return Icon;}
        public String getLongLabel() {return LongLabel;}

        public void setId(String id) { Id = id;}
        public void setLabel(String label) {Label = label;}
        public void setIcon(String icon) {Icon = icon;}
        public void setLongLabel(String longLabel) {LongLabel = longLabel;}
    }
}
