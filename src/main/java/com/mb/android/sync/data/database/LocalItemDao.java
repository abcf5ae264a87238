/*
 * Room data-access object for the local_item table, where almost every lookup is scoped to one
 * server through ServerId. It finds rows by row id, local path, item ids, status or type, runs
 * caller-built raw queries, and performs inserts, updates and deletes. Two queries walk the parent
 * links: one collects every descendant ItemId under a parent, and one finds folders no other row
 * points to. deleteItemsAndContainers chains the delete and that cleanup inside a single
 * transaction.
 */
package com.mb.android.sync.data.database;

import android.database.sqlite.SQLiteException;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Transaction;
import androidx.room.Update;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.google.common.util.concurrent.ListenableFuture;
import com.mb.android.sync.data.SyncJobStatus;

import java.util.List;

@Dao
public abstract class LocalItemDao {

    @Query("SELECT * FROM local_item")
    public abstract List<LocalItem> getAllLibraryItems();

    @Query("SELECT * FROM local_item WHERE ServerId = :serverId")
    public abstract List<LocalItem> getAllLibraryItems(String serverId);

    @Query("SELECT * FROM local_item WHERE Id = :id")
    public abstract LocalItem getLibraryItem(long id);

    /**
     * Yields true when a row with this Id exists; LIMIT 1 lets the inner scan stop at the first
     * match.
     */
    @Query("SELECT EXISTS(SELECT 1 from local_item WHERE Id = :id LIMIT 1)")
    public abstract boolean getLibraryItemExists(long id);

    @Query("SELECT * FROM local_item WHERE LocalPath = :localPath")
    public abstract LocalItem getLibraryItemWithLocalPath(String localPath);

    @Query("SELECT * FROM local_item WHERE ServerId = :serverId AND ItemId in (:itemIds)")
    public abstract List<LocalItem> getLibraryItems(String serverId, String[] itemIds);

    /**
     * The caller supplies the whole SQL, and Room maps the selected columns onto LocalItem, so the
     * query must return local_item columns.
     */
    @RawQuery
    public abstract List<LocalItem> getItemsByQuery(SupportSQLiteQuery query);

    /**
     * The raw query must yield a single integer column, such as a SELECT COUNT(*) built by the
     * caller.
     */
    @RawQuery()
    public abstract int getItemCountForQuery(SupportSQLiteQuery query);

    /**
     * Rows whose LocalPath is NULL are left out, even when their Status is listed.
     */
    @Query("SELECT * FROM local_item WHERE ServerId = :serverId AND Status in (:statuses) AND LocalPath is NOT NULL")
    public abstract List<LocalItem> getItemsByStatuses(String serverId, int[] statuses);

    @Query("SELECT * FROM local_item WHERE ServerId = :serverId AND Type in (:types)")
    public abstract List<LocalItem> getLibraryItemsByType(String serverId, String[] types);

    /**
     * Returns the new row id; with no conflict strategy given, Room aborts the insert on a
     * constraint clash, and the error surfaces as an SQLiteException.
     */
    @Insert
    public abstract long insert(LocalItem libraryItem) throws SQLiteException;

    @Insert
    public abstract List<Long> insert(LocalItem... libraryItems) throws SQLiteException;

    @Update
    public abstract void update(LocalItem libraryItem);

    @Update
    public abstract void update(List<LocalItem> libraryItems);

    @Delete
    public abstract void delete(LocalItem libraryItem);

    @Delete
    public abstract void delete(List<LocalItem> libraryItems);

    @Query("SELECT * FROM local_item WHERE ServerId = :serverId AND ItemId = :itemId AND Status in (:statuses)")
    public abstract LocalItem getLibraryItem(String serverId, String itemId, int[] statuses);

    @Query("SELECT * FROM local_item WHERE ServerId = :serverId AND ItemId = :itemId AND Status in (:statuses)")
    public abstract ListenableFuture<LocalItem> getLibraryItemAsync(String serverId, String itemId, int[] statuses);

    @Query("SELECT LocalPath FROM local_item WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract String getLocalPathForLibraryItem(String serverId, String itemId);

    @Query("SELECT Type FROM local_item WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract String getLibraryItemType(String serverId, String itemId);

    @Query("SELECT DISTINCT Type FROM local_item WHERE ServerId = :serverId")
    public abstract List<String> getLibraryItemTypes(String serverId);

    @Query("SELECT ItemId, LocalPath FROM local_item WHERE ServerId = :serverId AND ItemId in (:itemIds)")
    public abstract List<LocalItem.ItemIdPathPair> getLibraryItemIdAndPath(String serverId, String[] itemIds);

    @Query("DELETE FROM local_item WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract void delete(String serverId, String itemId);

    @Query("UPDATE local_item SET Status = :status WHERE Id = :id")
    public abstract void updateSyncStatusForItem(long id, SyncJobStatus status);

    @Query("SELECT Id FROM local_item WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract long getLibraryItemId(String serverId, String itemId);

    @Query("SELECT Status FROM local_item WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract SyncJobStatus getSyncStatusForLibraryItem(String serverId, String itemId);

    /**
     * The recursive query seeds with the direct children of parentId, then adds the children of
     * every ItemId already found; for A→B→C, asking with A yields B then C, never A itself. The
     * LIMIT caps output at the table's row count, so a cycle in ParentId links cannot make the
     * recursion run forever.
     */
    @Query("WITH RECURSIVE get_children(parent) AS (" +
            " SELECT ItemId FROM local_item WHERE ServerId = :serverId AND ParentId = :parentId" +
            " UNION ALL" +
            " SELECT ItemId FROM local_item, get_children WHERE ServerId = :serverId AND ParentId = get_children.parent" +
            " LIMIT (SELECT Count(*) FROM local_item)" +
            " ) SELECT parent FROM get_children;")
    public abstract List<String> getChildItemIdsRecursive(String serverId, String parentId);

    /**
     * A container is an IsFolder = 1 row whose ItemId no row uses as ParentId, SeasonId, SeriesId
     * or AlbumId.
     */
    @Query("SELECT * FROM local_item WHERE ServerId = :serverId AND Id in (" +
            " WITH items AS (SELECT * FROM local_item WHERE ServerId = :serverId AND IsFolder = 1)" +
            " SELECT Id FROM items" +
            " WHERE NOT EXISTS(SELECT 1 FROM local_item WHERE ParentId = items.ItemId OR SeasonId = items.ItemId OR SeriesId = items.ItemId OR AlbumId = items.ItemId LIMIT 1)" +
            " )")
    public abstract List<LocalItem> getEmptyContainerItems(String serverId);

    /**
     * Runs as one transaction, so the item delete and the container cleanup commit or roll back
     * together, and the removed containers are returned. Only one cleanup pass runs: a folder that
     * becomes empty only once its own empty subfolders are removed stays until a later call.
     */
    @Transaction
    public List<LocalItem> deleteItemsAndContainers(String serverId, List<LocalItem> localItemsToDelete) {
        delete(localItemsToDelete);
        // Must come after the delete, or the items just removed would still count as children and
        // keep their folders.
        List<LocalItem> emptyFolders = getEmptyContainerItems(serverId);
        delete(emptyFolders);
        return emptyFolders;
    }
}
