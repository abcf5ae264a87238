/*
 * Wraps one media server's REST API for the app. Each request method builds an absolute URL with
 * getUrl from the current server address and adds the authorization header. It then hands the
 * request to RequestHelper with a callback, usually a SerializedResponse that turns the JSON body
 * into a DTO. determineServerUrl finds the address by ranking the candidate addresses in
 * ServerInfo, probing them at staggered times and keeping the first that answers, and a semaphore
 * lets only one search run at a time. While no address is known, getUrl returns null and may start
 * a background search, so callers either report an error to their callback or only log.
 * onNetworkChanged drops the cached address, the cached endpoint info and the retry count, and the
 * playback report methods share throttling state.
 */
package com.mb.android.apiinteraction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mb.android.AndroidAppHost;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.ImageOptions;
import com.mb.android.model.dto.UserItemDataDto;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.model.session.PlaybackProgressInfo;
import com.mb.android.model.session.PlaybackStopInfo;
import com.mb.android.model.session.ProgressEvent;
import com.mb.android.model.sync.SyncDataRequest;
import com.mb.android.model.sync.SyncDataResponse;
import com.mb.android.model.sync.SyncJobCreationResult;
import com.mb.android.model.sync.SyncJobItem;
import com.mb.android.model.sync.SyncJobRequest;
import com.mb.android.sync.data.LocalAssetHelper;
import com.mb.android.sync.data.database.OfflineAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

/**
 * An ApiClient instance is responsible for performing REST api calls to Mediabrowser servers
 */
public class ApiClient {

    /**
     * One candidate server address and the connection mode that is recorded on ServerInfo if this
     * address wins the probe race.
     */
    public class AddressTestInfo {
        public String Address;
        public ConnectionMode ConnectionMode;
    }

    /**
     * Shape of list responses from the items, artists, next-up and views endpoints;
     * TotalRecordCount is read from the server's JSON.
     */
    public static class GetItemsResponse {
        public List<BaseItemDto> Items;
        public int TotalRecordCount;
    }

    /**
     * Filled by deserializing the System/Endpoint response; detectBitrate reads IsInNetwork to
     * choose between a fixed LAN bitrate and the measured link speed.
     */
    public static class EndpointInfo{
        boolean IsLocal;
        boolean IsInNetwork;
    }

    /**
     * The client keeps the application context instead of the caller's context.
     * mStartingPlaySession starts at the construction time in milliseconds and later seeds the
     * PlaySessionId values. The one-permit semaphore serializes address searches.
     */
    protected ApiClient(ServerInfo serverInfo, String accessToken, Context context, ILogger logger, Executor executor, LocalAssetHelper localAssetHelper) {

        mServerInfo = serverInfo;
        mAccessToken = accessToken;
        mContext = context.getApplicationContext();
        mLogger = logger;
        mExecutor = executor;
        mJsonSerializer = new GsonJsonSerializer();
        mLocalAssetHelper = localAssetHelper;

        mStartingPlaySession = new Date().getTime();

        // determineServerUrl takes this single permit, and ConnectionCallback releases it once a
        // search is decided, whether it succeeded or failed.
        mServerUrlLock = new Semaphore(1);
    }

    private final Context mContext;
    private final ILogger mLogger;
    private final LocalAssetHelper mLocalAssetHelper;

    /**
     * Incremented after each audio stream URL is built, so each URL from this client gets a
     * distinct PlaySessionId, such as T and then T+1.
     */
    private long mStartingPlaySession;
    /**
     * Wall-clock millisecond time of the last progress report sent, or 0 after a non-TimeUpdate
     * event or a stop, which makes the next TimeUpdate report go through.
     */
    private long mLastPlaybackProgressReport = 0;
    /**
     * Player position in 100-nanosecond ticks at the last progress report; used to predict where
     * playback should be now.
     */
    private long mLastPlaybackProgressReportTicks = 0;

    /**
     * Null means no usable address is known. getUrl then returns null, and each request method
     * fails or drops its request.
     */
    private String mServerAddress;
    private String mAccessToken;

    /**
     * Cached result of getEndpointInfo. It is cleared by onNetworkChanged because being in-network
     * depends on the current network.
     */
    private EndpointInfo mEndpointInfo;

    private final Semaphore mServerUrlLock;

    private ServerInfo mServerInfo;
    /**
     * The serialize and deserialize methods
     */
    private final IJsonSerializer mJsonSerializer;
    private final Executor mExecutor;

