/*
 * Keeps the saved server credentials in encrypted settings and pushes their server list into the
 * ConnectionManager, which creates or refreshes one API client per server. Stored JSON is applied
 * once during construction. updateCredentials, callable from WebView JavaScript, saves new JSON,
 * applies it and turns sync on.
 */
package com.mb.android.apiinteraction.android;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mb.android.model.apiclient.NativeCredentials;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.EncryptedAppSettings;

public class AndroidCredentialManager {

    private final IJsonSerializer jsonSerializer;
    private final ConnectionManager connectionManager;
    private final ILogger logger;
    private final EncryptedAppSettings appSettings;
    private Context context;

    public AndroidCredentialManager(ConnectionManager connectionManager, Context context, ILogger logger){

        this.connectionManager = connectionManager;
        this.context = context;
        this.logger = logger;
        jsonSerializer = new GsonJsonSerializer();
        appSettings = new EncryptedAppSettings(context);

        String json = appSettings.getCredentialsJson();

        // With no stored JSON, as on a fresh install, the connection manager is left untouched.
        if (!TextUtils.isEmpty(json)){
            updateConnectionManager(json);
        }
    }

    private void updateConnectionManager(String json){

        // Only updateCredentials reaches this branch, because the constructor filters out empty
        // JSON first.
        if (TextUtils.isEmpty(json)){
            logger.Info("AndroidCredentialManager: Connecting to server for the first time. Creating new credentials...");
        }
        else {
            try {
                NativeCredentials credentials = jsonSerializer.DeserializeFromString(json, NativeCredentials.class);
                // If the parsed credentials have a null or empty server list, updateApiClients
                // clears the credentials on every existing client.
                if (credentials != null){
                    connectionManager.updateApiClients(credentials.getServers());
                }
            } catch (Exception e) {
                logger.ErrorException("AndroidCredentialManager: Failed to deserialize native credentials", e);
            }
        }
    }

    @JavascriptInterface
    public void updateCredentials(String json){
        // The JSON is saved before it is parsed, so input that fails to parse is still stored and
        // read again by the next constructor.
        appSettings.setCredentialsJson(json);

        updateConnectionManager(json);

        new AppSettings(context).setSyncActive(true);
    }
}
