/*
 * Holds one library item as the server's JSON names it: its id, ids that link it to a parent,
 * series, season and album, display names, image tags, user data and media sources. Most members
 * are plain getters and setters over boxed fields, so an absent JSON value stays null instead of
 * taking a default. A few derived getters sit on top. The image checks look up keys in ImageTags,
 * getIsFolderItem and getIsArtist turn a nullable or string field into a boolean, and getMediaId
 * joins the server id and the item id.
 */
package com.mb.android.model.dto;

import com.mb.android.model.entities.ImageType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An item of the server's library, as its JSON names it.
 */
public class BaseItemDto {

    /**
     * Joined with ServerId by getMediaId.
     */
    private String Id;
    private String Name;
    private String ServerId;
    /**
     * Compared case-insensitively with "MusicArtist" by getIsArtist.
     */
    private String Type;
    private String MediaType;
    private String CollectionType;
    private String SortName;
    private String ParentId;
    private String SeriesId;
    private String SeasonId;
    private String AlbumId;
    private String Album;
    private String AlbumArtist;
    private String SeriesName;
    private String SeasonName;
    private String GameSystem;
    private String Overview;
    private String SeriesPrimaryImageTag;
    private String AlbumPrimaryImageTag;
    private String ParentThumbItemId;
    private String ParentThumbImageTag;
    private String ParentLogoItemId;
    private String ParentLogoImageTag;
    private String ParentPrimaryImageItemId;
    private String ParentPrimaryImageTag;
    private String ParentArtImageTag;
    private String PlaylistItemId;
    /**
     * Boxed, so it may be null; getIsFolderItem reads null as false.
     */
    private Boolean IsFolder;
    private Date DateCreated;
    private Integer IndexNumber;
    private Integer ParentIndexNumber;
    /**
     * Null when absent, so callers must check it before unboxing.
     */
    private Long RunTimeTicks;
    private Boolean CanDelete;
    private Boolean CanDownload;
    private Boolean SupportsSync;
    private Integer SpecialFeatureCount;
    /**
     * Null when the JSON has no user data.
     */
    private UserItemDataDto UserData;
    /**
     * Has no initializer, so it is null when absent, unlike MediaSourceInfo's stream list, which
     * starts empty.
     */
    private List<MediaSourceInfo> MediaSources;
    /**
     * These lists also stay null when the JSON leaves them out.
     */
    private List<NameIdPair> ArtistItems;
    private List<String> Artists;
    private List<String> Genres;
    /**
     * Keyed by ImageType. The getHas methods look only at which keys are present and never read
     * the tag values.
     */
    private Map<ImageType, String> ImageTags;
    private List<String> BackdropImageTags;
    private List<String> ParentBackdropImageTags;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getServerId() {
        return ServerId;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getMediaType() {
        return MediaType;
    }

    public void setMediaType(String mediaType) {
        MediaType = mediaType;
    }

    public String getCollectionType() {
        return CollectionType;
    }

    public String getSortName() {
        return SortName;
    }

    public void setSortName(String sortName) {
        SortName = sortName;
    }

    public String getParentId() {
        return ParentId;
    }

    public void setParentId(String parentId) {
        ParentId = parentId;
    }

    public String getSeriesId() {
        return SeriesId;
    }

    public void setSeriesId(String seriesId) {
        SeriesId = seriesId;
    }

    public String getSeasonId() {
        return SeasonId;
    }

    public void setSeasonId(String seasonId) {
        SeasonId = seasonId;
    }

    public String getAlbumId() {
        return AlbumId;
    }

    public void setAlbumId(String albumId) {
        AlbumId = albumId;
    }

    public String getAlbum() {
        return Album;
    }

    public void setAlbum(String album) {
        Album = album;
    }

    public String getAlbumArtist() {
        return AlbumArtist;
    }

    public String getSeriesName() {
        return SeriesName;
    }

    public String getSeasonName() {
        return SeasonName;
    }

    public String getGameSystem() {
        return GameSystem;
    }

    public String getOverview() {
        return Overview;
    }

    public String getSeriesPrimaryImageTag() {
        return SeriesPrimaryImageTag;
    }

    public String getAlbumPrimaryImageTag() {
        return AlbumPrimaryImageTag;
    }

    public String getParentThumbItemId() {
        return ParentThumbItemId;
    }

    public String getParentThumbImageTag() {
        return ParentThumbImageTag;
    }

    public String getParentLogoItemId() {
        return ParentLogoItemId;
    }

    public String getParentLogoImageTag() {
        return ParentLogoImageTag;
    }

    public void setParentLogoImageTag(String parentLogoImageTag) {
        ParentLogoImageTag = parentLogoImageTag;
    }

    public String getParentPrimaryImageItemId() {
        return ParentPrimaryImageItemId;
    }

    public String getParentPrimaryImageTag() {
        return ParentPrimaryImageTag;
    }

    public void setParentArtImageTag(String parentArtImageTag) {
        ParentArtImageTag = parentArtImageTag;
    }

    public String getPlaylistItemId() {
        return PlaylistItemId;
    }

    public void setPlaylistItemId(String playlistItemId) {
        PlaylistItemId = playlistItemId;
    }

    /**
     * Returns the raw Boolean, which can be null; getIsFolderItem is the null-safe form.
     */
    public Boolean getIsFolder() {
        return IsFolder;
    }

    public void setIsFolder(Boolean isFolder) {
        IsFolder = isFolder;
    }

    public Date getDateCreated() {
        return DateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        DateCreated = dateCreated;
    }

    public Integer getIndexNumber() {
        return IndexNumber;
    }

    public void setIndexNumber(Integer indexNumber) {
        IndexNumber = indexNumber;
    }

    public Integer getParentIndexNumber() {
        return ParentIndexNumber;
    }

    public void setParentIndexNumber(Integer parentIndexNumber) {
        ParentIndexNumber = parentIndexNumber;
    }

    /**
     * Unboxing a null result throws NullPointerException.
     */
    public Long getRunTimeTicks() {
        return RunTimeTicks;
    }

    public void setRunTimeTicks(Long runTimeTicks) {
        RunTimeTicks = runTimeTicks;
    }

    public void setCanDelete(Boolean canDelete) {
        CanDelete = canDelete;
    }

    public void setCanDownload(Boolean canDownload) {
        CanDownload = canDownload;
    }

    public void setSupportsSync(Boolean supportsSync) {
        SupportsSync = supportsSync;
    }

    public void setSpecialFeatureCount(Integer specialFeatureCount) {
        SpecialFeatureCount = specialFeatureCount;
    }

    public UserItemDataDto getUserData() {
        return UserData;
    }

    public List<MediaSourceInfo> getMediaSources() {
        return MediaSources;
    }

    public void setMediaSources(List<MediaSourceInfo> mediaSources) {
        MediaSources = mediaSources;
    }

    public List<NameIdPair> getArtistItems() {
        return ArtistItems;
    }

    public void setArtistItems(ArrayList<NameIdPair> artistItems) {
        ArtistItems = artistItems;
    }

    public List<String> getArtists() {
        return Artists;
    }

    public List<String> getGenres() {
        return Genres;
    }

    public Map<ImageType, String> getImageTags() {
        return ImageTags;
    }

    public void setBackdropImageTags(List<String> backdropImageTags) {
        BackdropImageTags = backdropImageTags;
    }

    public void setParentBackdropImageTags(List<String> parentBackdropImageTags) {
        ParentBackdropImageTags = parentBackdropImageTags;
    }

    /**
     * False when ImageTags is null or lacks the key. A key whose tag is null still counts, so a
     * map of Primary to null makes getHasPrimaryImage true.
     */
    private boolean hasImage(ImageType type) {
        return ImageTags != null && ImageTags.containsKey(type);
    }

    /**
     * Each of these getters delegates to hasImage with one ImageType; there is none for Backdrop.
     */
    public boolean getHasPrimaryImage() {
        return hasImage(ImageType.Primary);
    }

    public boolean getHasLogo() {
        return hasImage(ImageType.Logo);
    }

    public boolean getHasArtImage() {
        return hasImage(ImageType.Art);
    }

    public boolean getHasBanner() {
        return hasImage(ImageType.Banner);
    }

    public boolean getHasThumb() {
        return hasImage(ImageType.Thumb);
    }

    public boolean getIsFolderItem() {
        // Guards the unboxing, so null gives false instead of throwing NullPointerException.
        return IsFolder != null && IsFolder;
    }

    public boolean getIsArtist() {
        // The literal comes first, so a null Type returns false; "musicartist" also matches.
        return "MusicArtist".equalsIgnoreCase(Type);
    }

    /**
     * "serverId/itemId", the media id the media session uses.
     */
    public String getMediaId() {
        // A null part is concatenated as the text "null"; for example, ServerId null and Id "abc"
        // give "null/abc".
        return ServerId + "/" + Id;
    }
}
