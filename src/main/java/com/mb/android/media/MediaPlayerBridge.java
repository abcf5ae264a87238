/*
 * Exposes playback controls to JavaScript running in the activity's WebView, through methods
 * marked @JavascriptInterface. Each call becomes either an Intent sent to MediaService through
 * activity.tryStartService, carrying the action string, a "CMD_NAME" extra and command-specific
 * extras, or a call on the activity's MediaControllerCompat. Almost every method catches and logs
 * its own exceptions, so the page gets no error back. sendLocalPlaybackCommand handles string
 * commands: it switches the activity to local playback while the command runs and switches it back
 * in its finally block. Volume is reported back to the page by running a script through
 * activity.RespondToWebView.
 */
package com.mb.android.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.JavascriptInterface;

import com.mb.android.MainActivity;
import com.mb.android.media.mpv.MPVInstance;
import com.mb.android.model.extensions.StringHelper;
import com.mb.android.model.logging.ILogger;

public class MediaPlayerBridge {

    private ILogger logger;
    /**
     * The activity serves as the Intent context, the source of the media controller and system
     * services, the holder of the video manager, and the channel for scripts sent back to the
     * page.
     */
    private MainActivity activity;

    public MediaPlayerBridge(ILogger logger, MainActivity activity) {
        this.logger = logger;
        this.activity = activity;
    }

