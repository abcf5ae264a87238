/*
 * Works out where a synced item's files live on disk and deletes them. getDirectoryPath maps an
 * item's type and names to a folder chain such as TV/Show/Season 1, getLocalMetadataPath names
 * cached images, and getSubtitleSaveFilePath names subtitle files for the media. removeLocalFiles
 * deletes the media file, any media stream files and the item's images, all through the shared
 * AndroidFileRepository.
 */
package com.mb.android.sync.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.mb.android.logging.AppLogger;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.entities.ImageType;
import com.mb.android.model.entities.MediaStream;
import com.mb.android.sync.data.database.LocalItem;

import java.util.ArrayList;

public class LocalAssetHelper {

    private final Context context;
    private final AndroidFileRepository fileRepository;

    public LocalAssetHelper(Context context){

        this(context, new AndroidFileRepository(context, AppLogger.getLogger(context)));
    }

    public LocalAssetHelper(Context context, AndroidFileRepository fileRepository) {

        this.fileRepository = fileRepository;
        // Stores the application context rather than the one passed in; it is used later when
        // removing the media store entry.
        this.context = context.getApplicationContext();
    }

    private void deleteImage(String serverId,
                             String itemId,
                             ImageType imageType) {

        // Only image index 0 of each type is targeted, e.g. item abc with type Primary resolves
        // from images##abc_Primary_0.
        String path = getLocalMetadataPath(serverId,
                itemId,
                imageType.toString(),
                0);

        fileRepository.deleteFile(path);
    }