    /**
     * Counts background reconnects started by getUrl since the last network change, capped at 2
     * there.
     */
    private int mAutomaticRetryCount = 0;

    /**
     * The tag is per server, so cancelling probes once one address answers affects only requests
     * that carry this server's tag.
     */
    private String getServerUrlRequestTag() {

        return "determineServerUrlTag-" + getServerId();
    }

    /**
     * Callback for one address search. determineServerUrl sets TotalNumTests to the number of
     * candidate addresses, which replaces the default of 3. The first probe to succeed wins, and
     * once all probes have failed the search is reported as failed.
     */
    public abstract static class ConnectionCallback {
        public int TotalNumTests = 3;
        int nErrors = 0;
        /**
         * Set by the first success. testConnection checks it so probes that have not started yet
         * are skipped.
         */
        public boolean urlDetermined = false;

        protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {

        }

        protected void onServerConnectionFailed(ServerInfo serverInfo) {

        }

        /**
         * Set by determineServerUrl to the client's semaphore. Both the success and the failure
         * paths release it so the next search can proceed.
         */
        private Semaphore lock;

        /**
         * First caller wins: later successful probes find urlDetermined already true and do
         * nothing. The mode, address and last-access time are stored before the subclass hook
         * runs, and the lock is released only after that hook returns.
         */
        private void onUrlReached(ServerInfo server, String url, ConnectionMode connectionMode, ApiClient client) {

            if (!urlDetermined) {

                urlDetermined = true;
                server.setLastConnectionMode(connectionMode);
                client.setServerAddress(url);
                client.setDateLastAccessed(new Date().getTime());
                onUrlDetermined(server, url, connectionMode);

                if (lock != null) {
                    lock.release();
                }
            }
        }

        /**
         * Each failed probe adds one. The failure path fires only when every counted probe has
         * failed, for example 3 failures when 3 addresses were tried.
         */
        private void onFailedToReach(ServerInfo server, ApiClient client) {

            nErrors++;

            if (nErrors >= TotalNumTests)
                onAllFailedToReach(server, client);
        }

