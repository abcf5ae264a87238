/*
 * Stand-in: the Cast framework's CastContext, compiled over the served class. The served framework
 * runs inside Google Play services, which can't run here; this one does its part in the app's
 * process. As the framework does, it reads the OptionsProvider named in the manifest's meta-data,
 * builds the merged route selector from the receiver application id, and starts sessions when a
 * cast route is selected (SessionManager). The cast device it finds on the network is the
 * receiver stand-in castreceiver.CastReceiver, published to MediaRouter as a route provider.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import castreceiver.CastReceiver;

public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final MediaRouteSelector mergedSelector;
    private final SessionManager sessionManager;

    private CastContext(Context context, CastOptions options) {
        mergedSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()))
                .build();
        MediaRouter.getInstance(context).addProvider(new CastReceiver(context));
        sessionManager = new SessionManager(context, options.getReceiverApplicationId(), mergedSelector);
    }

    /**
     * Must be called on the main thread, as MediaRouter requires.
     */
    public static synchronized CastContext getSharedInstance(Context context) throws IllegalStateException {
        if (sharedInstance == null) {
            Context app = context.getApplicationContext();
            try {
                Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String providerName = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                if (providerName == null) {
                    throw new IllegalStateException("The manifest has no " + OPTIONS_PROVIDER_CLASS_NAME_KEY + " meta-data");
                }
                OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
                sharedInstance = new CastContext(app, provider.getCastOptions(app));
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Failed to initialize CastContext", e);
            }
        }
        return sharedInstance;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
