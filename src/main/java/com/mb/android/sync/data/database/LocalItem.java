/*
 * Room entity for a local_item row: a synced item with its server and item ids, local path, sync
 * status, and the full item stored as JSON in the Item column. Type, ParentId and the columns
 * after it copy fields of that item so queries can filter and sort on them. Each such getter fills
 * its column lazily from the deserialized item when it is null, and each setter writes the column
 * and, only if the item is already deserialized, the item too.
 */
package com.mb.android.sync.data.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.data.SyncJobStatus;

import java.util.Date;

@Entity(tableName = "local_item", indices = {
        @Index(value = {"ServerId", "ItemId"}, unique = true),
        @Index({"ServerId", "Type"}),
        @Index({"ServerId", "ParentId"})
})
public class LocalItem {
    // Transient, so Gson skips it, and it does not appear among the local_item columns that the
    // schema validation expects.
    private transient IJsonSerializer jsonSerializer = new GsonJsonSerializer();
    // With autoGenerate, an Id of 0 on insert lets SQLite assign the key.
    @PrimaryKey(autoGenerate = true)
    public long Id;
    public String ServerId;
    public String ItemId;
    public Integer SyncJobItemId;
    public String LocalPath;
    public SyncJobStatus Status;
    public Integer SyncGuid;
    // Holds the JSON for the Item column; only this string is persisted, while the Item object
    // below is ignored by Room.
    @ColumnInfo(name = "Item")
    String ItemJson;
    @Ignore
    private BaseItemDto Item;
    private String Type;
    private String ParentId;
    private String AlbumId;
    private String SeasonId;
    private String SeriesId;
    private String MediaType;
    private String SortName;
    private Boolean IsFolder;
    private Date DateCreated;
    private Integer IndexNumber;
    private Integer ParentIndexNumber;

    // Deserializes ItemJson once and caches the result, so a later change to ItemJson made
    // directly is not seen by this getter.
    public BaseItemDto getItem() {
        if(Item == null)
            Item = jsonSerializer.DeserializeFromString(ItemJson, BaseItemDto.class);

        return Item;
    }

    // Setters change the cached Item but not ItemJson, so the stored JSON reflects those changes
    // only after this copies the item back.
    void saveLibraryItem(){
        if(Item != null)
            ItemJson = jsonSerializer.SerializeToString(Item);
    }

    // Unlike the column setters, this serializes right away, so ItemJson always matches the item
    // just set.
    public void setItem(final BaseItemDto item) {
        this.Item = item;
        ItemJson = jsonSerializer.SerializeToString(Item);
    }

    // A null column is filled from the item, which deserializes the JSON if needed; if the item's
    // value is also null, the lookup repeats on every call.
    public String getAlbumId() {
        if(AlbumId == null)
            AlbumId = getItem().getAlbumId();
        return AlbumId;
    }

    // When the item has not been deserialized yet, only the column changes, and a later getItem
    // still returns the old value from the JSON.
    public void setAlbumId(String albumId) {
        AlbumId = albumId;

        if(Item != null) Item.setAlbumId(albumId);
    }

    public String getSeasonId() {
        if(SeasonId == null)
            SeasonId = getItem().getSeasonId();
        return SeasonId;
    }

    public void setSeasonId(String seasonId) {
        SeasonId = seasonId;

        if(Item != null) Item.setSeasonId(seasonId);
    }

    public String getSeriesId() {
        if(SeriesId == null)
            SeriesId = getItem().getSeriesId();
        return SeriesId;
    }

    public void setSeriesId(String seriesId) {
        SeriesId = seriesId;

        if(Item != null) Item.setSeriesId(seriesId);
    }

    public String getMediaType() {
        if(MediaType == null)
            MediaType = getItem().getMediaType();
        return MediaType;
    }

    public void setMediaType(String mediaType) {
        MediaType = mediaType;

        if(Item != null) Item.setMediaType(mediaType);
    }

    public String getSortName() {
        if(SortName == null)
            SortName = getItem().getSortName();
        return SortName;
    }

    public void setSortName(String sortName) {
        SortName = sortName;

        if(Item != null) Item.setSortName(sortName);
    }

    public Boolean getIsFolder() {
        if(IsFolder == null)
            IsFolder = getItem().getIsFolder();
        return IsFolder;
    }

    public void setIsFolder(Boolean isFolder) {
        IsFolder = isFolder;

        if(Item != null) Item.setIsFolder(isFolder);
    }

    public Date getDateCreated() {
        if(DateCreated == null)
            DateCreated = getItem().getDateCreated();
        return DateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        DateCreated = dateCreated;

        if(Item != null) Item.setDateCreated(dateCreated);
    }

    public Integer getIndexNumber() {
        if(IndexNumber == null)
            IndexNumber = getItem().getIndexNumber();
        return IndexNumber;
    }

    public void setIndexNumber(Integer indexNumber) {
        IndexNumber = indexNumber;

        if(Item != null) Item.setIndexNumber(indexNumber);
    }

    public Integer getParentIndexNumber() {
        if(ParentIndexNumber == null)
            ParentIndexNumber = getItem().getParentIndexNumber();
        return ParentIndexNumber;
    }

    public void setParentIndexNumber(Integer parentIndexNumber) {
        ParentIndexNumber = parentIndexNumber;

        if(Item != null) Item.setParentIndexNumber(parentIndexNumber);
    }

    public String getParentId() {
        if(ParentId == null)
            ParentId = getItem().getParentId();
        return ParentId;
    }

    public void setParentId(String parentId) {
        ParentId = parentId;

        if(Item != null) Item.setParentId(parentId);
    }

    // Type is one of the indexed columns, so a row whose Type was never filled is missed by
    // queries on (ServerId, Type).
    public String getType() {
        if(Type == null)
            Type = getItem().getType();
        return Type;
    }

    public void setType(final String type) {
        Type = type;

        if(Item != null) Item.setType(type);
    }

    // Holds only an item id and its local path, with field names matching the ItemId and LocalPath
    // columns.
    public static class ItemIdPathPair {
        public String ItemId;
        public String LocalPath;
    }
}
