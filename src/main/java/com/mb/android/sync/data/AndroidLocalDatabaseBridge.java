/*
 * Exposes the local sync database to page script in a WebView. Each @JavascriptInterface method
 * takes JSON or id strings from script, calls the ExoAwareLocalDatabase built in the constructor,
 * and returns results as JSON strings. Most queries return their JSON directly, but
 * getLibraryItems pushes its result back into the page by running script through javascriptObj.
 * Deleting an item also removes its files on disk through LocalAssetHelper.
 */
package com.mb.android.sync.data;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.ExoAwareLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;
import com.mb.android.sync.data.database.OfflineAction;
import com.mb.android.webviews.ISendJavaScript;

import java.util.ArrayList;
import java.util.List;

public class AndroidLocalDatabaseBridge {

    private final ILogger logger;
    private final IJsonSerializer jsonSerializer;
    private final AndroidLocalDatabase localDatabase;
    private final ISendJavaScript javascriptObj;
    private final Context context;

    public AndroidLocalDatabaseBridge(Context context,
                                      ILogger logger,
                                      IJsonSerializer jsonSerializer,
                                      ISendJavaScript javascriptObj) {

        this.context = context;
        this.logger = logger;
        this.jsonSerializer = jsonSerializer;
        this.javascriptObj = javascriptObj;

        // Every bridge call goes through this one database instance, built from the same context
        // and logger.
        localDatabase = new ExoAwareLocalDatabase(context, logger);
    }

    @JavascriptInterface
    public void addUserAction(String json) {

        logger.Info("AndroidLocalDatabaseBridge: addUserAction");

        try {
            // Parse and insert failures are logged and swallowed, so the page gets no signal that
            // the action was not queued.
            OfflineAction action = jsonSerializer.DeserializeFromString(json, OfflineAction.class);
            localDatabase.insertOfflineAction(action);
        } catch (Exception ex) {
            logger.ErrorException("AndroidLocalDatabaseBridge: addUserAction failed", ex);
        }
    }

    @JavascriptInterface
    public void deleteLibraryItem(String serverId, String id) {

        logger.Info("AndroidLocalDatabaseBridge: Deleting item with id %s", id);

        LocalAssetHelper helper = new LocalAssetHelper(context);

        List<String> itemIdsToDelete = new ArrayList<>();

        // The item itself comes first, then every child id the database reports, so a folder item
        // is removed together with its contents.
        itemIdsToDelete.add(id);
        itemIdsToDelete.addAll(localDatabase.getChildItemIds(serverId, id));

        for (String itemId : itemIdsToDelete) {

            // Ids with no stored row are skipped. Files are removed before the row is deleted
            // because this LocalItem is what supplies the paths to remove.
            LocalItem localItem = localDatabase.getLocalItem(serverId, itemId);
            if (localItem != null) {
                helper.removeLocalFiles(localItem);
                localDatabase.deleteLocalItem(serverId, itemId);
            }
        }
    }

    @JavascriptInterface
    public String getAllLibraryItems(String serverId) {

        List<LocalItem> items = localDatabase.getAllLocalItems(serverId);

        return jsonSerializer.SerializeToString(items);
    }

    @JavascriptInterface
    public String getLibraryItem(String serverId, String id) {

        LocalItem item = localDatabase.getLocalItem(serverId, id);

        // Script gets null rather than JSON when the item is not stored, so it must check for
        // that.
        if (item != null) {
            return jsonSerializer.SerializeToString(item);
        } else {
            return null;
        }
    }

    @JavascriptInterface
    public String getLibraryItemPathsByIds(String serverId, String ids) {

        // ids is a JSON array of strings, e.g. ["a","b"], turned into a String[] for the query;
        // unlike the methods with try blocks, parse errors are not caught here.
        String[] array = jsonSerializer.DeserializeFromString(ids, String[].class);

        List<LocalItem.ItemIdPathPair> paths = localDatabase.getLocalItemIdAndPaths(serverId, array);

        return jsonSerializer.SerializeToString(paths);
    }

    @JavascriptInterface
    public String getLibraryItemTypes(String serverId) {

        List<String> types = localDatabase.getLibraryItemTypes(serverId);

        return jsonSerializer.SerializeToString(types);
    }

    @JavascriptInterface
    public void getLibraryItems(String serverId, String json) {

        String result;

        try {
            // Options come in as JSON and the response goes out as JSON, but it is delivered by
            // running script rather than returned.
            AndroidLocalDatabase.Options options = jsonSerializer.DeserializeFromString(json, AndroidLocalDatabase.Options.class);
            AndroidLocalDatabase.GetLibraryItemsResponse items = localDatabase.getLocalItemsByQuery(serverId, options);
            result = jsonSerializer.SerializeToString(items);

        } catch (Exception ex) {
            logger.ErrorException("Error in getLibraryItems", ex);
            // With an empty result the script below becomes getLibraryItemsCallback() with no
            // argument, so the callback receives undefined.
            result = "";
        }

        // The callback runs only if the page has defined window.getLibraryItemsCallback; result is
        // inserted as raw JSON and becomes the call argument.
        javascriptObj.sendJavaScript(String.format("if(window.getLibraryItemsCallback){window.getLibraryItemsCallback(%s);}",
                result));
    }

    @JavascriptInterface
    public String getLibraryItemsByIds(String serverId, String ids) {

        String[] array = jsonSerializer.DeserializeFromString(ids, String[].class);

        List<LocalItem> items = localDatabase.getLocalItemsByIds(serverId, array);

        return jsonSerializer.SerializeToString(items);
    }

    @JavascriptInterface
    public String getLibraryItemsByType(String serverId, String types) {

        String[] array = jsonSerializer.DeserializeFromString(types, String[].class);

        List<LocalItem> items = localDatabase.getLocalItemsByType(serverId, array);

        return jsonSerializer.SerializeToString(items);
    }

    @JavascriptInterface
    public void updateLibraryItem(String serverId, String id, String json) {

        try {
            // The stored item is updated from the JSON alone; failures are logged and not
            // rethrown.
            LocalItem item = jsonSerializer.DeserializeFromString(json, LocalItem.class);

            localDatabase.updateLocalItem(item);

        } catch (Exception ex) {
            logger.ErrorException("AndroidLocalDatabaseBridge: updateLibraryItem failed", ex);
        }
    }
}
