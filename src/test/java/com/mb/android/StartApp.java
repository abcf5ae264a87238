package com.mb.android;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.mb.android.apiinteraction.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the app in Robolectric as Android does (MainApp, then the launcher activity) and prints
 * what it shows, with the server stand-in beside it and its user signed in as the page would.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Only what the app shows: no stack traces for cursors the app leaves open.
        dalvik.system.CloseGuard.setEnabled(false);
        TestServer server = new TestServer();
        System.out.println("Server stand-in at " + server.server.getAddress() + ", library " + server.library);
        AndroidHost host = new AndroidHost();
        MainActivity activity = host.launch();
        WebView webView = AppStartTest.findWebView(activity);

        System.out.println("Started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
        ApiClient client = server.signIn(AndroidHost.app());
        System.out.println("Signed in to " + client.getServerName() + " at " + client.getServerAddress() + " as user " + client.getUserId());
        System.out.println("Loaded page: " + shadowOf(webView).getLastLoadedUrl());
        Field field = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        field.setAccessible(true);
        System.out.println("Bridges:");
        for (Map.Entry<String, Object> bridge : new TreeMap<>((Map<String, Object>) field.get(shadowOf(webView))).entrySet()) {
            System.out.println("  window." + bridge.getKey() + " -> " + bridge.getValue().getClass().getName());
        }
        server.close();
    }
}
