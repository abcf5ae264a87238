/*
 * Connects the activity's video views to a separate media service, which is reached only through
 * command intents handed to mActivity.tryStartService. onBeforePlayVideo prepares a playback: it
 * may switch the display's refresh rate, moves the video onto a secondary presentation display
 * when the live-video route offers one, attaches a subtitle layer, and registers a SurfaceHolder
 * callback that relays surface creation, size changes and destruction to the service.
 * onVideoDestroy undoes the screen changes made for playback (brightness, keep-screen-on,
 * orientation, fullscreen), and release drops the listeners that the constructor registered.
 * Aspect-ratio broadcasts and display-mode changes feed back into the current frame layout and the
 * service.
 */
package com.mb.android.media;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.mb.android.MainActivity;
import com.mb.android.media.Display.DisplayHelper;
import com.mb.android.media.Display.UhdHelperListener;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public class VideoManager {

    public static final int SURFACE_BEST_FIT = 0;
    public static final int SURFACE_FIT_SCREEN = 1;
    public static final int SURFACE_FILL = 2;
    public static final int SURFACE_16_9 = 3;
    public static final int SURFACE_4_3 = 4;
    public static final int SURFACE_ORIGINAL = 5;

    /**
     * Static, so these holders are shared by every VideoManager instance; release clears
     * mSurfaceHolder and mSubtitleView but leaves mSubtitleSurfaceHolder as it is.
     */
    static SurfaceHolder mSubtitleSurfaceHolder;
    static SurfaceHolder mSurfaceHolder;
    static SubtitleView mSubtitleView;

    private final DisplayHelper displayHelper;
    private final DisplayModeListener displayModeListener;
    /**
     * Holder for the surface now in use. onBeforePlayVideo sets it, and the surface callbacks set
     * it again. onAppResume, onVideoDestroy and release read it.
     */
    private SurfaceHolder mCurrentSurfaceHolder;
    private SurfaceView mCurrentSurfaceView;
    private AspectRatioFrameLayout mCurrentFrameLayout;
    /**
     * Requested orientation captured in the constructor; onVideoDestroy restores it after playback
     * forced sensor landscape.
     */
    private int mOriginalOrientation;

    private MediaRouter mMediaRouter;
    private MainActivity mActivity;
    private ILogger logger;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private SecondaryDisplay mPresentation;
    /**
     * Id of the display showing mPresentation, or -1 when none is shown; the route callback
     * compares it with the route's current display.
     */
    private int mPresentationDisplayId = -1;

    private boolean mWasFullscreen = false;

    /**
     * Set by surfaceCreated, so a later onBeforePlayVideo can re-enable video output for a surface
     * that was already created.
     */
    private boolean mIsSurfaceCreated;

    private Surface mSurfaceToAttach;

    public Surface getSurfaceToAttach() {
        return mSurfaceToAttach;
    }

    /**
     * Places a SubtitleView in outerFrame, raised by setZ(100) above its siblings, and adds a
     * translucent RGBA surface into surfaceFrame. It stores that surface's holder in the static
     * field and returns the view, which the caller keeps to know which frame holds subtitles.
     */
    private static SubtitleView AttachSubtitleSurfaceView(Context context, FrameLayout surfaceFrame, FrameLayout outerFrame) {

        SubtitleView subtitles = new SubtitleView(outerFrame.getContext());

        subtitles.setZ(100);
        outerFrame.addView(subtitles);

        SurfaceView surfaceView = new SurfaceView(context);
        // Places this surface above the video surface
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);

        surfaceFrame.addView(surfaceView);

        mSubtitleSurfaceHolder = surfaceView.getHolder();

        return subtitles;
    }

    /**
     * Keeps the surface for getSurfaceToAttach and sends it to the service as a parcelable extra
     * under the ATTACH_SURFACE command; any failure is logged and not rethrown.
     */
    private void attachSurface(Surface surface){

        mSurfaceToAttach = surface;

        try
        {
            // Build the intent
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "ATTACH_SURFACE");
            intent.putExtra("surface", surface);
            mActivity.tryStartService(intent);
        }
        catch (Exception e)
        {
            logger.ErrorException("Error in onConfigurationChanged", e);
        }
    }

    /**
     * Only the local "videoAspectChanged" action is registered. The frame update runs on the UI
     * thread and is skipped until onBeforePlayVideo has set a frame layout. A missing extra falls
     * back to 16/9f, about 1.778.
     */
    private BroadcastReceiver videoListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("videoAspectChanged".equalsIgnoreCase(action)) {

                mActivity.runOnUiThread(() -> {
                    if (mCurrentFrameLayout != null) {
                        mCurrentFrameLayout.setAspectRatio(intent.getFloatExtra("aspectRatio", 16 / 9f));
                    }
                });
            }
        }
    };

    /**
     * The mode listener and the media-router callback are registered here, and the receiver is
     * registered last; release removes all three.
     */
    public VideoManager(MainActivity mainActivity, ILogger logger) {

        mActivity = mainActivity;
        this.logger = logger;
        displayHelper = new DisplayHelper(mActivity.getApplicationContext(), logger);
        displayModeListener = new DisplayModeListener();
        displayHelper.registerModeChangeListener(displayModeListener);

        initMediaRouter();

        mOriginalOrientation = mainActivity.getRequestedOrientation();

        copyAssets();

        // Local broadcasts only, so aspect updates must come from inside this app process.
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(videoListener, new IntentFilter("videoAspectChanged"));
    }


    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes each read filled;
     * neither stream is closed here, so the caller must close them.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the bundled subtitle font into the app's files directory, where it lives beside other
     * files the app writes.
     */
    private void copyAssets() {
        AssetManager assetManager = mActivity.getApplicationContext().getAssets();
        String[] files = {"subfont.ttf"};
        String filesDirPath = mActivity.getApplicationContext().getFilesDir().getPath();
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename, AssetManager.ACCESS_STREAMING);
                // An existing copy with the same size is kept
                File outFile = new File(filesDirPath, filename);
                // A missing file has length 0, so it is always copied unless available() also
                // reports 0; a file whose length equals the reported size is skipped, and any
                // other size is overwritten in full.
                if (outFile.length() != in.available()) {
                    out = new FileOutputStream(outFile);
                    copy(in, out);
                    logger.Info("Copied asset file %s", filename);
                }
            } catch (IOException e) {
                logger.ErrorException("Failed to copy asset file %s", e, filename);
            } finally {
                // Each stream is closed on its own, so a failure closing one still lets the other
                // close; close errors are ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    /**
     * Shows a SecondaryDisplay on the live-video route's presentation display. It does nothing
     * when there is no router or a presentation is already showing, so an existing presentation is
     * reused across playbacks.
     */
    private void createPresentation() {

        if (mMediaRouter == null) {
            return;
        }

        if (mPresentation != null) return;
        // Get the current route and its presentation display.
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        Display presentationDisplay = route != null ? route.getPresentationDisplay() : null;

        // Show a new presentation if needed.
        if (presentationDisplay != null) {
            try {
                // Display.getType() is hidden, so it is called by reflection
                int displayType = (Integer) Class.forName(Display.class.getCanonicalName()).getMethod("getType").invoke(presentationDisplay);
                logger.Info("Secondary display type %s found", displayType);
                // 1 = TYPE_BUILT_IN
                if (displayType == 1) {
                    logger.Info("Secondary display is TYPE_BUILT_IN. Displaying on primary screen.");
                    return;
                }
                // 5 = TYPE_VIRTUAL
                if (displayType == 5) {
                    logger.Info("Secondary display is TYPE_VIRTUAL. Displaying on primary screen.");
                    return;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            logger.Info("Showing presentation on display: " + presentationDisplay);
            mPresentation = new SecondaryDisplay(mActivity.getApplicationContext(), presentationDisplay, logger);
            mPresentation.setOnDismissListener(mOnDismissListener);
            try {
                mPresentation.show();
                // The id is recorded only after show() succeeds, so a failed show leaves it at its
                // previous value.
                mPresentationDisplayId = presentationDisplay.getDisplayId();
            } catch (WindowManager.InvalidDisplayException ex) {
                logger.Warn("Couldn't show presentation!  Display was removed in " + "the meantime.", ex);
                mPresentation = null;
            }
        } else {
            logger.Info("No secondary display detected");
        }
    }

    /**
     * The identity check means dismissing an older dialog cannot clear a newer presentation held
     * in mPresentation.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialog == mPresentation) {
                        logger.Info("Presentation was dismissed.");
                        mPresentation = null;
                    }
                }
            };

    /**
     * Sends DETACH_SURFACE. Only IllegalStateException is caught here, unlike the other senders,
     * so any other exception reaches the surface callback.
     */
    private void detachSurface(){

        try
        {
            // Build the intent
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "DETACH_SURFACE");
            mActivity.tryStartService(intent);
        }
        catch (IllegalStateException e)
        {
            logger.ErrorException("Error in detachSurface", e);
        }
    }

    /**
     * checkHasVideo is false when a surface has just been created or a playback is being prepared,
     * and true on resume; the enabled extra is always true.
     */
    private void enableVideoOutput(boolean checkHasVideo){

        logger.Info("VideoManager.enableVideoOutput");

        try
        {
            // Build the intent
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "SET_VIDEO_ENABLED");
            intent.putExtra("checkHasVideo", checkHasVideo);
            intent.putExtra("enabled", true);
            mActivity.tryStartService(intent);
        }
        catch (Exception e)
        {
            logger.ErrorException("Error in onConfigurationChanged", e);
        }
    }

    /**
     * The SurfaceView invokes this callback after onBeforePlayVideo adds it. onVideoDestroy
     * removes it again.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            logger.Info("VideoManager.surfaceChanged");
            // Records the holder that reported the change, then relays the pixel format and the
            // new size to the service.
            mCurrentSurfaceHolder = holder;

            try
            {
                // Build the intent
                Intent intent = new Intent(mActivity, MediaService.class);
                intent.setAction("com.example.android.uamp.ACTION_CMD");
                intent.putExtra("CMD_NAME", "HANDLE_SURFACE_CHANGED");
                intent.putExtra("format", format);
                intent.putExtra("width", width);
                intent.putExtra("height", height);

                mActivity.tryStartService(intent);
            }
            catch (Exception e)
            {
                logger.ErrorException("Error in surfaceChanged", e);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            logger.Info("VideoManager.surfaceCreated");

            // The order matters: the holder is recorded and the surface attached before the flag
            // is set and video output is enabled.
            mCurrentSurfaceHolder = holder;
            attachSurface(holder.getSurface());
            mIsSurfaceCreated = true;
            enableVideoOutput(false);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            logger.Info("VideoManager.surfaceDestroyed");

            // mCurrentSurfaceHolder is kept after destruction; onAppResume checks whether its
            // surface is still valid before enabling output.
            detachSurface();
        }
    };

    /**
     * Registers for live-video routes. The callback only removes a presentation; a new one is
     * created by the next onBeforePlayVideo.
     */
    private void initMediaRouter(){
        mMediaRouter = (MediaRouter) mActivity.getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                logger.Debug("onRoutePresentationDisplayChanged: info=" + route);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Display presentationDisplay = route.getPresentationDisplay();
                    // -1 marks "no display" on both sides. For example, a presentation on display
                    // 2 whose route loses its display gives -1, which differs from 2, so the
                    // presentation is removed. With no presentation shown (-1) and a route gaining
                    // display 3, removePresentation only resets the fields.
                    int displayId = presentationDisplay != null ? presentationDisplay.getDisplayId() : -1;
                    if (displayId != mPresentationDisplayId) {
                        removePresentation();
                    }
                }
            }
        };
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        logger.Debug("MediaRouter information : " + mMediaRouter.toString());
    }

    /**
     * Dismissing triggers mOnDismissListener, which also nulls mPresentation; the fields are reset
     * here either way, so the state is clear even without a dialog.
     */
    private void removePresentation() {
        if (mMediaRouter == null) {
            return;
        }

        logger.Info("Dismissing presentation because the current route no longer has a presentation display.");

        if (mPresentation != null) {
            mPresentation.dismiss();
        }
        mPresentation = null;
        mPresentationDisplayId = -1;
    }

    /**
     * A Presentation whose view tree is a black RelativeLayout holding a full-size outer frame,
     * with a centered, wrap-content AspectRatioFrameLayout around the SurfaceView.
     * onBeforePlayVideo reads the three public fields after show(), which runs onCreate, in place
     * of the activity's own views.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static final class SecondaryDisplay extends Presentation {

        public static final String TAG = "VLC/SecondaryDisplay";

        public SurfaceView mSurfaceView;
        public AspectRatioFrameLayout mSurfaceFrame;
        public FrameLayout mOuterVideoFrame;

        private final ILogger logger;

        public SecondaryDisplay(Context context, Display display, ILogger logger) {
            super(context, display);
            this.logger = logger;
            // Only when constructed with an AppCompatActivity does the dialog get an owner
            // activity; with any other context it has none.
            if (context instanceof AppCompatActivity)
                setOwnerActivity((AppCompatActivity) context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            RelativeLayout overlayFrame = new RelativeLayout(getContext());
            overlayFrame.setBackgroundColor(Color.BLACK);
            setContentView(overlayFrame);

            final FrameLayout.LayoutParams FLLP = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            //Container for proper placing of the subtitles
            FrameLayout outerVideoFrame = new FrameLayout(getContext());
            overlayFrame.addView(outerVideoFrame, FLLP);

            //SurfaceView for the video itself
            mSurfaceView = new SurfaceView(getContext());
            mSurfaceFrame = new AspectRatioFrameLayout(getContext());
            mSurfaceFrame.setBackgroundColor(Color.BLACK);
            mSurfaceFrame.addView(mSurfaceView);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            outerVideoFrame.addView(mSurfaceFrame, lp);
            mOuterVideoFrame = outerVideoFrame;

            logger.Info("Secondary display created");
        }
    }

    /**
     * Forwards the pause to the service together with whether playback should continue in the
     * background.
     */
    public void onAppPause(boolean continuePlayback) {

        try
        {
            // Build the intent
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "HANDLE_APP_PAUSE");
            intent.putExtra("continuePlayback", continuePlayback);
            mActivity.tryStartService(intent);
        }
        catch (Exception e)
        {
            logger.ErrorException("Error in VideoManager.onAppPause", e);
        }
    }

    /**
     * Re-enables output only for a recorded holder whose surface is still valid; with
     * checkHasVideo true the service is asked to check whether there is video.
     */
    public void onAppResume() {
        SurfaceHolder holder = mCurrentSurfaceHolder;
        if (holder == null || !holder.getSurface().isValid()){
            return;
        }
        else {
            logger.Info("Valid non-null surface received in onResume");
        }

        enableVideoOutput(true);
    }

    /**
     * Call before each playback with the activity's views. They are replaced by the presentation's
     * views when a secondary display is in use, and mCurrentSurfaceView and mCurrentFrameLayout
     * are recorded for onVideoDestroy and setResizeMode.
     */
    public void onBeforePlayVideo(SurfaceView surfaceView, AspectRatioFrameLayout aspectRatioFrameLayout, FrameLayout outerVideoFrame, MediaSourceInfo item){

        logger.Info("onBeforePlayVideo");

        AppSettings appSettings = new AppSettings(mActivity.getApplicationContext());

        displayHelper.loadDisplayModes();
        // The mode list is reloaded on every call. Refresh-rate matching needs the user setting,
        // device support and a video stream in the item.
        if (appSettings.getRefreshRateSwitchingEnabled() && displayHelper.supportsDisplayModeSwitching()) {

            MediaStream videoStream = item.getVideoStream();

            // The window is chosen before createPresentation runs, so it is the presentation's
            // window only when a presentation was already showing from an earlier playback.
            Window window = mPresentation == null ? mActivity.getWindow() : mPresentation.getWindow();
            if (videoStream != null) {
                displayHelper.setBestRefreshRate(window, videoStream);
            }
        }

        // The activity's SurfaceView is put in its frame if it has no parent, even when the video
        // then goes to a presentation.
        if (surfaceView.getParent() == null) {
            aspectRatioFrameLayout.addView(surfaceView);
        }

        // Find the current route and its presentation display (if any).
        createPresentation();

        if (mPresentation != null) {
            surfaceView = mPresentation.mSurfaceView;
            aspectRatioFrameLayout = mPresentation.mSurfaceFrame;
            outerVideoFrame = mPresentation.mOuterVideoFrame;
        }

        // A reused presentation's frames still hold the subtitle views of its last playback.
        if (mSubtitleView == null || mSubtitleView.getParent() != outerVideoFrame) {
            mSubtitleView = AttachSubtitleSurfaceView(mActivity.getApplicationContext(), aspectRatioFrameLayout, outerVideoFrame);
        }

        mSurfaceHolder = surfaceView.getHolder();
        mCurrentSurfaceHolder = mSurfaceHolder;
        mCurrentSurfaceView = surfaceView;
        mCurrentFrameLayout = aspectRatioFrameLayout;
        // A surface that already exists will not fire surfaceCreated again, so the validity check
        // below attaches it directly.
        mSurfaceHolder.addCallback(mSurfaceCallback);

        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Attach the video surface right away if it is already usable
        if (mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid()){
            attachSurface(mSurfaceHolder.getSurface());
        }

        // Covers a surface created during an earlier playback, since the flag set by
        // surfaceCreated persists.
        if (mIsSurfaceCreated){
            enableVideoOutput(false);
        }

        surfaceView.setKeepScreenOn(true);

        // Remembered so onVideoDestroy leaves a window that was already fullscreen as it was.
        mWasFullscreen = (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        // setResizeMode needs mCurrentFrameLayout, which is assigned above; "auto" maps to fit.
        mActivity.setFullscreen(true);

        setResizeMode("auto");
    }


    /**
     * Only the command is sent; newConfig is not forwarded to the service.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        try
        {
            // Build the intent
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "HANDLE_CONFIGURATION_CHANGED");
            mActivity.tryStartService(intent);
        }
        catch (Exception e)
        {
            logger.ErrorException("Error in onConfigurationChanged", e);
        }
    }

    /**
     * Undoes the screen changes from onBeforePlayVideo: brightness returns to the system setting,
     * keep-screen-on is cleared, orientation is restored and the surface callback is removed. The
     * presentation and the service's surface are left alone.
     */
    public void onVideoDestroy() {

        logger.Info("VideoManager.onVideoDestroy");

        setAutoBrightness();

        if (mCurrentSurfaceView != null) {
            mCurrentSurfaceView.setKeepScreenOn(false);
        }

        logger.Info("VideoManager.setRequestedOrientation back to original");

        mActivity.setRequestedOrientation(mOriginalOrientation);

        if (mCurrentSurfaceHolder != null) {
            mCurrentSurfaceHolder.removeCallback(mSurfaceCallback);
        }

        // Leaves fullscreen on when the window was already fullscreen before this playback began.
        if (!mWasFullscreen) {
            mActivity.setFullscreen(false);
        }
    }

    public SecondaryDisplay getPresentation() { return mPresentation; }

    /**
     * Releases the current surface, if any, and clears the static holders, so a new
     * onBeforePlayVideo is needed before playback. The activity's listeners end here too.
     */
    public void release() {
        // Unregisters what the constructor registered. mMediaRouter is dereferenced directly here,
        // unlike in createPresentation and removePresentation.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(videoListener);
        displayHelper.unregisterDisplayModeChangeListener(displayModeListener);
        mMediaRouter.removeCallback(mMediaRouterCallback);
        if (mCurrentSurfaceHolder != null && mCurrentSurfaceHolder.getSurface() != null) {
            mCurrentSurfaceHolder.getSurface().release();
            mCurrentSurfaceHolder = null;
        }
        mSurfaceHolder = null;
        mSubtitleView = null;
    }

    /**
     * -1.0f passes through setBrightness as -0.01, and any negative screenBrightness makes the
     * window use the user's preferred brightness.
     */
    private void setAutoBrightness() {
        logger.Info("VideoManager.setAutoBrightness");

        setBrightness(-1.0f);
    }

    /**
     * Takes a percentage: 50 becomes 0.5 and 100 becomes 1.0 for screenBrightness. The attributes
     * are applied on the UI thread, so this may be called from other threads.
     */
    public void setBrightness(float value) {

        final WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();

        Window window = mActivity.getWindow();
        attrs.screenBrightness = value / 100;

        mActivity.runOnUiThread(() -> window.setAttributes(attrs));
    }

    /**
     * Registered with displayHelper in the constructor; each mode change only notifies the
     * service, and the mode itself is not sent.
     */
    private final class DisplayModeListener implements UhdHelperListener {

        @Override
        public void onModeChanged(com.mb.android.media.Display.Display.Mode mode) {
            try
            {
                logger.Info("VideoManager.onModeChanged");

                Intent intent = new Intent(mActivity, MediaService.class);
                intent.setAction("com.example.android.uamp.ACTION_CMD");
                intent.putExtra("CMD_NAME", "HANDLE_DISPLAY_MODE_CHANGED");

                mActivity.tryStartService(intent);
            }
            catch (Exception e)
            {
                logger.ErrorException("Error in onModeChanged", e);
            }
        }
    }

    /**
     * Runs on the UI thread against the current frame layout: "auto" fits, "fill" stretches,
     * "cover" zooms and crops; any other string changes nothing. onBeforePlayVideo must have set
     * the layout first.
     */
    void setResizeMode(final String mode) {
        mActivity.runOnUiThread(() -> {
            switch (mode) {
                case "auto": mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT); break;
                case "fill": mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL); break;
                case "cover": mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM); break;
            }
        });
    }
}
