/*
 * Keeps a fully cached stream as a local synced copy of a server library item. saveCachedStream
 * applies its checks in order: the server must be in the save-stream list from AppSettings and
 * have credentials, the item must not already have a non-failed sync record, and the cached file
 * must be close enough to the expected duration. It then resolves the server URL, fetches the
 * item, moves or copies the cache file into the item's library path, and reports it as synced
 * through MediaSync. Each failure after those checks deletes the temp file, while a failed check
 * leaves it in place. getStreamRecordEnabled lets callers test server eligibility and free disk
 * space before recording.
 */
package com.mb.android.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.mb.android.MainApp;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.MediaSync;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.LocalAssetHelper;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class StreamRecord {
    
    /**
     * Fallback MIME-to-extension table, consulted only when the platform MimeTypeMap has no entry
     * for the type.
     */
    private static final Map<String, String> MIME_Map = new HashMap<>();

    static {
        MIME_Map.put("audio/3gpp", "3gpp");
        MIME_Map.put("audio/amr", "amr");
        MIME_Map.put("audio/basic", "snd");
        MIME_Map.put("audio/midi", "mid");
        MIME_Map.put("audio/mobile-xmf", "mxmf");
        MIME_Map.put("audio/mpeg", "mp3");
        MIME_Map.put("audio/mpegurl", "m3u");
        MIME_Map.put("audio/prs.sid", "sid");
        MIME_Map.put("audio/x-aiff", "aif");
        MIME_Map.put("audio/x-gsm", "gsm");
        MIME_Map.put("audio/x-mpegurl", "m3u");
        MIME_Map.put("audio/x-ms-wma", "wma");
        MIME_Map.put("audio/x-ms-wax", "wax");
        MIME_Map.put("audio/x-realaudio", "ra");
        MIME_Map.put("audio/x-scpls", "pls");
        MIME_Map.put("audio/x-sd2", "sd2");
        MIME_Map.put("audio/x-wav", "wav");
        MIME_Map.put("audio/mp4a-latm", "m4a");
        MIME_Map.put("audio/x-mpeg", "mp3");
        MIME_Map.put("audio/ogg", "ogg");
        MIME_Map.put("audio/x-pn-realaudio", "rmvb");
        MIME_Map.put("audio/x-ms-wmv", "wmv");

    }



    private final Context context;
    private final ILogger logger;
    private final ConnectionManager connectionManager;
    private final AndroidLocalDatabase localDatabase;
    private final AndroidFileRepository fileRepository;
    private final LocalAssetHelper assetHelper;
    private final MimeTypeMap mimeTypeMap;

    StreamRecord(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
        // The application context must be a MainApp, otherwise this cast throws
        // ClassCastException.
        connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
        localDatabase = new AndroidLocalDatabase(context, logger);
        fileRepository = new AndroidFileRepository(context, logger);
        assetHelper = new LocalAssetHelper(context, fileRepository);

        mimeTypeMap = MimeTypeMap.getSingleton();
    }

    /**
     * Runs once the server URL is known; the item is fetched for the current user because its
     * metadata determines the destination directory and file name.
     */
    private void afterDetermineServerUrl(final ApiClient apiClient, final File tmpFile, final String fileName, final String id) {

        apiClient.getItem(apiClient.getUserId(), id, new Response<BaseItemDto>() {
            @Override
            public void onError(Exception ex) {
                logger.ErrorException("Stream record: Failed to get library item from server.", ex);
                tmpFile.delete();
            }

            @Override
            public void onResponse(BaseItemDto libraryItem) {

                if (libraryItem == null) {
                    tmpFile.delete();
                    return;
                }

                // The item's directory segments and the local file name are joined with "##" into
                // the form fileRepository.getFullPath accepts, e.g. segments [a, b] plus c.mp3
                // become "a##b##c.mp3".
                ArrayList<String> subDirectories = assetHelper.getDirectoryPath(libraryItem);
                subDirectories.add(assetHelper.getLocalFileName(libraryItem, fileName));
                String localPath = fileRepository.getFullPath(TextUtils.join("##", subDirectories), true, false, false);
                File destinationFile = new File(localPath);
                File parentPath = destinationFile.getParentFile();
                // Creates any missing parent directories so the rename or copy has a destination
                // folder.
                if (parentPath != null && !parentPath.exists()) {
                    parentPath.mkdirs();
                }

                // renameTo can fail, for example when the cache and the destination are on
                // different file systems; in that case the byte copy below is used.
                if (!tmpFile.renameTo(destinationFile)) {
                    logger.Info("Could not move temp file to %s. Attempting to copy.", localPath);

                    // When the copy fails, the item is not reported to the server and the temp
                    // file is removed.
                    if (!copyFile(tmpFile, destinationFile)) {
                        tmpFile.delete();
                        return;
                    }
                }

                logger.Info("Stream record finished successfully. Reporting download to server...");

                // Reporting through MediaSync records the item on the server as downloaded to
                // localPath.
                MediaSync mediaSync = new MediaSync(context, logger, apiClient, localDatabase, assetHelper);
                mediaSync.reportItemSynced(libraryItem, localPath);
            }
        });
    }

    /**
     * True when the file is non-empty and falls short of expectedDuration by less than 500 ms. The
     * retriever reports milliseconds, so expectedDuration must be in milliseconds too. Example:
     * expected 180000, recorded 179600 gives 400, complete; recorded 179400 gives 600, incomplete.
     * A longer recording gives a negative difference and passes. If metadata cannot be read, the
     * duration is 0, so any expectation of 500 ms or more fails.
     */
    private boolean checkComplete(File file, double expectedDuration) {
        if (!file.exists() || file.length() == 0) {
            return false;
        }

        double duration = getFileDuration(file);

        if (expectedDuration - duration < 500) {
            return true;
        }

        logger.Info("Incomplete Stream Recording. Expected duration: '%f', recorded duration: '%f'", expectedDuration, duration);

        return false;
    }

    /**
     * Requires more than a tenth of the volume to be free, using integer division; e.g.
     * 64,000,000,000 bytes total needs more than 6,400,000,000 available.
     */
    private boolean checkDiskSpace(String path) {
        StatFs fs = new StatFs(path);

        long available = fs.getAvailableBytes();
        long total = fs.getTotalBytes();

        return (available > total / 10);
    }

    /**
     * Ids starting with "local:" always count as existing, so they are never saved again.
     * Otherwise an existing sync record blocks saving unless its status is Failed, which lets a
     * recording replace a failed download.
     */
    private boolean checkDownloadExists(String serverId, String id) {
        if (id.startsWith("local:")) {
            return true;
        }

        SyncJobStatus existingStatus = localDatabase.getSyncStatusForLibraryItem(serverId, id);
        return existingStatus != null && existingStatus != SyncJobStatus.Failed;
    }

    // The source file is deleted whether or not the copy succeeds.
    private boolean copyFile(File from, File to) {
        try {
            // Try-with-resources closes both files before the finally block deletes the source.
            try (RandomAccessFile src = new RandomAccessFile(from, "r")) {
                try (RandomAccessFile dst = new RandomAccessFile(to, "rw")) {
                    src.getChannel().transferTo(0, src.getChannel().size(), dst.getChannel());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            from.delete();
        }
        return true;
    }

    /**
     * Returns a client only when serverId matches one of the AppSettings save-stream servers,
     * ignoring case, and that client has credentials. Otherwise it returns null, including when
     * serverId is null.
     */
    private ApiClient getApiClientForStreamRecord(String serverId) {
        if (serverId == null) {
            return null;
        }

        String[] saveStreamServerIds = new AppSettings(context).getSaveStreamServers();

        ApiClient apiClient = null;
        for (String id : saveStreamServerIds) {
            if (serverId.equalsIgnoreCase(id)) {
                apiClient = connectionManager.getApiClient(serverId);
            }
        }

        if (apiClient == null) {
            return null;
        }

        if (apiClient.getServerCredentials() == null) {
            logger.Error("Stream Record: Missing credentials for server");
            return null;
        }

        return apiClient;
    }

    /**
     * Reads the duration in milliseconds. A missing key gives null, which makes parseDouble throw
     * a NullPointerException; that is caught as a RuntimeException, so any failure yields 0.
     */
    private double getFileDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Double.parseDouble(durationString);
        } catch (RuntimeException e) {
            logger.ErrorException("Failed to retrieve metadata for cached file.", e);
            return 0;
        } finally {
            try {
                // Release is attempted on every path, so the retriever is freed even after a parse
                // failure.
                retriever.release();
            } catch (IOException e) {
                logger.ErrorException("Failed to release the metadata retriever.", e);
            }
        }
    }

    /**
     * Tries the platform MimeTypeMap first, then the local table, then "mp3"; e.g. an unknown
     * "audio/foo" becomes "mp3".
     */
    private String getFileExtension(String type) {
        String extension = mimeTypeMap.getExtensionFromMimeType(type);
        if (extension == null) {
            extension = MIME_Map.get(type);
        }

        if (extension == null) {
            extension = "mp3";
        }

        return extension;
    }

    /**
     * Overload that also requires enough free disk space.
     */
    boolean getStreamRecordEnabled(String serverId) {
        return getStreamRecordEnabled(serverId, true);
    }

    boolean getStreamRecordEnabled(String serverId, boolean validateFreeDisk) {
        if (getApiClientForStreamRecord(serverId) == null) {
            return false;
        }
        // Free space is measured at the repository root, obtained from getFullPath with an empty
        // relative path.
        if (validateFreeDisk && !checkDiskSpace(fileRepository.getFullPath("", false, false, false))) {
            logger.Info("Not enough disk space to start stream record.");
            return false;
        }
        return true;
    }

    /**
     * Each check returns silently and leaves cacheFile untouched. The saved name is fileName plus
     * an extension derived from type, e.g. "song" with an unknown type becomes "song.mp3".
     */
    void saveCachedStream(File cacheFile, String type, String fileName, String serverId, String id, long expectedDuration) {
        ApiClient apiClient = getApiClientForStreamRecord(serverId);
        if (apiClient == null) {
            return;
        }

        if (checkDownloadExists(serverId, id)) {
            return;
        }

        if (!checkComplete(cacheFile, expectedDuration)) {
            return;
        }
        saveLocalFile(apiClient, cacheFile, fileName + "." + getFileExtension(type), id);
    }

    /**
     * The server URL must be resolved before the item can be fetched. Only success continues the
     * save; a failed connection deletes the temp file.
     */
    private void saveLocalFile(final ApiClient apiClient, final File tmpFile, final String fileName, final String id) {
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo server, String urlString, ConnectionMode mode) {
                afterDetermineServerUrl(apiClient, tmpFile, fileName, id);
            }

            @Override
            public void onServerConnectionFailed(ServerInfo server) {
                logger.Info("Failed to connect to server.");
                tmpFile.delete();
            }
        });
    }
}
