/*
 * Handles incoming FCM data messages by serializing the payload map to JSON and logging it. A
 * fresh play-type command launches MainActivity, and sync job events mark sync active and may
 * start a sync. The JSON is then rebroadcast locally under the "FcmData" action. The serializer is
 * built in the constructor and the broadcaster in onCreate, so onMessageReceived needs onCreate to
 * have run first.
 */
package com.mb.android.fcm;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mb.android.MainActivity;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.AndroidSync;
import com.mb.android.sync.AppSettings;

import java.util.Date;
import java.util.Map;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {


    private static final String TAG = "FcmFirebaseMsgService";

    private IJsonSerializer json;
    private LocalBroadcastManager broadcaster;

    public FcmFirebaseMessagingService() {
        json = new GsonJsonSerializer();
    }

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        
        Map<String, String> data = remoteMessage.getData();
        // A message whose data map is empty is ignored entirely: nothing is logged, launched or
        // broadcast.
        if (data.size() > 0) {
            String jsonMessage = json.SerializeToString(data);
            // The lower-cased copy lets the sync checks below match regardless of case, so
            // "SyncJobItemReady" anywhere in the payload matches "syncjobitemready".
            String jsonMessageLc = jsonMessage.toLowerCase();
            AppLogger.getLogger(this).Info( "FCM Message: %s", jsonMessage);

            String messageType = data.get("MessageType");
            // The activity is started only for play-type messages sent less than 5000 ms ago. A
            // message sent 8000 ms earlier is still broadcast below, but it does not bring the app
            // forward.
            if (messageType != null && messageType.toLowerCase().contains("play") && (new Date().getTime() - remoteMessage.getSentTime()) < 5000) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction("FcmData");
                intent.putExtra("msg", jsonMessage);
                // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            Intent intent = new Intent("FcmData");
            intent.putExtra("msg", jsonMessage);

            // "sync" anywhere in the serialized payload, in a key or a value, is enough to mark
            // sync active.
            if (jsonMessageLc.contains("sync")) {
                AppSettings settings = new AppSettings(this);
                settings.setSyncActive(true);

                // Only item-ready and cancellation events start a sync immediately; any other sync
                // message only sets the flag.
                if (jsonMessageLc.contains("syncjobitemready") ||
                        jsonMessageLc.contains("syncjobitemsready") ||
                        jsonMessageLc.contains("syncjobcancelled") ||
                        jsonMessageLc.contains("syncjobitemcancelled")) {

                    AndroidSync sync = new AndroidSync(null, this);
                    sync.startSync();
                }

            }
            // The broadcast goes out for every non-empty message, including one that also launched
            // the activity.
            broadcaster.sendBroadcast(intent);
        }
    }
}
