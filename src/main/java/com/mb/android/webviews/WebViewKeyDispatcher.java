package com.mb.android.webviews;

import android.view.KeyEvent;

import com.mb.android.AndroidAppHost;
import com.mb.android.MainActivity;

public class WebViewKeyDispatcher {
    private boolean supportsLongPress = AndroidAppHost.isGoogleBuildFlavor();
    private MainActivity mContext;

    private boolean isLongPress = false;

    private IWebView webView;

    public WebViewKeyDispatcher(MainActivity mainActivity, IWebView webView) {
        mContext = mainActivity;
        this.webView = webView;
    }

    // Maps a key code to the app command it triggers, or null if none
    private String getCommand(int keyCode) {
        switch (keyCode) {
            case 4:
                return "back";
            case 82:
                return "menu";
            case 84:
                return "search";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return "fastforward";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return "pause";
            case 87:
                return "next";
            case 88:
                return "previous";
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case 128:
                return "stop";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "playpause";
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return "rewind";
            case 172:
                return "guide";
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return "record";
            case 222:
                return "changeaudiotrack";
            case 168:
            case 169:
            case 255:
                return "changezoom";                
            case 176:
                return "settings";
            case 165:
                return "info";
            case 166:
                return "channelup";
            case 167:
                return "channeldown";
            case 257:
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
                    mContext.sendCommand("menu");
                } else {
                    event.startTracking();
                }
                return true;
            }

            if (getCommand(keyCode) != null) {
                return true;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            if (supportsLongPress && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (!isLongPress) {
                    mContext.sendCommand("select");
                }
                isLongPress = false;
                return true;
            }

            command = getCommand(keyCode);
            if (command != null) {
                mContext.sendCommand(command);
                return true;
            }
        }
        return null;
    }
}
