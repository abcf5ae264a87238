/*
 * Saves each refreshed Firebase instance ID token into the "App" shared preferences under the
 * "fcmtoken" key. onTokenRefresh fetches the new token and passes it to storeRegistrationToken,
 * which writes it.
 */
package com.mb.android.fcm;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FcmFirebaseIIDService";

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Store the token in the shared preferences
        storeRegistrationToken(refreshedToken);
    }

    private void storeRegistrationToken(String token) {

        // MODE_MULTI_PROCESS opens the preferences for use across processes. commit writes
        // synchronously, so the token is stored by the time onTokenRefresh returns.
        SharedPreferences.Editor editor = this.getSharedPreferences("App", MODE_MULTI_PROCESS).edit();
        editor.putString("fcmtoken", token);
        editor.commit();
    }
}