        /**
         * Clears the server address so getUrl keeps returning null, tells the subclass, then
         * releases the search lock.
         */
        private void onAllFailedToReach(ServerInfo server, ApiClient client) {


            client.setServerAddress(null);

            onServerConnectionFailed(server);

            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * Runs the probe on the Timer's background thread after delay milliseconds, not on the
     * caller's thread.
     */
    private void scheduleTest(Timer timer, int delay, final AddressTestInfo testInfo, final String tag, final ConnectionCallback callback) {

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                testConnection(testInfo, tag, callback);
            }
        }, delay);
    }

    /**
     * Returns early when another address has already won, so delayed probes that have not fired
     * yet send no request.
     */
    private void testConnection(final AddressTestInfo testInfo, final String tag, final ConnectionCallback callback) {

        final ApiClient client = this;

        if (callback.urlDetermined) {
            return;
        }

        testConnection(testInfo.Address, tag, mLogger, new Response<String>() {
            @Override
            public void onResponse(String response) {
                // we have a server!
                RequestHelper.cancelRequestsWithTag(mContext, mLogger, tag);
                callback.onUrlReached(mServerInfo, testInfo.Address, testInfo.ConnectionMode, client);
            }

            @Override
            public void onError(Exception ex) {
                callback.onFailedToReach(mServerInfo, client);
            }
        });
    }

    private boolean isLocalhostAddress(String url){

        if(url.indexOf("127.0.0.1") != -1)return true;

        url = url.toLowerCase();
        if(url.indexOf("localhost") != -1)return true;

        return false;
    }

    /**
     * Appends in call order. That order sets both the probe order and each address's start delay
     * in determineServerUrl.
     */
    private void AddAddress(ArrayList<AddressTestInfo> list, String address, ConnectionMode connectionMode) {

        AddressTestInfo info = new AddressTestInfo();
        info.Address = address;
        info.ConnectionMode = connectionMode;
        list.add(info);
    }

    /**
     * Case-insensitive comparison, so one address listed under two modes is probed once, under the
     * mode of whichever list entry was added first.
     */
    private boolean ContainsAddress(ArrayList<AddressTestInfo> list, String address) {

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).Address.equalsIgnoreCase(address))
                return true;
        }
        return false;
    }

    /**
     * Determines a reachable address for the server
     */
    public void determineServerUrl(final ConnectionCallback callback) {

        callback.lock = mServerUrlLock;
        try {
            mServerUrlLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Short path: the address is already known, so it is reported with the connection mode
        // from the previous search and the lock is released through onUrlReached.
        if (mServerAddress != null) {
            callback.onUrlReached(mServerInfo, mServerAddress, mServerInfo.getLastConnectionMode(), this);
            return;
        }

        String tag = getServerUrlRequestTag();
        ArrayList<AddressTestInfo> addressList = new ArrayList<>();

        // try localhost first
        if (!TextUtils.isEmpty(mServerInfo.getManualAddress()) && isLocalhostAddress(mServerInfo.getManualAddress())) {
            if(!ContainsAddress(addressList, mServerInfo.getManualAddress()))
                AddAddress(addressList, mServerInfo.getManualAddress(), ConnectionMode.Manual);
        }

        // When the manual address is not localhost and equals the local address, it is kept here
        // with Local mode, and the manual check below skips it as a duplicate.
        if (!TextUtils.isEmpty(mServerInfo.getLocalAddress())) {
            if(!ContainsAddress(addressList, mServerInfo.getLocalAddress()))
                AddAddress(addressList, mServerInfo.getLocalAddress(), ConnectionMode.Local);
        }

        if (!TextUtils.isEmpty(mServerInfo.getManualAddress()) && !isLocalhostAddress(mServerInfo.getManualAddress()) && !ContainsAddress(addressList, mServerInfo.getManualAddress())) {
            AddAddress(addressList, mServerInfo.getManualAddress(), ConnectionMode.Manual);
        }
        if (!TextUtils.isEmpty(mServerInfo.getRemoteAddress())) {
            if(!ContainsAddress(addressList, mServerInfo.getRemoteAddress()))
                AddAddress(addressList, mServerInfo.getRemoteAddress(), ConnectionMode.Remote);
        }

        callback.TotalNumTests = addressList.size();

        // No candidates: the failure path runs directly, which clears the address and releases the
        // lock.
        if (addressList.size() == 0) {
            callback.onAllFailedToReach(mServerInfo, this);
            return;
        }

        if (addressList.size() == 1) {
            // don't test the connection if there is only one possibility
            callback.onUrlReached(mServerInfo, addressList.get(0).Address, addressList.get(0).ConnectionMode, this);
            return;
        }

        final Timer timer = new Timer();

        // The first probe runs on the calling thread. Each later one waits 200 ms more than the
        // previous, so a faster, earlier-ranked address usually wins before the later ones are
        // even sent.
        for (int i = 0; i < addressList.size(); i++) {
            final AddressTestInfo testInfo = addressList.get(i);

            if (i == 0) {
                testConnection(testInfo, tag, callback);
            } else {
                scheduleTest(timer, i * 200, testInfo, tag, callback);
            }
        }

        // The timer's thread ends after the last probe has started.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
            }
        }, addressList.size() * 200);
    }

    /**
     * Only the in-memory token is dropped. Later requests carry no Token field in their header.
     */
    public void clearServerCredentials() {
        mAccessToken = null;
    }

    /**
     * Always answers through onResponse, never onError. It gives 140,000,000 bits per second
     * inside the server's network, otherwise the link estimate from getMaxBandwidth, and 1,500,000
     * if endpoint info cannot be fetched.
     */
    public void detectBitrate(final Response<Long> response) {

        getEndpointInfo(new Response<EndpointInfo>() {
            @Override
            public void onResponse(EndpointInfo result) {

                if (result.IsInNetwork) {
                    // 140 Mbps
                    response.onResponse(140000000L);
                } else {
                    response.onResponse(getMaxBandwidth());
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onResponse(1500000L);
            }
        });
    }

    /**
     * The downstream estimate is in kilobits per second, so 50,000 kbps becomes 50,000,000 bits
     * per second. The multiplication uses a long so large values do not overflow an int. Below
     * Android M, or without capabilities, the result falls back to 1,500,000.
     */
    private long getMaxBandwidth() {

        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkCapabilities capabilities = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        }

        if (capabilities != null) {
            int downSpeed = capabilities.getLinkDownstreamBandwidthKbps();
            return downSpeed * 1000L;
        }

        return 1500000;
    }

    /**
     * POST marks the item as a favorite and DELETE unmarks it. Both return the updated user data
     * for the item.
     */
    public void favoriteItem(String itemId, boolean isFavorite, Response<UserItemDataDto> response){

        String url = getUrl("Users/" + getUserId() + "/FavoriteItems/" + itemId);

        if (url == null) {
            mLogger.Info("ApiClient: favoriteItem failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new Exception(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(isFavorite ? "POST" : "DELETE");

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse(response, mJsonSerializer, UserItemDataDto.class));
    }

    /**
     * The query map is modified in place: its UserId entry is set to the client's own user,
     * whatever userId argument was passed.
     */
    public void getArtistItems(String userId, HashMap<String, String> query, final Response<GetItemsResponse> response) {

        query.put("UserId", getUserId());

        String url = getUrl("Artists", query);

        if (url == null) {
            mLogger.Info("ApiClient: getArtistItems failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }
        getItems(url, response);
    }

    /**
     * Gets a BaseItem from the server
     */
    public void getItem(String userId, String itemId, final Response<BaseItemDto> response) {

        // A null itemId throws at once on the caller's thread instead of going through the
        // callback, unlike the missing-address case.
        if (itemId == null)
            throw new IllegalArgumentException("ItemId cannot be null");


        String url;

        // Without a user the item is requested from the server-wide Items path, so no
        // user-specific data is requested with it.
        if (userId != null) {
            url = getUrl("Users/" + userId + "/Items/" + itemId);
        } else {
            url = getUrl("Items/" + itemId);
        }

        if (url == null) {
            mLogger.Info("ApiClient: getItem failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType( "application/json");

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse(response, mJsonSerializer, BaseItemDto.class));
    }

    /**
     * Shared by getItems and getArtistItems once they have built their URL. Here the URL is
     * already known to be non-null.
     */
    private void getItems(String url, final Response<GetItemsResponse> response) {

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType( "application/json");

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse(response, mJsonSerializer, GetItemsResponse.class));
    }

    public void getItems(String userId, HashMap<String, String> query, final Response<GetItemsResponse> response) {

        String url;

        if (userId != null) {
            url = getUrl("Users/" + userId + "/Items", query);
        } else {
            url = getUrl("Items", query);
        }

        if (url == null) {
            mLogger.Info("ApiClient: getItems failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }
        getItems(url, response);
    }

    /**
     * Fixed query: the client's own user, at most 25 results, plus the ProductionYear and Overview
     * fields.
     */
    public void getNextUp(final Response<GetItemsResponse> response){

        HashMap<String, String> query = new HashMap<>();
        query.put("UserId", getUserId());
        query.put("Limit", "25");
        query.put("Fields", "ProductionYear,Overview");

        String url = getUrl("Shows/NextUp", query);

        if (url == null) {
            mLogger.Info("ApiClient: getNextUp failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType( "application/json");

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse(response, mJsonSerializer, GetItemsResponse.class));
    }

    /**
     * Asks for sync items that are ready for this device, identified by its device id as TargetId.
     */
    public void getReadySyncItems(final Response<SyncJobItem[]> response){

        HashMap<String, String> query = new HashMap<>();
        query.put("TargetId", AndroidAppHost.getDeviceId(mContext));

        String url = getUrl("Sync/Items/Ready", query);

        if (url == null) {
            mLogger.Info("ApiClient: getReadySyncItems failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new Exception(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType( "application/json");

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse(response, mJsonSerializer, SyncJobItem[].class));
    }

    /**
     * A null userId falls back to the client's own user, so the path is never built with the text
     * "null".
     */
    public void getLatestItems(String userId, HashMap<String, String> query, final Response<BaseItemDto[]> response) {

        if(userId == null){
            userId = getUserId();
        }

        String url = getUrl("Users/" + userId + "/Items/Latest", query);

        if (url == null) {
            mLogger.Info("ApiClient: getLatestItems failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType( "application/json");

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse(response,mJsonSerializer, BaseItemDto[].class));
    }

    /**
     * Artwork already saved on the device is returned as a content URI. Only image index 0 is
     * looked up there, and only when an image type is given. Otherwise a server URL is built. For
     * example, itemId "abc" with type Primary and MaxWidth 300 gives "Items/abc/Images/Primary"
     * plus MaxWidth=300 and the two enhancer and indicator flags. The result is null when no
     * address is known.
     */
    public String getScaledImageUrl(String itemId, ImageOptions options, HashMap<String, String> queryParams) {

        // Locally stored artwork is served through the artwork content provider
        String localPath = null;
        if (options != null && options.getImageType() != null) {
            localPath = mLocalAssetHelper.getLocalMetadataPath(getServerId(), itemId, options.getImageType().toString(), 0);
        }

        if(!TextUtils.isEmpty(localPath)){
            File file = new File(localPath);
            if(file.exists()){

                Uri uri = new Uri.Builder().scheme("content")
                        .authority("com.mb.android.media.ArtworkProvider")
                        .appendPath(file.getPath()).build();
                return uri.toString();
            }
        }

        String url = "Items/" + itemId + "/Images";

        // This is the caller's map, not a copy, so a non-null queryParams receives the option
        // entries added below.
        HashMap<String, String> queryStringDictionary = queryParams;

        if (queryStringDictionary == null)
            queryStringDictionary = new HashMap<>();

        if (options != null) {

            if(options.getImageType() != null) {
                url += "/" + options.getImageType().toString();
            }
            if(options.getImageIndex() != null) {
                url += "/" + options.getImageIndex();
            }
            if(options.getWidth() != null) {
                queryStringDictionary.put("Width", options.getWidth().toString());
            }
            if(options.getHeight() != null) {
                queryStringDictionary.put("Height", options.getHeight().toString());
            }
            if(options.getMaxWidth() != null) {
                queryStringDictionary.put("MaxWidth", options.getMaxWidth().toString());
            }
            if(options.getMaxHeight() != null) {
                queryStringDictionary.put("MaxHeight", options.getMaxHeight().toString());
            }
            if(options.getQuality() != null) {
                queryStringDictionary.put("Quality", options.getQuality().toString());
            }
            if(options.getTag() != null) {
                queryStringDictionary.put("Tag", options.getTag());
            }
            if(options.getCropWhitespace() != null) {
                queryStringDictionary.put("CropWhitespace", options.getCropWhitespace().toString());
            }

            // These two flags are always sent when options exist, unlike the optional fields
            // above, which are sent only when set.
            queryStringDictionary.put("EnableImageEnhancers",String.valueOf(options.getEnableImageEnhancers()));
            queryStringDictionary.put("AddPlayedIndicator",String.valueOf(options.getAddPlayedIndicator()));

            if(options.getUnPlayedCount() != null) {
                queryStringDictionary.put("UnPlayedCount", options.getUnPlayedCount().toString());
            }

            if(options.getPercentPlayed() != null) {
                queryStringDictionary.put("PercentPlayed", options.getPercentPlayed().toString());
            }

            if(options.getBackgroundColor() != null) {
                queryStringDictionary.put("BackgroundColor", options.getBackgroundColor());
            }

            return getUrl(url, queryStringDictionary);
        }

        // When options is null, any queryParams the caller passed are not added to the URL.
        return getUrl(url);
    }

    public String getUserId(){

        return mServerInfo.getUserId();
    }

    public void getUserViews(String userId, HashMap<String, String> query, final Response<GetItemsResponse> response) {

        String url = getUrl("Users/" + (userId == null ? getUserId() : userId) + "/Views", query);

        if (url == null) {
            mLogger.Info("ApiClient: getUserViews failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType( "application/json");

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse(response, mJsonSerializer, GetItemsResponse.class));
    }

    /**
     * Gets a url for api requests
     */
    public String getUrl(String handler) {

        return getUrl(handler, new HashMap<String, String>());
    }

    public String getUrl(String handler, HashMap<String, String> queryStringParams) {

        if (mServerAddress == null) {

            // At most two background reconnects are started from here per network. After that,
            // calls just return null until an address is set some other way or the network
            // changes.
            if(mAutomaticRetryCount < 2) {
                mAutomaticRetryCount++;
                tryBackgroundReconnect();
            }

            return null;
        }

        String baseUrl = mServerAddress;

        // "/emby" is added only when the address does not already contain it in any case, so an
        // address ending in "/emby" is not doubled.
        if(!baseUrl.toLowerCase().contains("/emby")){
            baseUrl += "/emby";
        }
        // Adds a separator only when the handler lacks one. The address itself is expected not to
        // end with a slash.
        if(handler.charAt(0) != '/'){
            baseUrl += "/";
        }

        String url = baseUrl + handler;

        Uri.Builder builder = Uri.parse(url).buildUpon();

        if (queryStringParams != null) {
            for (Map.Entry<String, String> entry : queryStringParams.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.build().toString();
    }

    /**
     * Gets the server credentials used for RESTful requests
     */
    public String getServerCredentials() {

        return mAccessToken;
    }

    /**
     * Gets the server address
     */
    public String getServerAddress() {

        return mServerAddress;
    }

    public String getServerId() {

        return mServerInfo.getId();
    }

    public String getServerName(){
        return mServerInfo.getName();
    }

    /**
     * The cached value is returned without a request. Concurrent calls made before the first
     * answer each send their own request.
     */
    public void getEndpointInfo(final Response<EndpointInfo> response){

        if(mEndpointInfo != null){
            response.onResponse(mEndpointInfo);
            return;
        }

        String url = getUrl("System/Endpoint");

        if (url == null) {
            mLogger.Info("ApiClient: getEndpointInfo failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse<EndpointInfo>(response, mJsonSerializer, EndpointInfo.class) {
            @Override
            protected void onSerializedResponse(EndpointInfo result) {
                // The caller's callback runs first and the cache is filled after it, so it holds
                // only a successfully deserialized result.
                super.onSerializedResponse(result);
                mEndpointInfo = result;
            }
        });
    }

    /**
     * Asks the server to create a one-item sync job for an item already stored on this device,
     * with Downloaded set so the item is recorded as downloaded.
     */
    public void getSyncJobForDownloadedItem(BaseItemDto item, final Response<SyncJobCreationResult> response){


        String url = getUrl("Sync/Jobs");

        if (url == null) {
            mLogger.Info("ApiClient: getSyncJobForDownloadedItem failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }

        SyncJobRequest payload = new SyncJobRequest();
        payload.TargetId = AndroidAppHost.getDeviceId(mContext);
        payload.ItemIds = new String[]{item.getId()};
        payload.ParentId = item.getParentId();
        payload.UserId = getUserId();
        payload.UnwatchedOnly = false;
        payload.SyncNewContent = false;
        payload.ItemLimit = 1;
        payload.Downloaded = true;

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType( "application/json");
        request.setRequestContent(mJsonSerializer.SerializeToString(payload));

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse(response, mJsonSerializer, SyncJobCreationResult.class));
    }

    /**
     * An empty string is stored as null, so both null and "" mean no credentials, and no Token is
     * added to the header.
     */
    public void setServerCredentials(String credentials) {

        if (credentials != null && credentials.isEmpty()) {
            mAccessToken = null;
        } else {
            mAccessToken = credentials;
        }
    }

    /**
     * Sets the server address
     */
    public void setServerAddress(String address) {

        mServerAddress = address;
    }

    /**
     * Sets the server info
     */
    public void setServerInfo(ServerInfo info) {

        mServerInfo = info;
    }

    /**
     * Posts the serialized request to the server's data sync endpoint and deserializes the answer
     * into a SyncDataResponse.
     */
    public void syncData(SyncDataRequest data, final Response<SyncDataResponse> response){


        String url = getUrl("Sync/data");

        if (url == null) {
            mLogger.Info("ApiClient: syncData failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new Exception(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(mJsonSerializer.SerializeToString(data));

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new SerializedResponse(response, mJsonSerializer, SyncDataResponse.class));
    }

    /**
     * Returns 0 when the server has never been accessed, so callers can compare it as a plain
     * number.
     */
    public long getDateLastAccessed() {

        Long val = mServerInfo.getDateLastAccessed();
        return val != null ? val : 0;
    }

    public void setDateLastAccessed(long date) {

        mServerInfo.setDateLastAccessed(date);
    }

    /**
     * The search runs on the executor because determineServerUrl blocks on the semaphore. Its
     * result is visible only as the stored server address, since both hooks here are empty.
     */
    public void tryBackgroundReconnect(){

        mLogger.Info("ApiClient: tryReconnect to server");
        mExecutor.execute(() -> {

            determineServerUrl(new ConnectionCallback() {
                @Override
                protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {


                }

                @Override
                protected void onServerConnectionFailed(ServerInfo serverInfo) {

                }
            });
        });
    }

    /**
     * Builds a universal audio stream URL. The access token goes in the api_key query parameter
     * rather than a header, so the URL carries its own credentials. Optional limits are sent only
     * when they are non-null. The result is null when no server address is known.
     */
    public String getAudioStreamUrl(BaseItemDto item, String transcodingContainer, String transcodingProtocol, String audioCodec, String container, Long maxStreamingBitrate, Long maxAudioSampleRate, Long maxAudioBitDepth, int startTimeTicks, boolean enableRemoteMedia) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("UserId", getUserId());
        params.put("DeviceId", getDeviceId());
        if (maxStreamingBitrate != null){
            params.put("MaxStreamingBitrate", maxStreamingBitrate.toString());
        }
        if (container != null){
            params.put("Container", container);
        }
        if (transcodingContainer != null){
            params.put("TranscodingContainer", transcodingContainer);
        }
        if (transcodingProtocol != null){
            params.put("TranscodingProtocol", transcodingProtocol);
        }
        if (audioCodec != null){
            params.put("AudioCodec", audioCodec);
        }
        if (maxAudioSampleRate != null){
            params.put("MaxAudioSampleRate", maxAudioSampleRate.toString());
        }
        if (maxAudioBitDepth != null){
            params.put("MaxAudioBitDepth", maxAudioBitDepth.toString());
        }
        params.put("api_key", mAccessToken);

        // Post-increment: the current value is used and the field moves on by one for the next
        // stream.
        params.put("PlaySessionId", String.valueOf(mStartingPlaySession++));
        params.put("StartTimeTicks", String.valueOf(startTimeTicks));
        params.put("EnableRedirection", "true");
        params.put("EnableRemoteMedia", String.valueOf(enableRemoteMedia));

        String handler = "Audio/" + item.getId() + "/universal";

        return getUrl(handler, params);
    }

    public boolean hasServerCredentials() {

        return !TextUtils.isEmpty(mAccessToken);
    }

    public void onNetworkChanged() {

        // Dropping both cached values forces a new address search on the next getUrl and a new
        // endpoint lookup; getUrl may start its background reconnects again.
        mServerAddress = null;
        mEndpointInfo = null;
        mAutomaticRetryCount = 0;
    }

    /**
     * Fire-and-forget: with no address the actions are not sent and only a log line is written.
     * Server errors are logged only, and there is no callback for the caller.
     */
    public void reportOfflineActions(final List<OfflineAction> actions){

        String url = getUrl("Sync/OfflineActions");

        if (url == null) {
            mLogger.Info("ApiClient: reportOfflineActions failed. No valid server address for %s", mServerInfo.getName());
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(mJsonSerializer.SerializeToString(actions));

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new Response<String>(){

            @Override
            public void onError(Exception ex) {

                mLogger.ErrorException("ApiClient: Error in reportOfflineActions ", ex);
            }

            @Override
            public void onResponse(String response) {

                mLogger.Info("ApiClient: reportOfflineActions %d actions reported", actions.size());
            }
        });
    }

    /**
     * TimeUpdate events within 10 s of the last report are dropped when the position matches the
     * expected position. For example, a last report at 100,000,000 ticks followed 3,000 ms later
     * by 131,000,000 ticks gives an expected position of 130,000,000, which is off by less than
     * 50,000,000, so the event is dropped. A seek to 300,000,000 is sent. Any other event is
     * always sent and resets the timer.
     */
    public void reportPlaybackProgress(final PlaybackProgressInfo info){

        long currentPositionTicks = info.PositionTicks;

        if (info.EventName == ProgressEvent.TimeUpdate) {

            long now = new Date().getTime();
            long timeSinceLastReport = now - mLastPlaybackProgressReport;

            // don't report time changes if the player isn't actually moving along.
            if (timeSinceLastReport < 10000) {

                // Inside the 10 s window, a position of zero is never reported.
                if (currentPositionTicks == 0) {
                    return;
                }

                // 10000 ticks per millisecond
                long elapsedPlayerTicks = (timeSinceLastReport * 10000) + mLastPlaybackProgressReportTicks;

                // Don't report if it's less than 5 seconds off from our expected progress
                if (Math.abs(currentPositionTicks - elapsedPlayerTicks) < 50000000L) {
                    return;
                }
            }

            // The throttling state is updated before the address check, so a report dropped for
            // lack of an address still counts as the last one.
            mLastPlaybackProgressReport = now;
        }else{
            mLastPlaybackProgressReport = 0;
        }

        mLastPlaybackProgressReportTicks = currentPositionTicks;

        String url = getUrl("Sessions/Playing/Progress");

        if (url == null) {
            mLogger.Info("ApiClient: reportPlaybackProgress failed. No valid server address for %s", mServerInfo.getName());
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(mJsonSerializer.SerializeToString(info));

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new Response<String>(){

            @Override
            public void onError(Exception ex) {
                mLogger.ErrorException("ApiClient: Error in reportPlaybackProgress ", ex);
            }

            @Override
            public void onResponse(String response) {

                if(TextUtils.isEmpty(response)){
                    mLogger.Info("ApiClient: reportPlaybackProgress");
                }
                else {
                    mLogger.Info("ApiClient: reportPlaybackProgress response: %s", response);
                }
            }
        });
    }

    /**
     * Sends playback start without changing the progress throttling state; server errors are only
     * logged.
     */
    public void reportPlaybackStart(final PlaybackProgressInfo info){

        String url = getUrl("Sessions/Playing");

        if (url == null) {
            mLogger.Info("ApiClient: reportPlaybackStart failed. No valid server address for %s", mServerInfo.getName());
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(mJsonSerializer.SerializeToString(info));

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new Response<String>(){

            @Override
            public void onError(Exception ex) {
                mLogger.ErrorException("ApiClient: Error in reportPlaybackStart ", ex);
            }

            @Override
            public void onResponse(String response) {

                if(TextUtils.isEmpty(response)){
                    mLogger.Info("ApiClient: reportPlaybackStart");
                }
                else {
                    mLogger.Info("ApiClient: reportPlaybackStart response: %s", response);
                }
            }
        });
    }

    /**
     * When the stop is sent, the throttling state is reset so the first TimeUpdate of the next
     * playback is reported. With no address, the stop is not sent and the state is left as it was.
     */
    public void reportPlaybackStop(final PlaybackStopInfo info){

        String url = getUrl("Sessions/Playing/Stopped");

        if (url == null) {
            mLogger.Info("ApiClient: reportPlaybackStop failed. No valid server address for %s", mServerInfo.getName());
            return;
        }

        mLastPlaybackProgressReport = 0;
        mLastPlaybackProgressReportTicks = 0;

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(mJsonSerializer.SerializeToString(info));

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, new Response<String>(){

            @Override
            public void onError(Exception ex) {
                mLogger.ErrorException("ApiClient: Error in reportPlaybackStop ", ex);
            }

            @Override
            public void onResponse(String response) {

                if(TextUtils.isEmpty(response)){
                    mLogger.Info("ApiClient: reportPlaybackStop");
                }
                else {
                    mLogger.Info("ApiClient: reportPlaybackStop response: %s", response);
                }
            }
        });
    }

    /**
     * Marks one sync job item as transferred to this device. The raw response string goes straight
     * to the caller's callback.
     */
    public void reportSyncJobItemTransferred(int jobItemId, Response<String> response){

        String url = getUrl("Sync/JobItems/" + jobItemId + "/Transferred");

        if (url == null) {
            mLogger.Info("ApiClient: reportSyncJobItemTransferred failed. No valid server address for %s", mServerInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", mServerInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");

        setRequestHeaders(request);

        RequestHelper.getString(mContext, request, mLogger, response);
    }

    public String getDeviceId() {

        return AndroidAppHost.getDeviceId(mContext);
    }

    /**
     * Uses the client's current token, so the header reflects the credentials set at the time the
     * request is built.
     */
    private void setRequestHeaders(HttpRequest httpRequest){
        setRequestHeaders(httpRequest, mContext, mAccessToken);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Builds the single X-Emby-Authorization header, for example "MediaBrowser Device=My%20Phone,
     * DeviceId=..., Version=..., Client=...", followed by ", Token=..." only when a non-empty
     * token exists. Only the device name is URI-encoded. The request is given a new map holding
     * just this header.
     */
    public static void setRequestHeaders(HttpRequest httpRequest, Context context, String accessToken){

        StringBuilder sb = new StringBuilder()
                .append("MediaBrowser ")
                .append(String.format("Device=%s", Uri.encode(AndroidAppHost.getDeviceName(context))))
                .append(String.format(", DeviceId=%s", AndroidAppHost.getDeviceId(context)))
                .append(String.format(", Version=%s", AndroidAppHost.getAppVersion(context)))
                .append(String.format(", Client=%s", AndroidAppHost.AppName));

        if (accessToken != null && accessToken.length() > 0) {
            sb.append(String.format(", Token=%s", accessToken));
        }

        HashMap<String, String> headerMap = new HashMap<>();

        headerMap.put("X-Emby-Authorization", sb.toString());

        httpRequest.setRequestHeaders(headerMap);
    }

    /**
     * Probes the server's public info endpoint, which this method calls without authorization
     * headers. The path is appended to the raw candidate address, and the tag lets the winning
     * probe cancel its siblings.
     */
    private void testConnection(String url, String tag, ILogger logger, Response<String> response) {

        String infoUrl = url + "/emby/system/info/public?format=json";

        HttpRequest request = new HttpRequest();
        request.setUrl(infoUrl);
        request.setMethod("GET");

        RequestHelper.getString(mContext, request, logger, tag, response);
    }
}
