package com.mb.android.sync.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mb.android.download.ManagerDownloadInfo;
import com.mb.android.download.exo.ExoDownloadManager;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class AndroidFileRepository {

    public static String EMBY_DOWNLOADS_ALBUM = "emby_downloads";

    private final ILogger logger;
    private final Context context;
    private final ExoDownloadManager downloadManager;
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    public AndroidFileRepository(Context context, ILogger logger){
        this.logger = logger;
        this.context = context;
        downloadManager = new ExoDownloadManager(context, logger);
    }

    @JavascriptInterface
    public String combinePath(String basePath, String childPath) {
        return getReturnPath(new File(getFile(basePath), childPath));
    }

    @JavascriptInterface
    public void deleteDirectory(String path) {
        logger.Info("deleteDirectory: %s",  path);
        deleteDir(getFile(path));
    }

    public void deleteEmptyParentFolders(String localUri) {
        File file = new File(localUri);
        File parent = file.getParentFile();

        while (parent != null && parent.exists() && parent.isDirectory() && parent.canWrite() && !EMBY_DOWNLOADS_ALBUM.equals(parent.getName()) && !Environment.DIRECTORY_DOWNLOADS.equals(parent.getName())) {

            try {
                if (parent.list() == null || parent.list().length == 0) {
                    if (parent.delete()) {
                        parent = parent.getParentFile();
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            catch (Exception e) {
                break;
            }
        }

        if (parent != null) {
            MediaScannerConnection.scanFile(context, new String[]{parent.getAbsolutePath()}, null, (path, uri) -> {
                AppLogger.getLogger(context).Info("MediaScannerConnection scanned %s", path);
            });
        }
    }

    @JavascriptInterface
    public void deleteFile(String path) {

        logger.Info("deleteFile: %s", path);

        File file = getFile(path);

        if (file != null){
            file.delete();
        }
    }

    @JavascriptInterface
    public boolean fileExists(String path) {

        File file = getFile(path);

        if (file != null){
            return file.exists();
        }

        return false;
    }

    public void finishMediaStoreInsert(Context context, String pathToScan) {
        MediaScannerConnection.scanFile(context, new String[]{ pathToScan }, null, (path, uri) -> {
            AppLogger.getLogger(context).Info("finishMediaStoreInsert scanned %s", path);
            if (uri == null) {
                finishMediaStoreInsertFallback(context, pathToScan);
            }
        });
    }

    private void finishMediaStoreInsertFallback(Context context, String pathToScan) {
        if (!supportsPublicDownloads()) {
            return;
        }

        String[] selectionArgs = new String[] { pathToScan };
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.IS_PENDING, false);

        try {
            Uri collectionUri = MediaStore.setIncludePending(getPublicDownloadsUri(context));
            int rows = context.getContentResolver().update(collectionUri, values, MediaStore.Images.Media.DATA + "=?", selectionArgs);
            AppLogger.getLogger(context).Debug("finishMediaStoreInsert updated %d row(s) for %s", rows, pathToScan);
        }
        catch (Exception ex) {
            AppLogger.getLogger(context).ErrorException(String.format("finishMediaStoreInsert updated failed for %s", pathToScan), ex);
        }
    }

    public String getFullLegacyMetadataPathIfExists(String[] segments) {

        File file = getLegacyBaseMetadataPath();

        for (String segment : segments) {

            file = new File(file, segment);
        }

        if (file.exists()) {
            return getReturnPath(file);
        }

        return null;
    }

    @JavascriptInterface
    public String getFullPath(String path, boolean zeroPadAll, boolean isMetadata, boolean isPerson) {

        String [] pathSplit = path.split(Pattern.quote("##"));

        return this.getFullPath(pathSplit, zeroPadAll, isMetadata, isPerson);
    }

    public String getFullPath(String[] segments, boolean zeroPadAll, boolean isMetadata, boolean isPerson) {

        Uri uri = isMetadata ? getBaseMetadataPath() : getBasePath();

        for (String segment : segments) {

            uri = Uri.withAppendedPath(uri, Uri.encode(segment));
        }

        return getReturnPath(uri);
    }

    @JavascriptInterface
    public long getItemFileSize(String fileName) {

        File file = getFile(fileName);

        if (file == null || !file.exists()) {
            logger.Info("getItemFileSize: file does not exist: %s",  fileName);
            return 0;
        }

        logger.Info("getItemFileSize: file exists: %s",  fileName);

        try {
            if (checkIsStillDownloading(file)){
                return 0;
            }
            return file.length();
        } catch (Exception e) {
            logger.ErrorException("Error in getItemFileSize", e);
        }
        return 0;
    }

    @JavascriptInterface
    public String getParentPath(String startPath) {
        return getReturnPath(getFile(startPath).getParentFile());
    }

    @JavascriptInterface
    public String getValidFileName(String name) {

        if (name != null) {
            return trimEnd(AndroidFileRepository.buildValidFatFilename(name), ".");
        }

        throw new IllegalArgumentException("name");
    }

    public static ExternalStorageInfoList getExternalStorageDirs(Context context){
        ExternalStorageInfoList list = getRemovableOrEmulatedStorageDirs(context);
        if (supportsPublicDownloads()) {
            list.add(new ExternalStorageInfo(Uri.withAppendedPath(getPublicDownloadsUri(context), Environment.DIRECTORY_DOWNLOADS).toString(), "%publicdownloads%", "Downloads"));
        }
        return list;
    }

    public static boolean supportsPublicDownloads() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    private static Uri getPublicDownloadsUri(Context context) {
        if (supportsPublicDownloads()) {
            return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        }
        else {
            final File publicDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            final File destinationDir = publicDir.getParentFile();
            return Uri.fromFile(destinationDir);

        }
    }

    @Nullable
    public String insertNewMediaStoreItem(Context context, Uri baseUri, BaseItemDto item) {

        if (!SCHEME_CONTENT.equalsIgnoreCase(baseUri.getScheme())) {
            return baseUri.toString();
        }

        Uri collectionUri = resolveMediaStoreCollection(baseUri);

        File pathInFolder = getRelativeFile(collectionUri, baseUri);
        String relativePath = pathInFolder.getParent() + File.separator;
        String displayName = pathInFolder.getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);

        // default to audio
        String mimeType = "audio/*";

        if (item.getMediaSources() != null) {
            for (MediaSourceInfo mediaSource : item.getMediaSources()) {
                if (mediaSource.getVideoStream() != null) {
                    mimeType = "video/*";
                    break;
                }
            }
        }

        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

        Uri uri = context.getContentResolver().insert(collectionUri, values);

        String localUri = resolveContentUriPath(context, uri, collectionUri, relativePath, displayName);

        if (localUri != null && uri != null) {
            // open and close an output stream on the new item
            try {
                OutputStream fileOut = context.getContentResolver().openOutputStream(uri);
                if (fileOut != null) {
                    fileOut.close();
                }
            }
            catch (IOException ex) {
                AppLogger.getLogger(context).Info("insertNewMediaStoreItem Failed to open output stream at %s", uri);
                return null;
            }
        }

        return localUri;
    }

    public void removeMediaStoreInsert(Context context, String pathToRemove) {

        MediaScannerConnection.scanFile(context, new String[]{ pathToRemove }, null, (path, insertedUri) -> {

            if (insertedUri != null) {
                try {
                    int rows = context.getContentResolver().delete(insertedUri, null, null);
                    AppLogger.getLogger(context).Debug("removeMediaStoreInsert deleted %d row(s) for %s", rows, pathToRemove);
                }
                catch (Exception ex) {
                    AppLogger.getLogger(context).ErrorException(String.format("removeMediaStoreInsert Failed for %s", pathToRemove), ex);
                    removeMediaStoreInsertFallback(context, pathToRemove);
                }
            }
            else {
                removeMediaStoreInsertFallback(context, pathToRemove);
            }
        });
    }

    private void removeMediaStoreInsertFallback(Context context, String pathToRemove) {
        if (!supportsPublicDownloads()) {
            return;
        }

        String[] selectionArgs = new String[] { pathToRemove };

        try {
            Uri collectionUri = MediaStore.setIncludePending(getPublicDownloadsUri(context));
            int rows = context.getContentResolver().delete(collectionUri, MediaStore.Images.Media.DATA + "=?", selectionArgs);
            AppLogger.getLogger(context).Debug("removeMediaStoreInsert deleted %d row(s) for %s", rows, pathToRemove);
        }
        catch (Exception ex) {
            AppLogger.getLogger(context).ErrorException(String.format("removeMediaStoreInsert Failed for %s", pathToRemove), ex);
        }
    }

    @Nullable
    private String resolveContentUriPath(
            Context context,
            @Nullable Uri insertedUri,
            Uri collectionUri,
            String expectedRelativePath,
            String expectedDisplayName
    ) {
        if (insertedUri != null) {
            return resolveContentUriPath(context, insertedUri);
        }

        String[] projection = new String[] { MediaStore.Images.Media.DATA };
        String selection = MediaStore.Images.Media.RELATIVE_PATH + "=? AND " + MediaStore.Images.Media.DISPLAY_NAME + "=?";
        String[] selectionArgs = new String[] { expectedRelativePath, expectedDisplayName };

        Uri lookupUri = MediaStore.setIncludePending(collectionUri);
        Cursor cursor = context.getContentResolver().query(lookupUri, projection, selection, selectionArgs, null);
        String path = null;
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    @Nullable
    private String resolveContentUriPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String[] projection = new String[] { MediaStore.Images.Media.DATA };
        Uri lookupUri = MediaStore.setIncludePending(uri);
        Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
        String path = null;
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    private Uri resolveMediaStoreCollection(Uri baseUri) {
        if (!SCHEME_CONTENT.equalsIgnoreCase(baseUri.getScheme())) {
            return baseUri;
        }

        Uri publicDownloadsUri = getPublicDownloadsUri(context);
        if (baseUri.toString().startsWith(publicDownloadsUri.toString())) {
            return publicDownloadsUri;
        }
        return baseUri;
    }

    private String getCustomSyncPath() {

        AppSettings settings = new AppSettings(context);

        String path = settings.getSyncPath();

        if (path == null || path.isEmpty()) {
            return null;
        }

        Uri uri = getExternalStoragePath(path, EMBY_DOWNLOADS_ALBUM);

        return uri.toString();
    }

    private File getLegacyBaseMetadataPath() {
        return new File(context.getFilesDir(), "metadata");
    }

    private Uri getBaseMetadataPath() {

        return Uri.fromFile(getLegacyBaseMetadataPath());
    }

    private Uri getBasePath() {

        String customPath = getCustomSyncPath();

        if (customPath != null && customPath.length() > 0) {
            return Uri.parse(customPath);
        }

        File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (downloadsDir == null) {
            // fallback to internal dir
            downloadsDir = context.getFilesDir();
        }

        return Uri.fromFile(downloadsDir);
    }

    private boolean checkIsStillDownloading(File file){

        String filePath = file.getAbsolutePath();

        for (ManagerDownloadInfo downloadInfo : downloadManager.getCurrentDownloads()) {

            if (downloadInfo.isTerminalState()) {
                continue;
            }

            String downloadPath = new File(downloadInfo.getLocalUri()).getAbsolutePath();

            logger.Warn("checkIsStillDownloading");
            logger.Warn(">>>>" + downloadPath);
            logger.Warn(">>>>" + filePath);

            if (filePath.equalsIgnoreCase(downloadPath)) {
                return true;
            }
        }

        return false;
    }

    private void deleteDir(File file) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDir(f);
            }
        }
        file.delete();
    }

    private File getFile(String filename) {
        return new File(filename);
    }

    private String getReturnPath(File file) {
        return file.getAbsolutePath();
    }

    private String getReturnPath(Uri uri) {
        if (SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return uri.toString();
    }

    private Uri getExternalStoragePath(@NonNull String uuid, String subPath) {

        ExternalStorageInfoList externalDirs = getExternalStorageDirs(context);

        File externalStoragePath = null;

        for (ExternalStorageInfo info : externalDirs) {
            if (uuid.equalsIgnoreCase(info.getUuid())) {
                Uri uri = Uri.parse(info.getPath());

                if (SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                    return Uri.withAppendedPath(uri, subPath);
                }

                if (SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                    externalStoragePath = new File(uri.getPath());
                } else {
                    externalStoragePath = new File(info.getPath());
                }
                break;
            }
        }

        if (externalStoragePath == null) {
            externalStoragePath = Environment.getExternalStorageDirectory();
        }

        // make sure the folder exists
        File folder = new File(externalStoragePath, subPath);
        folder.mkdirs();
        return Uri.fromFile(folder);
    }

    private static boolean addDirectoryToList(File folder, ExternalStorageInfoList list, Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageVolume volume = storageManager.getStorageVolume(folder);

            String uuid;

            if (list.isEmpty()) {
                uuid = "%externalstorage%";
            } else {
                uuid = volume.getUuid();
            }

            list.add(new ExternalStorageInfo(folder,
                    uuid,
                    volume.getDescription(context)));
            return true;
        } else {
            // without volume info only the first directory is listed
            if (list.isEmpty()) {
                list.add(new ExternalStorageInfo(folder, "%externalstorage%", "SD Card"));
            }
            return false;
        }
    }

    private static ExternalStorageInfoList getRemovableOrEmulatedStorageDirs(Context context) {
        ExternalStorageInfoList list = new ExternalStorageInfoList();

        File[] files = context.getExternalFilesDirs(null);

        for (File folder : files) {
            if (Environment.isExternalStorageRemovable(folder)) {
                if (!addDirectoryToList(folder, list, context)) {
                    // bail
                    return list;
                }
            }
        }

        if (!list.isEmpty()) {
            // removable secondary storage already found
            return list;
        }

        // nothing found, check the non-emulated directories
        files = context.getExternalFilesDirs(null);

        for (File folder : files) {
            if (!Environment.isExternalStorageEmulated(folder)) {
                if (!addDirectoryToList(folder, list, context)) {
                    // bail
                    return list;
                }
            }
        }

        return list;
    }

    private String trimEnd(String s, String str) {
        while (s.endsWith(str)) {
            s = s.substring(0, s.length() - str.length());
        }
        return s;
    }

    public static boolean isLocalUri(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            Uri parsed = Uri.parse(uri);
            return isLocalUri(parsed);
        }
        return false;
    }

    public static boolean isLocalUri(Uri uri) {
        String uriScheme = uri.getScheme();
        
        return TextUtils.isEmpty(uriScheme) || SCHEME_FILE.equals(uriScheme) || SCHEME_CONTENT.equals(uriScheme);
    }

    private File getRelativeFile(Uri baseUri, Uri uri) {

        String uriString = uri.toString();
        String baseUriString = baseUri.toString();

        if (uriString.startsWith(baseUriString) && uriString.length() > baseUriString.length()) {
            uriString = uriString.substring(baseUriString.length());
        }

        if (uriString.startsWith(File.separator)) {
            uriString = uriString.substring(1);
        }

        return new File(uriString);
    }

    public static String buildValidFatFilename(String name) {
        if (!TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)) {
            StringBuilder res = new StringBuilder(name.length());
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);

                if (isValidFatFilenameChar(c)) {
                    res.append(c);
                }
                else {
                    res.append('_');
                }
            }

            return res.toString();
        }
        return "(invalid)";
    }

    private static boolean isValidFatFilenameChar(char c) {
        if ((c >= '\u0000' && c <= '\u001f')) {
            return false;
        }
        switch (c) {
            case '"':
            case '*':
            case '/':
            case ':':
            case '<':
            case '\\':
            case '|':
            case '\u007F':
            case '>':
            case '?':
                return false;
        }
        return true;
    }
}
