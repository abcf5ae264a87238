/*
 * Setup signs in, takes MainActivity itself from the WebView as the AndroidRemotePlayer bridge and
 * waits for the session's controller. The remote test reports playback on another device and
 * expects its metadata and state on the session. It also expects a pause key to become a command
 * event for the page, and STATE_NONE after the stop. The Cast test runs a full session against the
 * in-process CastReceiver. The last test checks that Cast calls do nothing visible and list no
 * devices when the framework can't start.
 */
package com.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.google.android.gms.cast.framework.CastContext;
import com.mb.android.chromecast.Chromecast;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import castreceiver.CastReceiver;

/**
 * Players the page drives elsewhere: its own remote control of another device, reported to the
 * media session, and Cast through the Chromecast bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePlaybackTest {

    /**
     * The Cast namespace that the bridge and the receiver both use for messages.
     */
    static final String NAMESPACE = "urn:x-cast:com.connectsdk";

    @Rule
    public final AndroidHost host = new AndroidHost();
    private TestServer server;
    private MainActivity activity;
    private MainActivity remotePlayer;
    private MediaControllerCompat controller;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        activity = host.launch();
        server.signIn(AndroidHost.app());
        remotePlayer = (MainActivity) AppStartTest.bridge(AppStartTest.findWebView(activity), "AndroidRemotePlayer");
        host.waitFor("the media session", 5000, () -> MediaControllerCompat.getMediaController(activity) != null);
        controller = MediaControllerCompat.getMediaController(activity);
    }

    @After
    public void stop() {
        server.close();
    }

    private void waitForScript(String what, String part) {
        // Waits until any script the app has run in the page contains the given fragment.
        host.waitFor(what, 10000, () -> PageScripts.scripts.stream().anyMatch(script -> script.contains(part)));
    }

    private int state() {
        // -1 when there is no playback state yet.
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }

    @Test
    public void aReportedRemotePlayerIsOnTheSessionAndTakesMediaKeys() {
        remotePlayer.setPlayback(false, "remote-tv");
        // The title and album given here are what the session's metadata must show.
        remotePlayer.reportRemotePlayback("item-7", "Tone Artist", "Tones", "Far Away", "", false, true, 5000, 60000, 50);
        host.waitFor("the remote item on the session", 10000, () -> controller.getMetadata() != null
                && "Far Away".equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Tones", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(activity, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // While the player is remote, the media key becomes a pause command event in the page.
        waitForScript("the pause command on the page", "new CustomEvent(\"command\",{detail:{command:\"pause\"}})");

        remotePlayer.reportRemotePlaybackStopped();
        host.waitFor("the session cleared", 10000, () -> state() == PlaybackStateCompat.STATE_NONE);
    }

    @Test
    public void castSessionMessagesAndVolume() throws Exception {
        Chromecast cast = (Chromecast) AppStartTest.bridge(AppStartTest.findWebView(activity), "AndroidChromecast");
        // getDevices returns a JSON array as a string; the wait looks for the receiver's name, and
        // exactly one device must be listed.
        host.waitFor("the receiver listed", 10000, () -> cast.getDevices().contains(CastReceiver.NAME));
        JSONArray devices = new JSONArray(cast.getDevices());
        assertEquals(1, devices.length());

        cast.startSession(devices.getJSONObject(0).getString("id"));
        waitForScript("the session started", "Chromecast.onSessionEvent('sessionStarted');");
        CastReceiver receiver = CastReceiver.onTheNetwork();
        // The app's current Cast session and the receiver share one session id.
        assertEquals(receiver.getSessionId(), CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession().getSessionId());

        cast.sendMessage("{\"command\":\"Identify\"}");
        // Messages travel both ways on NAMESPACE: the page's Identify reaches the receiver, and
        // the receiver's playbackstart reaches the page through onMessageReceived.
        host.waitFor("the message on the receiver", 10000, () -> receiver.getMessages(NAMESPACE).contains("{\"command\":\"Identify\"}"));
        receiver.send(NAMESPACE, "{\"type\":\"playbackstart\",\"data\":1}");
        waitForScript("the receiver's message on the page", "Chromecast.onMessageReceived({\"type\":\"playbackstart\",\"data\":1});");

        remotePlayer.setPlayback(false, "chromecast");
        // A local command switches to local and back to the Cast player, also when it fails.
        com.mb.android.media.MediaPlayerBridge player = (com.mb.android.media.MediaPlayerBridge) AppStartTest.bridge(AppStartTest.findWebView(activity), "MediaPlayerBridge");
        player.sendLocalPlaybackCommand("exovideoplayer", "setbrightness", "");
        player.sendLocalPlaybackCommand("exovideoplayer", "setbrightness", "50");
        host.runMainThread();
        // With the player back on Cast, a pause from the session's transport controls reaches the
        // receiver as a Pause message.
        controller.getTransportControls().pause();
        host.waitFor("the pause on the receiver", 10000, () -> receiver.getMessages(NAMESPACE).stream().anyMatch(m -> m.contains("\"Pause\"")));
        cast.setReceiverVolumeLevel(40);
        // A level of 40 reaches the receiver as 0.4, compared within 1e-9 because it is a double.
        host.waitFor("the receiver's volume", 10000, () -> Math.abs(receiver.getVolume() - 0.4) < 1e-9);
        waitForScript("the page told", "Chromecast.onDeviceVolumeChanged(40, false);");
        // Toggling mute keeps the level at 40 and tells the page that muted is true.
        cast.toggleRecieverMuted();
        host.waitFor("the receiver muted", 10000, receiver::isMuted);
        waitForScript("the page told of the mute", "Chromecast.onDeviceVolumeChanged(40, true);");

        cast.endSession();
        host.waitFor("the session ended", 10000, () -> receiver.getSessionId() == null);
        assertNull(CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession());
        // Ending the session normally produces no onDisconnectWithError call in the page.
        assertTrue(PageScripts.scripts.stream().noneMatch(script -> script.contains("onDisconnectWithError")));
    }

    @Test
    public void withoutCastServicesSessionCallsDoNothing() {
        // A device where the Cast framework can't start: the app's options provider isn't found.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = new Bundle();
        // Clears CastContext's cached shared instance, so the next launch tries again to build it
        // under the emptied metadata.
        AndroidHost.clearStatic(CastContext.class.getName(), "sharedInstance");
        Chromecast cast = (Chromecast) AppStartTest.bridge(AppStartTest.findWebView(host.launch()), "AndroidChromecast");

        cast.startSession("some-route");
        cast.endSession();
        host.runMainThread();
        // Without the Cast framework the calls above throw nothing, and the device list is an
        // empty JSON array.
        assertEquals("[]", cast.getDevices());
    }
}
