/*
 * Turns key events into app commands sent through the main activity. Down events for mapped keys
 * are consumed with no action, and the command is sent on the matching up event. Unmapped keys
 * return null, so the view uses its default handling. When long press is supported, the DPAD
 * centre key becomes select on a short press or menu on a long press, and isLongPress carries that
 * outcome from the down event to the up event.
 */
package com.mb.android.webviews;

import android.view.KeyEvent;

import com.mb.android.AndroidAppHost;
import com.mb.android.MainActivity;

public class WebViewKeyDispatcher {
    /**
     * Long-press handling of the centre key is on only when AndroidAppHost.isGoogleBuildFlavor
     * returns true; otherwise that key goes through the ordinary mapping.
     */
    private boolean supportsLongPress = AndroidAppHost.isGoogleBuildFlavor();
    private MainActivity activity;

    /**
     * Set when a long-press down event sends menu and cleared on the next centre-key up, so that
     * up does not also send select.
     */
    private boolean isLongPress = false;

    private IWebView webView;

    public WebViewKeyDispatcher(MainActivity mainActivity, IWebView webView) {
        activity = mainActivity;
        this.webView = webView;
    }

    // Maps a key code to the app command it triggers, or null if none
    private String getCommand(int keyCode) {
        // Some keys share a command: stop and close give stop, the three zoom keys give
        // changezoom, and info and the TV context menu key both give info.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return "back";
            case KeyEvent.KEYCODE_MENU:
                return "menu";
            case KeyEvent.KEYCODE_SEARCH:
                return "search";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return "fastforward";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return "pause";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "previous";
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
                return "stop";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "playpause";
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return "rewind";
            case KeyEvent.KEYCODE_GUIDE:
                return "guide";
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return "record";
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                return "changeaudiotrack";
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
            case KeyEvent.KEYCODE_TV_ZOOM_MODE:
                return "changezoom";                
            case KeyEvent.KEYCODE_SETTINGS:
                return "settings";
            case KeyEvent.KEYCODE_INFO:
                return "info";
            case KeyEvent.KEYCODE_CHANNEL_UP:
                return "channelup";
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                return "channeldown";
            case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
                return "info";
        }
        return null;
    }

    public Boolean onDispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        String command;
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            if (supportsLongPress && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

                if (event.isLongPress()) {
                    isLongPress = true;
                    // Menu is sent while the key is still held, before any up event.
                    activity.sendCommand("menu");
                } else {
                    // Tracking the first down event lets the framework later deliver a repeat
                    // flagged as a long press for this key.
                    event.startTracking();
                }
                return true;
            }

            if (getCommand(keyCode) != null) {
                // Consuming the down event keeps WebView from acting on it; for play, the down is
                // swallowed and the up event sends play.
                return true;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            if (supportsLongPress && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (!isLongPress) {
                    activity.sendCommand("select");
                }
                isLongPress = false;
                return true;
            }

            command = getCommand(keyCode);
            if (command != null) {
                activity.sendCommand(command);
                return true;
            }
        }
        // Null also covers actions other than down and up, such as ACTION_MULTIPLE, so the caller
        // falls back to default dispatch.
        return null;
    }
}
