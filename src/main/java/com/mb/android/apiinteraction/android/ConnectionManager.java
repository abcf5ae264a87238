/*
 * Owns one API client per server, keyed by server ID, and keeps the clients in step with the saved
 * credentials and with network changes. Clients are created or refreshed through updateApiClients,
 * which the credential manager calls both during this constructor and whenever credentials change.
 * All clients share one four-thread executor and one asset helper. A network callback notifies
 * every client when the active network type changes, and cancels uploads when camera upload is
 * limited to Wi-Fi and the device is on another network. getLastUsedApiClient picks the most
 * recently accessed client that still has non-empty credentials.
 */
package com.mb.android.apiinteraction.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.ApiClientEx;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.sync.AndroidUploadManager;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.data.LocalAssetHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionManager {

    /**
     * Single calls on this synchronized map lock it themselves, but iterating values() must hold
     * the map's lock, as onNetworkChanged does.
     */
    private final Map<String, ApiClient> apiClients = Collections.synchronizedMap(new HashMap<>());
    private final Context context;
    private final ConnectivityManager connectivityManager;
    /**
     * Background executor shared by every ApiClientEx created here, with at most four threads.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(4);
    private final AndroidCredentialManager credentialManager;
    private final LocalAssetHelper localAssetHelper;

    public ConnectionManager(Context context){

        this.context = context;
        // This must be assigned before the credential manager is built, because that constructor
        // may already call updateApiClients, which passes localAssetHelper and context to new
        // clients.
        localAssetHelper = new LocalAssetHelper(context);
        this.credentialManager = new AndroidCredentialManager(this, context, AppLogger.getLogger(context));

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // On API 24 and later the callback follows the system default network. Older versions get
        // callbacks for any network with internet capability, and that registration is not wrapped
        // in a try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // networkListener is a field initializer, so it is already set here even though it
                // is declared below. Java runs field initializers before the constructor body.
                connectivityManager.registerDefaultNetworkCallback(networkListener);
            } catch (SecurityException | IllegalArgumentException e) {
                // Registration failures are ignored
            }
        }
        else{
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            NetworkRequest networkRequest = builder.build();
            connectivityManager.registerNetworkCallback(networkRequest, networkListener);
        }
    }

    private final ConnectivityManager.NetworkCallback networkListener = new ConnectivityManager.NetworkCallback() {

        // Network type seen at the previous event; clients are notified only when the new type
        // differs from it.
        private int lastNetworkType;
        @Override
        public void onAvailable(@NonNull Network network) {
            onNetworkChanged();
        }

        @Override
        public void onUnavailable() {
            onNetworkChanged();
        }

        @Override
        public void onLost(@NonNull Network network) {
            onNetworkChanged();
        }

        private void onNetworkChanged(){

            // getActiveNetworkInfo returns null when no network is active.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // When no network is active, the type is taken as -1, which no network type uses.
            int networkType = networkInfo == null ? -1 : networkInfo.getType();

            // For example, going from Wi-Fi to no network changes the type from TYPE_WIFI to -1
            // and notifies each client once. Repeated events on the same network type notify no
            // one.
            if (networkType != lastNetworkType){
                lastNetworkType = networkType;

                // The lock is needed while iterating the synchronized map's values.
                synchronized (apiClients) {
                    for(ApiClient client : apiClients.values()){
                        client.onNetworkChanged();
                    }
                }
            }

            // With no active network there is nothing more to check, and uploads are not cancelled
            // on this path.
            if (networkInfo == null){
                return;
            }

            boolean isOnWifi = networkType == ConnectivityManager.TYPE_WIFI;

            AppSettings setting = new AppSettings(context);
            boolean wifiOnly = setting.getCameraUploadOnlyOnWifi();

            // Uploads are cancelled only when the Wi-Fi-only setting is on and the active network
            // is something else, such as mobile data.
            if (wifiOnly){
                if (!isOnWifi){
                    AndroidUploadManager.cancelAllUploads();
                }
            }
        }
    };

    public AndroidCredentialManager getCredentialManager(){
        return credentialManager;
    }

    /**
     * A null or empty list keeps the existing clients but clears each one's credentials rather
     * than removing them.
     */
    public void updateApiClients(List<ServerInfo> servers) {

        if (servers == null || servers.isEmpty()){

            for(ApiClient client : apiClients.values()){
                client.clearServerCredentials();
            }

            return;
        }

        // Each listed server is added or updated. Clients for servers not in the list are left as
        // they are, and if an ID appears twice, the later entry wins.
        for(ServerInfo serverInfo : servers){
            addOrUpdateApiClient(serverInfo);
        }
    }

    private ApiClient addOrUpdateApiClient(ServerInfo serverInfo) {

        // An existing client for a known server ID is reused so its state is kept; only its server
        // info and token are replaced.
        ApiClient apiClient = apiClients.get(serverInfo.getId());

        if (apiClient == null){
            apiClient = new ApiClientEx(serverInfo, serverInfo.getAccessToken(), context, AppLogger.getLogger(context), executorService, localAssetHelper);
        }

        apiClient.setServerInfo(serverInfo);
        apiClient.setServerCredentials(serverInfo.getAccessToken());

        // For an existing client this puts the same object back under its key.
        apiClients.put(serverInfo.getId(), apiClient);

        return apiClient;
    }

    /**
     * Returns null for a server ID that has no client.
     */
    public ApiClient getApiClient(String serverId){
        return this.apiClients.get(serverId);
    }

    /**
     * Returns the map's live values view, not a copy, so later changes to the map show through it.
     */
    public Collection<ApiClient> getApiClients(){
        return apiClients.values();
    }

    @Nullable
    public ApiClient getLastUsedApiClient(){

        // Copying into a list gives a snapshot that can be sorted without touching the map.
        ArrayList<ApiClient> clients = new ArrayList<>(getApiClients());

        // Sorts by last-access time with the newest first; clients last accessed at 300 and at 100
        // end up ordered 300, then 100.
        Collections.sort(clients, (x, y) -> Long.compare(y.getDateLastAccessed(), x.getDateLastAccessed()));

        for (ApiClient client : clients){
            // Skips clients whose credentials are empty, for example after an empty server list
            // passed to updateApiClients cleared them.
            if (!TextUtils.isEmpty(client.getServerCredentials())){
                return client;
            }
        }

        // Returns null when there are no clients or none of them has credentials.
        return null;
    }
}