    /**
     * Asks the service to destroy the player named by playerId. The return value is read from
     * MPVInstance.IsInitialized as soon as the Intent has been handed off, and is true when that
     * flag is false; it does not wait for the service to act on the request.
     */
    @JavascriptInterface
    public boolean destroyVlc(String playerId) {

        logger.Info("MainActivity.destroyVlc");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "destroyPlayer");
            mediaServiceIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in destroyVlc", e);
        }

        return !MPVInstance.IsInitialized;
    }

    /**
     * Both indices go to the service as given, with no range check here.
     */
    @JavascriptInterface
    public void movePlaylistItem(int oldIndex, int newIndex) {

        logger.Info("MainActivity.movePlaylistItem");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "movePlaylistItem");
            mediaServiceIntent.putExtra("oldIndex", oldIndex);
            mediaServiceIntent.putExtra("newIndex", newIndex);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in movePlaylistItem", e);
        }
    }

    /**
     * Packs the whole list as one JSON string, together with the start index and start position in
     * milliseconds, into a Bundle. The "Audio" mediaType marks it for the audio path. Unlike
     * playVideo, this method always goes through the service Intent and never through the media
     * controller.
     */
    @JavascriptInterface
    public void playAudioVlc(boolean isLocalClient, String jsonItems,
                             String playMethod,
                             int startIndex,
                             long position,
                             int itemPageIndex) {

        try {
            Bundle extras = new Bundle();

            extras.putString("items", jsonItems);
            extras.putString("mediaSource", playMethod);
            extras.putBoolean("isLocal", isLocalClient);
            extras.putInt("startIndex", startIndex);
            extras.putLong("startPositionMs", position);
            extras.putString("mediaType", "Audio");
            extras.putInt("itemPageIndex", itemPageIndex);

            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "playAudioPlaylist");
            // putExtras copies every key of the bundle into the Intent next to CMD_NAME, so the
            // receiver sees one flat set of extras.
            mediaServiceIntent.putExtras(extras);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error starting audio", e);
        }
    }

    @JavascriptInterface
    public void playVideo(String title,
                          boolean isLocalClient,
                          String id,
                          String jsonItem,
                          String playMethod,
                          boolean isTranscoding,
                          long position,
                          int mediaSourceIndex,
                          int audioStreamIndex,
                          int subStreamIndex,
                          String posterUrl) {

        // This call sits outside the try, so an exception here is not logged by this method and
        // goes back to the JavaScript caller.
        activity.ensureVideoManager();

        try {
            Bundle extras = new Bundle();
            // Key names differ from parameter names: title is stored under "path" and
            // mediaSourceIndex under "videoStreamIndex". Readers find these values by key, so the
            // key strings are the contract.
            extras.putString("path", title);
            extras.putString("item", jsonItem);
            extras.putString("itemId", id);
            extras.putString("mediaSource", playMethod);
            extras.putString("posterUrl", posterUrl);
            extras.putBoolean("isLocal", isLocalClient);
            extras.putLong("startPositionMs", position);
            extras.putString("mediaType", "Video");
            extras.putInt("videoStreamIndex", mediaSourceIndex);
            extras.putInt("audioStreamIndex", audioStreamIndex);
            extras.putInt("subtitleStreamIndex", subStreamIndex);
            extras.putBoolean("isTranscoding", isTranscoding);

            // getMediaController returns null when no controller is attached to the activity. In
            // that case the same extras go to the service as a "playMedia" command instead.
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
            MediaControllerCompat.TransportControls transportControls = controller == null ? null : controller.getTransportControls();

            if (transportControls != null) {
                // id serves as the media id, and the full extras bundle travels with the request.
                transportControls.playFromMediaId(id, extras);

            } else {
                Intent mediaServiceIntent = new Intent(activity, MediaService.class);
                mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
                mediaServiceIntent.putExtra("CMD_NAME", "playMedia");
                mediaServiceIntent.putExtras(extras);
                activity.tryStartService(mediaServiceIntent);
            }

            // Runs on both branches, after the play request, so the page learns the current
            // music-stream volume when playback starts.
            notifyCurrentVolume(true);

        } catch (Exception e) {
            logger.ErrorException("Error starting video", e);
        }
    }

    /**
     * queueNext is passed through unchanged; how it affects the queue is decided by the receiver.
     */
    @JavascriptInterface
    public void queueItems(String jsonItems, boolean queueNext) {

        logger.Info("MainActivity.queueItems");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "queueItems");
            mediaServiceIntent.putExtra("items", jsonItems);
            mediaServiceIntent.putExtra("queueNext", queueNext);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in queueItems", e);
        }
    }

    /**
     * The index is sent without checks; an out-of-range value is left for the service to handle.
     */
    @JavascriptInterface
    public void removePlaylistItem(int index) {

        logger.Info("MainActivity.removePlaylistItem");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "removePlaylistItem");
            mediaServiceIntent.putExtra("index", index);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in removePlaylistItem", e);
        }
    }

    /**
     * offsetMs is in milliseconds and its sign is not checked, so negative offsets reach the
     * service as given.
     */
    @JavascriptInterface
    public void seekRelative(long offsetMs) {

        logger.Info("MainActivity.seekRelative");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "seekRelative");
            mediaServiceIntent.putExtra("offsetMs", offsetMs);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in movePlaylistItem", e);
        }
    }

    /**
     * Matches command case-insensitively; a command that matches no branch does nothing. Argument
     * parsing errors, such as null or non-numeric arguments, and a missing media controller all
     * show up as exceptions that the outer catch logs. The setposition branch has its own catch
     * for parse errors.
     */
    @JavascriptInterface
    public void sendLocalPlaybackCommand(String id, String command, String arguments) {

        // Captured before any switch so that the finally block knows whether to restore remote
        // playback.
        boolean isCommandRemote = !activity.getIsPlaybackLocal();
        logger.Debug("Media command: %s, playerId: %s", command, id);

        try {
            // Temporarily switch to local playback while the command is sent
            if (isCommandRemote) {
                activity.setPlayback(true, null);
            }

            if (command.equalsIgnoreCase("pause")) {
                MediaControllerCompat.getMediaController(activity).getTransportControls().pause();

            } else if (command.equalsIgnoreCase("unpause")) {
                MediaControllerCompat.getMediaController(activity).getTransportControls().play();

            } else if (command.equalsIgnoreCase("playpause")) {
                playPauseMedia(id);

            } else if (command.equalsIgnoreCase("stop")) {

                // The argument "true" requests a full stop through the transport controls. Any
                // other value sends the custom stop action with destroyplayer "false" and the
                // player id, the same as stop(id, false).
                if (StringHelper.EqualsIgnoreCase(arguments, "true")) {
                    MediaControllerCompat.getMediaController(activity).getTransportControls().stop();

                } else {
                    Bundle extras = new Bundle();
                    extras.putString("destroyplayer", String.valueOf(false));
                    extras.putString("com.mb.android.EXTRA_PLAYER_ID", id);
                    MediaControllerCompat.getMediaController(activity).getTransportControls().sendCustomAction("com.emby.stop", extras);
                }

            } else if (command.equalsIgnoreCase("setvolume")) {

                // Math.round(float) yields an int, which is widened back to float. For example
                // "37.6" becomes 38.0.
                float volume = Math.round(Float.parseFloat(arguments));
                logger.Info("setvolume command arg: %s", arguments);

                // Vlc volume is a percent, android is in steps
                AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                logger.Info("AudioManager.getStreamMaxVolume: %s", String.valueOf(maxVolume));

                // A non-positive maximum falls back to 100, so the percentage is then used
                // directly as the step value.
                if (maxVolume <= 0) {
                    maxVolume = 100;
                }

                // Converts a percentage to volume steps. Example: 50 with a maximum of 15 gives
                // 7.5, and the cast below truncates it to 7. An input of 150 gives 22.5, which is
                // clamped to 15; a negative input is clamped to 0.
                float newVolume = volume / 100.0F * maxVolume;
                newVolume = Math.min(newVolume, maxVolume);
                newVolume = Math.max(newVolume, 0);

                logger.Info("Setting mediaController volume to %s", String.valueOf(newVolume));
                MediaControllerCompat.getMediaController(activity).setVolumeTo((int) newVolume, 0);

            } else if (command.equalsIgnoreCase("setmute")) {
                // Mute is not handled here

            } else if (command.equalsIgnoreCase("setposition")) {

                logger.Info("Sending seek command to Vlc Service. Position: %s", arguments);

                // The inner catch logs an unparsable position on its own. The finally block still
                // restores remote playback.
                try {
                    // Round to the nearest whole millisecond
                    long ms = Math.round(Float.parseFloat(arguments));
                    MediaControllerCompat.getMediaController(activity).getTransportControls().seekTo(ms);
                } catch (NumberFormatException e) {
                    logger.ErrorException("Error parsing seek value", e);
                }

            } else if (command.equalsIgnoreCase("setbrightness")) {
                // Clamps to 0..100 before rounding: "140" becomes 100, "-5" becomes 0, and "42.5"
                // rounds half up to 43.
                int value = Math.round(Math.max(Math.min(Float.parseFloat(arguments), 100), 0));
                setVideoBrightness(value);

            } else if (command.equalsIgnoreCase("setaspectratio")) {
                setVideoAspectRatio(arguments);

            } else if (command.equalsIgnoreCase("nexttrack")) {
                nextTrack(id);

            } else if (command.equalsIgnoreCase("prevtrack")) {
                prevTrack(id);

            } else if (command.equalsIgnoreCase("playatindex")) {
                // Negative indices become 0, so "-3" plays index 0. A non-integer such as "2.0"
                // makes parseInt throw, and the outer catch logs it.
                int index = Math.max(Integer.parseInt(arguments), 0);
                playAtIndex(id, index);

            } else if (command.equalsIgnoreCase("setRepeatMode")) {
                // The mode string is forwarded raw. repeatModeStringToPlaybackState below converts
                // such strings to PlaybackStateCompat repeat constants.
                setRepeatMode(id, arguments);

            } else if (command.equalsIgnoreCase("setPlaybackRate")) {
                // The parsed values are forwarded with the player id; a parse failure never
                // reaches the service and is logged by the outer catch.
                setPlaybackRate(id, Float.parseFloat(arguments));

            } else if (command.equalsIgnoreCase("setSubtitleOffset")) {
                setSubtitleOffset(id, Long.parseLong(arguments));

            } else if (command.equalsIgnoreCase("incrementSubtitleOffset")) {
                incrementSubtitleOffset(id, Long.parseLong(arguments));
            }

        } catch (Exception e) {
            logger.ErrorException("Error sending command %s to Vlc", e, command);
        } finally {
            // Restores remote playback, also when the command failed.
            if (isCommandRemote) {
                activity.setPlayback(false, null);
            }
        }
    }

    /**
     * Unlike the command helpers below, the stream index setters send no player id extra.
     */
    @JavascriptInterface
    public void setAudioStreamIndex(int index) {

        logger.Info("MainActivity.setAudioStreamIndex");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "setAudioStreamIndex");
            mediaServiceIntent.putExtra("index", index);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in setAudioStreamIndex", e);
        }
    }

    @JavascriptInterface
    public void setSubtitleStreamIndex(int index) {
        logger.Info("MainActivity.setSubtitleStreamIndex");
        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "setSubtitleStreamIndex");
            mediaServiceIntent.putExtra("index", index);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in setSubtitleStreamIndex", e);
        }
    }

    /**
     * Applies the same stop choice as the "stop" command: a full transport stop, or the custom
     * action that keeps the player. This method has no try/catch, so an exception from the
     * controller calls, including a missing controller, reaches the JavaScript caller.
     */
    @JavascriptInterface
    public boolean stop(String playerId, boolean destroyPlayer) {

        if (destroyPlayer) {
            MediaControllerCompat.getMediaController(activity).getTransportControls().stop();
        } else {
            Bundle extras = new Bundle();
            extras.putString("destroyplayer", String.valueOf(false));
            extras.putString("com.mb.android.EXTRA_PLAYER_ID", playerId);
            MediaControllerCompat.getMediaController(activity).getTransportControls().sendCustomAction("com.emby.stop", extras);
        }

        // The state is read right after the stop request. If the session handles the request
        // later, the returned value can still reflect the state before the stop.
        int state = MediaControllerCompat.getMediaController(activity).getPlaybackState().getState();
        return state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_NONE;
    }

    @JavascriptInterface
    public boolean streamAndSaveEnabled(String id) {
        // Builds a new StreamRecord on each call and asks it about the given id.
        StreamRecord record = new StreamRecord(activity, logger);
        return record.getStreamRecordEnabled(id);
    }

    @JavascriptInterface
    public void volumeDown() {
        // Moves the volume one step through the controller, with no flags.
        MediaControllerCompat.getMediaController(activity).adjustVolume(AudioManager.ADJUST_LOWER, 0);
    }

    @JavascriptInterface
    public void volumeUp() {
        MediaControllerCompat.getMediaController(activity).adjustVolume(AudioManager.ADJUST_RAISE, 0);
    }

    /**
     * Matches case-insensitively, and any other string maps to REPEAT_MODE_NONE. A null mode
     * throws NullPointerException, because equalsIgnoreCase is called on it.
     */
    public static int repeatModeStringToPlaybackState(String mode) {
        if (mode.equalsIgnoreCase("RepeatAll")) {
            return PlaybackStateCompat.REPEAT_MODE_ALL;
        }
        if (mode.equalsIgnoreCase("RepeatOne")) {
            return PlaybackStateCompat.REPEAT_MODE_ONE;
        }
        return PlaybackStateCompat.REPEAT_MODE_NONE;
    }

    /**
     * Reverse mapping. REPEAT_MODE_GROUP is folded into "RepeatAll", so converting GROUP to a
     * string and back gives REPEAT_MODE_ALL. Any unlisted value gives "RepeatNone".
     */
    public static String playbackStateRepeatModeToString(int repeatMode) {
        switch (repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_ALL:
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
                return "RepeatAll";
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                return "RepeatOne";
        }

        return "RepeatNone";
    }

    /**
     * Reads the raw step volume of STREAM_MUSIC, not a percentage, and logs it. Only when
     * fromNotification is true does it send the value to the page as a script call, with false as
     * its second argument.
     */
    private void notifyCurrentVolume(boolean fromNotification) {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        logger.Info("notifyCurrentVolume: %s", volume);
        if (fromNotification) {
            activity.RespondToWebView(String.format("window.VlcVideoPlayer.notifyVolumeChange(%s, false);", volume));
        }
    }

    /**
     * Play/pause, next and previous are sent as service Intents tagged with the player id, rather
     * than through the transport controls used by pause and unpause.
     */
    private void playPauseMedia(String playerId) {

        logger.Info("MainActivity.playPauseMedia");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "com.emby.playpause");
            mediaServiceIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in playPauseMedia", e);
        }
    }

    private void nextTrack(String playerId) {

        logger.Info("MainActivity.nextTrack");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "com.emby.next");
            mediaServiceIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in nextTrack", e);
        }
    }

    private void prevTrack(String playerId) {

        logger.Info("MainActivity.prevTrack");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "com.emby.prev");
            mediaServiceIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in prevTrack", e);
        }
    }

    /**
     * The index arrives already clamped to zero or more by sendLocalPlaybackCommand.
     */
    private void playAtIndex(String playerId, int index) {

        logger.Info("MainActivity.playAtIndex");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "playAtIndex");
            mediaServiceIntent.putExtra("index", index);
            mediaServiceIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in playAtIndex", e);
        }
    }

    private void setRepeatMode(String playerId, String arg) {

        logger.Info("MainActivity.setRepeatMode");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "setRepeatMode");
            mediaServiceIntent.putExtra("mode", arg);
            mediaServiceIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in setRepeatMode", e);
        }
    }

    /**
     * Does two things in order: it sends the ratio to the service, then applies it as a resize
     * mode on the activity's video manager on the calling thread. If starting the service throws,
     * the resize mode is not applied.
     */
    private void setVideoAspectRatio(String arguments) {

        logger.Info("MainActivity.setVideoAspectRatio");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "setVideoAspectRatio");
            mediaServiceIntent.putExtra("value", arguments);
            activity.tryStartService(mediaServiceIntent);
            activity.getVideoManager().setResizeMode(arguments);


        } catch (Exception e) {
            logger.ErrorException("Error in setVideoAspectRatio", e);
        }
    }

    /**
     * Calls into the video manager on the UI thread. The catch sits inside the Runnable because it
     * can run after sendLocalPlaybackCommand has returned and its finally block has already
     * restored remote playback.
     */
    private void setVideoBrightness(final float value) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.getVideoManager().setBrightness(value);
                } catch (Exception e) {
                    logger.ErrorException("Error sending command %s to Vlc", e);
                }
            }
        });
    }

    /**
     * The rate is sent as a float extra, exactly as parsed, with no range check.
     */
    private void setPlaybackRate(String playerId, float value) {

        logger.Info("MainActivity.setPlaybackRate");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "setPlaybackRate");
            mediaServiceIntent.putExtra("rate", value);
            mediaServiceIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in setPlaybackRate", e);
        }
    }

    /**
     * Sets an absolute offset, while incrementSubtitleOffset below sends a delta under the same
     * "offset" key with a different command name.
     */
    private void setSubtitleOffset(String playerId, long offset) {

        logger.Info("MainActivity.setSubtitleOffset");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "setSubtitleOffset");
            mediaServiceIntent.putExtra("offset", offset);
            mediaServiceIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in setSubtitleOffset", e);
        }
    }

    private void incrementSubtitleOffset(String playerId, long offset) {

        logger.Info("MainActivity.incrementSubtitleOffset");

        try {
            Intent mediaServiceIntent = new Intent(activity, MediaService.class);
            mediaServiceIntent.setAction("com.example.android.uamp.ACTION_CMD");
            mediaServiceIntent.putExtra("CMD_NAME", "incrementSubtitleOffset");
            mediaServiceIntent.putExtra("offset", offset);
            mediaServiceIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(mediaServiceIntent);
        } catch (Exception e) {
            logger.ErrorException("Error in incrementSubtitleOffset", e);
        }
    }
}