    private String getNameWithoutExtension(String filename) {

        String name = filename;
        // dotIndex > 0 keeps names that start with a dot whole: "movie.en.srt" gives "movie.en",
        // while ".srt" and "movie" stay unchanged.
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex > 0) {
            name = filename.substring(0,dotIndex);
        }
        return name;
    }

    private void removeImages(LocalItem localItem) {

        BaseItemDto itemDto = localItem.getItem();
        String serverId = localItem.ServerId;

        // Without an item or id no image names can be formed, so no image is deleted.
        if (itemDto == null || itemDto.getId() == null) {
            return;
        }

        if (itemDto.getHasPrimaryImage()) {
            deleteImage(serverId, itemDto.getId(), ImageType.Primary);
        }

        if (itemDto.getHasLogo()) {
            deleteImage(serverId, itemDto.getId(), ImageType.Logo);
        }

        if (itemDto.getHasArtImage()) {
            deleteImage(serverId, itemDto.getId(), ImageType.Art);
        }

        if (itemDto.getHasBanner()) {
            deleteImage(serverId, itemDto.getId(), ImageType.Banner);
        }

        if (itemDto.getHasThumb()) {
            deleteImage(serverId, itemDto.getId(), ImageType.Thumb);
        }
    }

    public ArrayList<String> getDirectoryPath(BaseItemDto item){

        ArrayList<String> parts = new ArrayList<>();

        // getType must be non-null here; a missing media type is treated as empty so the
        // comparisons below simply fail.
        String type = item.getType().toLowerCase();
        String mediaType = item.getMediaType() == null ? "" : item.getMediaType().toLowerCase();

        // Branches are tried in order, so TV types win first and a trailer goes to Trailers even
        // when its media type is video; a type matching none gets no top folder.
        if (type.equalsIgnoreCase("episode")
                || type.equalsIgnoreCase("series")
                || type.equalsIgnoreCase("season")) {

            parts.add("TV");
        }
        else if (type.equalsIgnoreCase("trailer")){

            parts.add("Trailers");
        }
        else if (mediaType.equalsIgnoreCase("video")) {

            parts.add("Videos");
        }
        else if (type.equalsIgnoreCase("audio")
                || type.equalsIgnoreCase("musicalbum")
                || type.equalsIgnoreCase("musicartist")) {

            parts.add("Music");
        }
        else if (type.equalsIgnoreCase("photo")
                || type.equalsIgnoreCase("photoalbum")) {

            parts.add("Photos");
        }
        else if (type.equalsIgnoreCase("game")
                || type.equalsIgnoreCase("gamesystem")) {

            parts.add("Games");
        }
        else if (type.equalsIgnoreCase("book")
                || mediaType.equalsIgnoreCase("book")) {

            parts.add("Books");
        }

        // Add sub-folders

        String albumArtist = item.getAlbumArtist();
        // Sub-folders are appended in a fixed order: album artist, series, season, album, game
        // system.
        if (albumArtist != null) {
            parts.add(albumArtist);
        }

        String seriesName = item.getSeriesName();
        if (seriesName != null) {
            parts.add(seriesName);
        }

        String seasonName = item.getSeasonName();
        if (seasonName != null) {
            parts.add(seasonName);
        }

        if (item.getAlbum() != null) {
            parts.add(item.getAlbum());
        }

        if (item.getGameSystem() != null) {
            parts.add(item.getGameSystem());
        }

        // && binds tighter than ||, so the name is added for a non-episode video, any game, or any
        // folder item; e.g. a movie with media type video gives Videos/<name>, while an episode of
        // series Show, season Season 1 gives TV/Show/Season 1.
        if (mediaType.equalsIgnoreCase("video") && !type.equalsIgnoreCase("episode")
                || type.equalsIgnoreCase("game")
                || item.getIsFolderItem()) {

            parts.add(item.getName());
        }

        ArrayList<String> valid = new ArrayList<>();

        for (String part : parts){
            // Every part is cleaned by getValidFileName so names with characters not allowed in
            // file names can still serve as folders.
            valid.add(fileRepository.getValidFileName(part));
        }

        return valid;
    }

    public AndroidFileRepository getFileRepository() {
        return fileRepository;
    }

    public ArrayList<String> getImagePath(String serverId, String itemId, String imageType, int imageIndex) {

        ArrayList<String> parts = new ArrayList<>();

        parts.add("images");
        // E.g. item abc, type Primary, index 0 gives the parts images and abc_Primary_0.
        parts.add(itemId + "_" + imageType + "_" + imageIndex);

        return parts;
    }

    public String getLocalFileName(BaseItemDto item, String fileName) {

        // A null fileName falls back to the item's name before cleaning.
        String filename = fileName == null ? item.getName() : fileName;

        return fileRepository.getValidFileName(filename);
    }

    public String getLocalMetadataPath(String serverId, String itemId, String imageType, int imageIndex) {

        // The parts are joined with ## into one string, e.g. images##abc_Primary_0, before the
        // repository resolves it to a full path.
        String join = TextUtils.join("##",
                getImagePath(serverId, itemId, imageType, imageIndex));

        return fileRepository.getFullPath(join, true, true, false);
    }

    public String getSubtitleSaveFilePath(LocalItem item, String remoteFilename, String language, boolean isForced, String subtitleType) {

        // Builds name.language.foreign.type: remote Movie.srt, language ENG, forced, type SRT
        // gives Movie.eng.foreign.srt. subtitleType must not be null.
        String filename = getNameWithoutExtension(remoteFilename);
        filename = fileRepository.getValidFileName(filename);

        if (language != null) {
            filename += "." + language.toLowerCase();
        }

        if (isForced) {
            filename += ".foreign";
        }

        filename += "." + subtitleType.toLowerCase();

        String directoryPath;

        // From Android 11 (API 30) the folder is rebuilt from item metadata via getDirectoryPath;
        // on older versions the subtitle goes beside the media file, so LocalPath must be set
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            ArrayList<String> pathParts = getDirectoryPath(item.getItem());
            directoryPath = fileRepository.getFullPath(pathParts.toArray(new String[0]), false, true, false);
        }
        else {
            directoryPath = fileRepository.getParentPath(item.LocalPath);
        }

        return fileRepository.combinePath(directoryPath, filename);
    }

    public void removeLocalFiles(LocalItem item) {

        if (item.LocalPath != null) {
            // After the media file, its empty parent folders and then its media store entry are
            // cleared, all keyed by the same path.
            fileRepository.deleteFile(item.LocalPath);
            fileRepository.deleteEmptyParentFolders(item.LocalPath);
            fileRepository.removeMediaStoreInsert(context, item.LocalPath);
        }

        if (item.getItem() != null) {
            // Every media stream with a path has that file deleted too; null lists at any level
            // are skipped.
            if (item.getItem().getMediaSources() != null) {
                for (MediaSourceInfo mediaSource : item.getItem().getMediaSources()) {

                    if (mediaSource.getMediaStreams() != null) {
                        for (MediaStream stream : mediaSource.getMediaStreams()) {

                            if (stream.getPath() != null) {
                                fileRepository.deleteFile(stream.getPath());
                            }
                        }
                    }
                }
            }
        }

        // Images are removed last and only when the item's DTO and id are present.
        removeImages(item);
    }
}
