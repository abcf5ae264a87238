/*
 * Feeds push messages straight to the app's FCM messaging service and checks what follows. The
 * tests look at whether MainActivity is started, what reaches the page as an fcmdata event,
 * whether a sync asks the server for ready items, and which token the page reads after a refresh.
 * Each message names FIRST's item id and carries a sent time set back by a chosen number of
 * milliseconds.
 */
package com.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.RemoteMessage;
import com.mb.android.fcm.FcmFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * Push messages as the push service hands them to the app: a message built with the library's
 * RemoteMessage.Builder, sent at a given time.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final AndroidHost host = new AndroidHost();
    private TestServer server;

    @Before
    public void start() throws Exception {
        server = new TestServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * google.sent_time is now minus sentAgoMs, so 0 makes a fresh message and 60000 one sent a
     * minute ago; the message id follows the type.
     */
    private void push(String messageType, long sentAgoMs) {
        RemoteMessage message = new RemoteMessage.Builder("000000000000@fcm.googleapis.com")
                .setMessageId("m-" + messageType)
                .addData("MessageType", messageType)
                .addData("Data", "{\"ItemIds\":[\"" + server.itemId(PlaybackTest.FIRST) + "\"]}")
                .addData("google.sent_time", String.valueOf(new Date().getTime() - sentAgoMs))
                .build();
        host.service(FcmFirebaseMessagingService.class).onMessageReceived(message);
    }

    private long fcmEvents() {
        // Counts the scripts that dispatch an fcmdata CustomEvent carrying a Play message.
        return PageScripts.scripts.stream().filter(script -> script.contains("new CustomEvent(\"fcmdata\"") && script.contains("\"MessageType\":\"Play\"")).count();
    }

    @Test
    public void aRecentPlayMessageOpensTheAppWithTheMessage() {
        push("Play", 0);
        Intent started = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A fresh Play message starts MainActivity with the FcmData action.
        assertEquals("FcmData", started.getAction());

        // Launching with that intent delivers the message to the page exactly once.
        host.launch(started);
        host.waitFor("the message on the page", 5000, () -> fcmEvents() == 1);
    }

    @Test
    public void anOldPlayMessageOnlyReachesTheRunningPage() {
        host.launch();
        // Earlier starts are cleared so that the null check below concerns only the push.
        shadowOf(AndroidHost.app()).clearNextStartedActivities();
        push("Play", 60000);
        host.waitFor("the message on the page", 5000, () -> fcmEvents() == 1);
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());
    }

    @Test
    public void aSyncMessageStartsASync() throws Exception {
        host.launch();
        server.signIn(AndroidHost.app());
        // Requests made before the push are counted, so only a new one satisfies the wait.
        int asked = server.server.getRequests("GET", "Sync/Items/Ready").size();
        push("SyncJobItemReady", 0);
        host.waitFor("the sync asking the server", 30000, () -> server.server.getRequests("GET", "Sync/Items/Ready").size() > asked);
    }

    @Test
    public void aRefreshedTokenIsWhatThePageReads() {
        AndroidAppHost page = (AndroidAppHost) AppStartTest.bridge(AppStartTest.findWebView(host.launch()), "AndroidAppHost");
        // An old token is stored in the prefs first, so the null below shows that the page doesn't
        // get it back.
        AndroidHost.app().getSharedPreferences("App", Context.MODE_PRIVATE).edit().putString("fcmtoken", "an old token").commit();
        AndroidHost.app().startService(new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH).setPackage(AndroidHost.app().getPackageName()));
        host.runMainThread();
        // Without Google Play services the served library has no token to give: null.
        assertNull(FirebaseInstanceId.getInstance().getToken());
        assertNull(page.getFcmToken());
    }
}
