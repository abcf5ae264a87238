package com.mb.android;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the app in Robolectric as Android does (MainApp, then the launcher activity) and prints
 * what it shows. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        MainActivity activity = host.launch();
        WebView webView = AppStartTest.findWebView(activity);

        System.out.println("Started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
        System.out.println("Loaded page: " + shadowOf(webView).getLastLoadedUrl());
        Field field = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        field.setAccessible(true);
        System.out.println("Bridges:");
        for (Map.Entry<String, Object> bridge : new TreeMap<>((Map<String, Object>) field.get(shadowOf(webView))).entrySet()) {
            System.out.println("  window." + bridge.getKey() + " -> " + bridge.getValue().getClass().getName());
        }
    }
}
