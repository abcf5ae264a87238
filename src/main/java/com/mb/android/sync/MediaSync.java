/*
 * Keeps the device's downloaded library for one server in step with the server's sync jobs. A pass
 * started by sync first drops local records whose media file is missing or empty, then posts
 * stored offline actions, then fetches job items that are ready: each gets a database row, a
 * queued media download, images, subtitles and parent-item rows. After that it sends the ids of
 * finished local items to the server, deletes whatever the reply lists for removal and only then
 * reports success to the caller's callback. reportItemSynced takes the same insert-and-fetch path
 * for a file already on the device, asking the server for a sync job first.
 */
package com.mb.android.sync;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.mb.android.AndroidAppHost;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.download.exo.ExoDownloadManager;
import com.mb.android.model.dlna.SubtitleDeliveryMethod;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.ImageOptions;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.entities.ImageType;
import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.entities.MediaStreamType;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.mediainfo.MediaProtocol;
import com.mb.android.model.sync.ItemFileInfo;
import com.mb.android.model.sync.ItemFileType;
import com.mb.android.model.sync.SyncDataRequest;
import com.mb.android.model.sync.SyncDataResponse;
import com.mb.android.model.sync.SyncJobCreationResult;
import com.mb.android.model.sync.SyncJobItem;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.LocalAssetHelper;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.ExoAwareLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;
import com.mb.android.sync.data.database.OfflineAction;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaSync {
    private final Context context;
    private final ILogger logger;
    private final ApiClient apiClient;
    private final LocalAssetHelper assetHelper;
    private final AndroidLocalDatabase localDatabase;
    private final AndroidFileRepository fileRepository;
    /**
     * Only ever asked to queue work here: queueDownload for media files with an id and title,
     * queueInternalDownload for image and subtitle files; no method in this class waits for or
     * checks a download's result.
     */
    private final ExoDownloadManager downloadManager;

    /**
     * Package-private default wiring: an ExoAwareLocalDatabase and an asset helper over a new file
     * repository; the public constructor lets callers supply both instead.
     */
    MediaSync(Context context, ILogger logger, final ApiClient apiClient) {
        this(context, logger, apiClient, new ExoAwareLocalDatabase(context, logger), new LocalAssetHelper(context, new AndroidFileRepository(context, logger)));
    }
    public MediaSync(Context context, ILogger logger, final ApiClient apiClient, final AndroidLocalDatabase localDatabase, final LocalAssetHelper assetHelper) {
        this.context = context;
        this.logger = logger;
        this.apiClient = apiClient;
        this.localDatabase = localDatabase;
        this.assetHelper = assetHelper;
        // Obtained from the asset helper rather than built separately; used here to resolve write
        // paths and to create MediaStore entries.
        this.fileRepository = assetHelper.getFileRepository();
        this.downloadManager = new ExoDownloadManager(context, logger);
    }

    /**
     * Runs once the server's sync reply arrives; removeItems returns before callback.onSuccess is
     * called, so the caller sees success only after local deletions are done.
     */
    private void afterSyncData(final SyncDataResponse response, final ServerSync.Callback callback) {
        logger.Info("MediaSync: Begin afterSyncData");
        logger.Info("MediaSync: afterSyncData found %d item(s) to remove", response.ItemIdsToRemove.size());
        removeItems(response.ItemIdsToRemove);

        callback.onSuccess();
    }

    /**
     * Only items in a finished state (completed, completed with error, failed) are checked; queued
     * or transferring items are left alone, since their file may still be in progress.
     */
    private void checkLocalFileExistence() {
        logger.Info("MediaSync: Begin checkLocalFileExistence");

        final int[] syncStatuses = {
            SyncJobStatus.Completed.getValue(),
            SyncJobStatus.CompletedWithError.getValue(),
            SyncJobStatus.Failed.getValue()
        };
        final List<LocalItem> localItems = localDatabase.getItemsBySyncStatus(apiClient.getServerId(), syncStatuses);
        for (LocalItem localItem : localItems) {
            deleteIfEmptyFile(localItem);
        }
    }

    /**
     * A null IsFolder counts as a file. Items with no LocalPath, such as parent rows stored by
     * downloadParentItem, are skipped. A missing or zero-length file removes the database row, and
     * a zero-length file that does exist is deleted from disk too.
     */
    private void deleteIfEmptyFile(final LocalItem localItem) {
        final boolean notFolder = localItem.getIsFolder() == null ? true : !localItem.getIsFolder();
        if (notFolder && !TextUtils.isEmpty(localItem.LocalPath)) {
            final File localFile = new File(localItem.LocalPath);
            if (!localFile.exists() || localFile.length() == 0) {
                logger.Info("MediaSync: File missing at path %s. Removing item...", localItem.LocalPath);
                localDatabase.deleteLocalItem(localItem);
                if (localFile.exists()) {
                    localFile.delete();
                }
            }
        }
    }

    /**
     * Single-image overload that always asks for index 0, which is all getImages uses.
     */
    private void downloadImage(final LocalItem item, final ApiClient apiClient, final String serverId, final String id, final String imageTag, final ImageType imageType) {
        downloadImage(item, apiClient, serverId, id, imageTag, imageType, 0);
    }

    /**
     * Returns early when the target metadata file already exists, so repeated sync passes do not
     * queue the same image again. Backdrops are requested at full size and every other type is
     * capped at 400 pixels wide, e.g. Primary gets maxWidth 400, Backdrop gets none.
     */
    private void downloadImage(final LocalItem item, final ApiClient apiClient, final String serverId, final String id, final String imageTag, final ImageType imageType, final int imageIndex) {
        final String localPath = assetHelper.getLocalMetadataPath(serverId, id, imageType.toString(), imageIndex);
        final File file = new File(localPath);
        if (file.exists()) {
            logger.Info("MediaSync: downloadImage - skip existing: " + id + " " + imageType + "_" + imageIndex);
            return;
        }

        Integer maxWidth = 400;
        if (imageType == ImageType.Backdrop) {
            maxWidth = null;
        }

        final ImageOptions options = new ImageOptions();
        options.setTag(imageTag);
        options.setImageType(imageType);
        options.setMaxWidth(maxWidth);

        final HashMap<String, String> params = new HashMap<>();
        // Server credentials are passed as the api_key query value so the queued URL carries its
        // own authorization.
        params.put("api_key", apiClient.getServerCredentials());

        final String url = apiClient.getScaledImageUrl(id, options, params);
        logger.Info("MediaSync: downloadImage " + id + " " + imageType + "_" + imageIndex);
        downloadManager.queueInternalDownload(url, localPath);
    }

    /**
     * Queues the job item's file from Sync/JobItems/{SyncJobItemId}/File to the row's LocalPath,
     * keyed by the local row id and titled with the item name, then queues images and subtitles
     * and stores parent rows. Relies on insertNewItem having already set Id and LocalPath.
     */
    private void downloadMedia(final ApiClient apiClient, final SyncJobItem jobItem, final LocalItem localItem) {
        logger.Info("MediaSync: Begin downloadMedia");

        final HashMap<String, String> params = new HashMap<>();
        params.put("api_key", apiClient.getServerCredentials());

        final String url = apiClient.getUrl("Sync/JobItems/" + jobItem.SyncJobItemId + "/File", params);

        downloadManager.queueDownload(
            url,
            localItem.LocalPath,
            String.valueOf(localItem.Id),
            localItem.getItem().getName(),
            true,
            ""
        );

        getImages(apiClient, localItem);
        getSubtitles(apiClient, jobItem, localItem);
        getParentItems(apiClient, localItem.getItem());
    }

    /**
     * Stores a series, season, album or folder as a Completed row with no LocalPath, so it exists
     * offline without a media file; capability flags and backdrop and parent art fields are
     * cleared first. A duplicate insert throws SQLiteException, which is taken to mean the row
     * already exists.
     */
    private void downloadParentItem(final ApiClient apiClient, final String itemId) {
        apiClient.getItem(apiClient.getUserId(), itemId, new Response<BaseItemDto>() {

            @Override
            public void onResponse(BaseItemDto item) {
                item.setCanDelete(true);
                item.setCanDownload(false);
                item.setSupportsSync(false);

                item.setSpecialFeatureCount(null);
                item.setBackdropImageTags(null);
                item.setParentBackdropImageTags(null);
                item.setParentArtImageTag(null);
                item.setParentLogoImageTag(null);

                final LocalItem localItem = new LocalItem();
                localItem.setItem(item);
                localItem.ItemId = item.getId();
                localItem.ServerId = item.getServerId();
                localItem.LocalPath = null;
                localItem.Status = SyncJobStatus.Completed;

                try {
                    localDatabase.insertLocalItem(localItem);
                } catch (final SQLiteException e) {
                    logger.Info("MediaSync: Parent item '%s' already exists", item.getName());
                }

            }
        });
    }

    /**
     * Finds the subtitle stream in the first media source whose index equals the additional file's
     * Index; without a match nothing is changed or queued. The stream is pointed at the local save
     * path with External delivery and the row is saved before the existence check, so the database
     * is updated even when the download is skipped.
     */
    private void downloadSubtitles(final ApiClient apiClient, final ItemFileInfo streamInfo, final SyncJobItem jobItem, final LocalItem localItem, final MediaSourceInfo mediaSourceInfo) {

        MediaStream mediaStream = null;
        for (final MediaStream stream : mediaSourceInfo.getMediaStreams()) {
            if (stream.getType() == MediaStreamType.Subtitle && stream.getIndex() == streamInfo.Index) {
                mediaStream = stream;
                break;
            }
        }

        if (mediaStream == null) {
            logger.Info("MediaStream: Cannot download subtitles because matching stream info was not found.");
            return;
        }

        final String fileSavePath = assetHelper.getSubtitleSaveFilePath(localItem, jobItem.OriginalFileName, mediaStream.getLanguage(), mediaStream.getIsForced(), mediaStream.getCodec());
        final File file = new File(fileSavePath);

        mediaStream.setPath(fileSavePath);
        mediaStream.setDeliveryMethod(SubtitleDeliveryMethod.External);
        localDatabase.updateLocalItem(localItem);

        if (file.exists()) {
            logger.Info("MediaSync: downloadSubtitles - skip existing: " + fileSavePath);
            return;
        }


        final HashMap<String, String> params = new HashMap<>();
        params.put("api_key", apiClient.getServerCredentials());

        // getUrl encodes the query values itself.
        params.put("name", streamInfo.Name);

        // The file is picked out among the job item's additional files by the name parameter.
        final String url = apiClient.getUrl("Sync/JobItems/" + jobItem.SyncJobItemId + "/AdditionalFiles", params);
        downloadManager.queueInternalDownload(url, fileSavePath);
    }

    /**
     * Queues the item's own images by tag, then related ones: series primary, season primary,
     * album primary and the parent thumb, logo and primary. Each is skipped when its id or tag is
     * null, and downloadImage drops any already on disk.
     */
    private void getImages(final ApiClient apiClient, final LocalItem localItem) {
        logger.Info("MediaSync: Begin getImages");

        final BaseItemDto item = localItem.getItem();
        final String serverId = item.getServerId();

        if (item.getId() != null) {
            if (item.getHasPrimaryImage()) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getImageTags().get(ImageType.Primary), ImageType.Primary);
            }

            if (item.getHasLogo()) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getImageTags().get(ImageType.Logo), ImageType.Logo);
            }

            if (item.getHasArtImage()) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getImageTags().get(ImageType.Art), ImageType.Art);
            }

            if (item.getHasBanner()) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getImageTags().get(ImageType.Banner), ImageType.Banner);
            }

            if (item.getHasThumb()) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
            }
        }

        if (item.getSeriesId() != null && item.getSeriesPrimaryImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getSeriesId(), item.getSeriesPrimaryImageTag(), ImageType.Primary);
        }

        if (item.getSeasonId() != null) {
            // The item carries only the season id, so the season is fetched to learn its primary
            // tag; this is asynchronous, so "Finished getImages" can be logged before that image
            // is queued.
            apiClient.getItem(apiClient.getUserId(), item.getSeasonId(), new Response<BaseItemDto>() {

                @Override
                public void onResponse(final BaseItemDto season) {
                    if (season.getHasPrimaryImage()) {
                        downloadImage(localItem, apiClient, serverId, item.getSeasonId(), season.getImageTags().get(ImageType.Primary), ImageType.Primary);
                    }
                }
            });
        }

        if (item.getAlbumId() != null && item.getAlbumPrimaryImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getAlbumId(), item.getAlbumPrimaryImageTag(), ImageType.Primary);
        }

        if (item.getParentThumbItemId() != null && item.getParentThumbImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getParentThumbItemId(), item.getParentThumbImageTag(), ImageType.Thumb);
        }

        if (item.getParentLogoItemId() != null && item.getParentLogoImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getParentLogoItemId(), item.getParentLogoImageTag(), ImageType.Logo);
        }

        if (item.getParentPrimaryImageItemId() != null && item.getParentPrimaryImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getParentPrimaryImageItemId(), item.getParentPrimaryImageTag(), ImageType.Primary);
        }

        logger.Info("MediaSync: Finished getImages");
    }

    /**
     * Joins the helper's directory parts and file name with "##" and lets the repository resolve
     * it for writing; the result may be a plain path or a content URI, which insertNewItem tells
     * apart by scheme.
     */
    private String getLocalPath(final String originalFileName, final BaseItemDto item) {
        final ArrayList<String> localPathParts = assetHelper.getDirectoryPath(item);
        localPathParts.add(assetHelper.getLocalFileName(item, originalFileName));
        final String localPath = TextUtils.join("##", localPathParts);

        // Return the path that will be used for writing the file.
        return fileRepository.getFullPath(localPath, true, false, false);
    }

    /**
     * Inserts the job item as Queued; null means it is already queued, transferring or completed,
     * or the MediaStore entry could not be made, and then no download starts.
     */
    private void getNewItem(final SyncJobItem jobItem, final ApiClient apiClient) {
        logger.Info("MediaSync: Begin getNewItem");

        final LocalItem localItem = insertNewItem(apiClient, jobItem.Item, jobItem.SyncJobItemId, SyncJobStatus.Queued, jobItem.OriginalFileName, null);
        if (localItem == null) {
            // Item already exists or could not be inserted
            return;
        }

        downloadMedia(apiClient, jobItem, localItem);
    }

    /**
     * Both outcomes go on to syncData, so a failure listing ready items still lets removals run
     * and the callback fire.
     */
    private void getNewMedia(final ApiClient apiClient, final ServerSync.Callback callback) {
        logger.Info("MediaSync: Begin getNewMedia");

        apiClient.getReadySyncItems(new Response<SyncJobItem[]>() {

            @Override
            public void onError(final Exception exception) {
                logger.ErrorException("MediaSync: Error in getNewMedia", exception);
                syncData(apiClient, callback);
            }

            @Override
            public void onResponse(final SyncJobItem[] syncJobItems) {

                logger.Info("MediaSync: getReadySyncItems returned %d items", syncJobItems.length);

                // Each item is inserted and queued in turn; syncData is called right after the
                // loop, not after any download finishes.
                for (final SyncJobItem item : syncJobItems) {
                    getNewItem(item, apiClient);
                }
                syncData(apiClient, callback);
            }
        });
    }

    /**
     * Stores parent rows for the series and season, and for an album plus its parent folder when
     * that differs, e.g. a track with AlbumId a1 and ParentId p2 stores both, while ParentId a1
     * stores only the album.
     */
    private void getParentItems(final ApiClient apiClient, final BaseItemDto item) {
        logger.Info("MediaSync: Begin getParentItems");

        if (item.getSeriesId() != null) {
            downloadParentItem(apiClient, item.getSeriesId());
        }
        if (item.getSeasonId() != null) {
            downloadParentItem(apiClient, item.getSeasonId());
        }
        if (item.getAlbumId() != null) {
            downloadParentItem(apiClient, item.getAlbumId());

            if (!item.getAlbumId().equals(item.getParentId()) && item.getParentId() != null) {
                downloadParentItem(apiClient, item.getParentId());
            }
        }
    }

    /**
     * Only additional files typed as subtitles are fetched, and every one is matched against the
     * first media source alone.
     */
    private void getSubtitles(final ApiClient apiClient, final SyncJobItem jobItem, final LocalItem localItem) {

        logger.Info("MediaSync: Begin getSubtitles");

        final List<MediaSourceInfo> mediaSources = jobItem.Item.getMediaSources();

        if (mediaSources == null || mediaSources.isEmpty()) {
            logger.Info("MediaSync: Cannot download subtitles because video has no media source info.");
            return;
        }

        final ArrayList<ItemFileInfo> subtitleStreams = new ArrayList<>();

        for (final ItemFileInfo stream : jobItem.AdditionalFiles) {
            if (stream.Type == ItemFileType.Subtitles) {
                subtitleStreams.add(stream);
            }
        }

        final MediaSourceInfo mediaSourceInfo = mediaSources.get(0);

        for (final ItemFileInfo stream : subtitleStreams) {
            downloadSubtitles(apiClient, stream, jobItem, localItem, mediaSourceInfo);
        }
    }

    /**
     * Returns null without writing when the server item is already queued, transferring or
     * completed locally; any other existing status falls through and the row is rewritten with the
     * given status.
     */
    private LocalItem insertNewItem(final ApiClient apiClient, final BaseItemDto item, final int syncJobItemId, final SyncJobStatus status, final @Nullable String originalFileName, final @Nullable String localPath) {
        final SyncJobStatus existingStatus = localDatabase.getSyncStatusForLibraryItem(apiClient.getServerId(), item.getId());

        if (existingStatus != null) {
            if (existingStatus == SyncJobStatus.Queued
                || existingStatus == SyncJobStatus.Transferring
                || existingStatus == SyncJobStatus.Completed) {

                logger.Info("MediaSync: getLibraryItem found existing item");
                return null;
            }
            logger.Info("MediaSync: getLibraryItem found existing item with sync status %s", existingStatus.name());
        }

        // A null localPath means the path is built here; a given path, as from reportNewMedia, is
        // used unchanged.
        String resolvedLocalPath = localPath;
        if (resolvedLocalPath == null) {
            resolvedLocalPath = getLocalPath(originalFileName, item);
            if ("content".equalsIgnoreCase(Uri.parse(resolvedLocalPath).getScheme())) {

                // Content URI: create the MediaStore entry and use the path it returns.
                Exception exception = null;

                try {
                    resolvedLocalPath = fileRepository.insertNewMediaStoreItem(context, Uri.parse(resolvedLocalPath), item);
                } catch (final Exception e) {
                    resolvedLocalPath = null;
                    exception = e;
                }

                // A thrown exception and a null returned path are handled alike: nothing is
                // inserted and null is returned.
                if (exception != null || resolvedLocalPath == null) {
                    if (exception != null) {
                        logger.ErrorException("Failed to insert new MediaStore item.", exception);
                    } else {
                        logger.Error("Failed to insert new MediaStore item.");
                    }
                    return null;
                }
            }
        }

        // One empty source is added when there are none, so the stored item always has a source
        // carrying the local path with File protocol.
        List<MediaSourceInfo> mediaSources = item.getMediaSources();
        if (mediaSources == null) {
            mediaSources = new ArrayList<>();
            item.setMediaSources(mediaSources);
        }
        if (mediaSources.size() == 0) {
            mediaSources.add(new MediaSourceInfo());
        }
        for (final MediaSourceInfo mediaSource : item.getMediaSources()) {
            mediaSource.setPath(resolvedLocalPath);
            mediaSource.setProtocol(MediaProtocol.File);

            // Set embedded subtitles to embedded
            for (final MediaStream mediaStream : mediaSource.getMediaStreams()) {
                if (mediaStream.getType() == MediaStreamType.Subtitle) {
                    // Subtitle streams already marked external keep their delivery method;
                    // downloadSubtitles later sets the ones it fetches to External.
                    if (!mediaStream.getIsExternal()) {
                        mediaStream.setDeliveryMethod(SubtitleDeliveryMethod.Embed);
                    }
                }
            }
        }

        final LocalItem localItem = new LocalItem();
        localItem.setItem(item);
        localItem.ItemId = item.getId();
        localItem.ServerId = item.getServerId();
        localItem.SyncJobItemId = syncJobItemId;
        localItem.Status = status;
        localItem.LocalPath = resolvedLocalPath;

        // A duplicate insert throws SQLiteException; the existing row's id is then looked up and
        // that row updated, so the returned item still has an Id.
        try {
            localItem.Id = localDatabase.insertLocalItem(localItem);
        } catch (final SQLiteException e) {
            localItem.Id = localDatabase.getLibraryItemId(localItem.ServerId, localItem.ItemId);
            localDatabase.updateLocalItem(localItem);
        }

        return localItem;
    }

    /**
     * Used for a file already at localPath: the server is asked for a sync job for the item, whose
     * Job.Id is narrowed to int and stored as SyncJobItemId with status Completed, so no media
     * download is queued, only images and parent rows.
     */
    private void reportNewMedia(final ApiClient apiClient, final BaseItemDto item, final String localPath) {
        logger.Info("MediaSync: Begin reportNewMedia");

        apiClient.getSyncJobForDownloadedItem(item, new Response<SyncJobCreationResult>() {

            // Follow-up sync whose result is ignored, since the caller of reportItemSynced has no
            // callback to notify.
            private void syncDataNoCallback() {
                syncData(apiClient, new ServerSync.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

            @Override
            public void onError(final Exception exception) {
                logger.ErrorException("MediaSync: Error in reportNewMedia", exception);
                syncDataNoCallback();
            }

            @Override
            public void onResponse(final SyncJobCreationResult result) {
                final LocalItem localItem = insertNewItem(
                    apiClient,
                    item,
                    (int) result.Job.Id,
                    SyncJobStatus.Completed,
                    null,
                    localPath
                );

                // Null means the item is already present locally; then no images, parents or
                // syncData follow.
                if (localItem == null) {
                    return;
                }

                getImages(apiClient, localItem);
                getParentItems(apiClient, item);

                syncDataNoCallback();
            }
        });
    }

    /**
     * Actions are deleted right after being handed to the client, without waiting for a reply, so
     * each stored action is sent at most once.
     */
    private void reportOfflineActions(final ApiClient apiClient) {
        logger.Info("MediaSync: Begin reportOfflineActions");
        final List<OfflineAction> offlineActions = localDatabase.getAllOfflineActions(apiClient.getServerId());

        if (!offlineActions.isEmpty()) {
            apiClient.reportOfflineActions(offlineActions);
            localDatabase.deleteOfflineActions(offlineActions);
        }
    }

    /**
     * Sends the device id and the server ids of every finished local item; the reply's
     * ItemIdsToRemove drives deletion, and an error or null reply ends the pass with onFailure.
     */
    private void syncData(final ApiClient apiClient, final ServerSync.Callback callback) {
        logger.Info("MediaSync: Begin syncData");

        final int[] syncStatuses = {
            SyncJobStatus.Completed.getValue(),
            SyncJobStatus.CompletedWithError.getValue(),
            SyncJobStatus.Failed.getValue()
        };
        final List<LocalItem> localItems = localDatabase.getItemsBySyncStatus(apiClient.getServerId(), syncStatuses);

        final ArrayList<String> localItemIds = new ArrayList<>();
        for (final LocalItem localItem : localItems) {
            localItemIds.add(localItem.ItemId);
        }

        final SyncDataRequest request = new SyncDataRequest(AndroidAppHost.getDeviceId(context), localItemIds);

        apiClient.syncData(request, new Response<SyncDataResponse>() {

            @Override
            public void onError(final Exception exception) {
                logger.ErrorException("MediaSync: Error in syncData", exception);
                callback.onFailure();
            }

            @Override
            public void onResponse(final SyncDataResponse syncDataResponse) {
                logger.Info("MediaSync: Exit syncData");
                if (syncDataResponse != null) {
                    afterSyncData(syncDataResponse, callback);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Ids with no local row are ignored. Files for each found item are removed before the rows go;
     * the database then deletes those rows plus any containers left empty and returns the
     * containers so their files can be removed as well.
     */
    public void removeItems(final List<String> itemIds) {
        final List<LocalItem> localItemsToRemove = new ArrayList<LocalItem>();

        for (final String itemId : itemIds) {

            final LocalItem localItem = localDatabase.getLocalItem(apiClient.getServerId(), itemId);
            if (localItem != null) {
                assetHelper.removeLocalFiles(localItem);
                localItemsToRemove.add(localItem);
            }
        }

        final List<LocalItem> extraItemsToRemove = localDatabase.deleteLocalItemsAndContainers(apiClient.getServerId(), localItemsToRemove);
        logger.Info("MediaSync: afterSyncData found %d empty container item(s)", extraItemsToRemove.size());

        for (LocalItem localItem : extraItemsToRemove) {
            logger.Info("MediaSync: Deleting container item: %s", localItem.getItem().getName());
            assetHelper.removeLocalFiles(localItem);
        }

        logger.Info("MediaSync: Exit afterSyncData");
    }

    /**
     * Registers a file that is already present at localPath, following the reportNewMedia path.
     */
    public void reportItemSynced(final BaseItemDto item, final String localPath) {
        reportNewMedia(apiClient, item, localPath);
    }

    /**
     * Order matters: stale rows are purged before syncData lists local ids, so items whose file
     * vanished are not reported as held, and offline actions are posted before new work is
     * fetched. The callback fires only once syncData's reply is handled.
     */
    void sync(final ApiClient apiClient, final ServerSync.Callback callback) {

        checkLocalFileExistence();
        reportOfflineActions(apiClient);
        getNewMedia(apiClient, callback);
    }
}
