/*
 * Wraps the Room data access objects for locally synced library items and queued offline actions
 * behind one facade, keyed mostly by server id and item id. Most methods forward straight to a
 * DAO. The larger logic builds a filtered, sorted and optionally paged SQL query from an Options
 * object, and first rewrites those options when the search parent is an album, series or season.
 * Lookups by a list of ids are re-sorted into the caller's order, and inserts and updates call
 * saveLibraryItem on each item before writing it.
 */
package com.mb.android.sync.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import androidx.sqlite.db.SimpleSQLiteQuery;

import com.google.common.util.concurrent.ListenableFuture;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.data.SyncJobStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidLocalDatabase {

    private final OfflineActionDao offlineActionRepo;
    private final LocalItemDao localItemRepo;

    protected final ILogger logger;

    /**
     * Both DAOs come from the same process-wide AppDatabase instance, so every facade built here
     * works against one database.
     */
    public AndroidLocalDatabase(Context context, ILogger logger) {
        this.logger = logger;
        this.localItemRepo = AppDatabase.getInstance(context).localItemDao();
        this.offlineActionRepo = AppDatabase.getInstance(context).offlineActionDao();
    }

    public void deleteLocalItem(LocalItem localItem) {
        localItemRepo.delete(localItem);
    }

    public void deleteLocalItem(String serverId, String itemId) {
        localItemRepo.delete(serverId, itemId);
    }

    public List<LocalItem> deleteLocalItemsAndContainers(String serverId, List<LocalItem> localItems) {
        return localItemRepo.deleteItemsAndContainers(serverId, localItems);
    }

    public void deleteOfflineActions(List<OfflineAction> actions) {
        offlineActionRepo.delete(actions);
    }

    public List<LocalItem> getAllLocalItems(String serverId) {
        return localItemRepo.getAllLibraryItems(serverId);
    }

    public List<OfflineAction> getAllOfflineActions(String serverId) {
        return offlineActionRepo.getAllByServerId(serverId);
    }

    public List<String> getChildItemIds(String serverId, String itemId) {
        return localItemRepo.getChildItemIdsRecursive(serverId, itemId);
    }

    public List<LocalItem> getItemsBySyncStatus(String serverId, int[] statuses) {
        return localItemRepo.getItemsByStatuses(serverId, statuses);
    }

    public long getLibraryItemId(String serverId, String itemId) {
        return localItemRepo.getLibraryItemId(serverId, itemId);
    }

    public List<String> getLibraryItemTypes(String serverId) {
        return localItemRepo.getLibraryItemTypes(serverId);
    }

    public LocalItem getLocalItem(long id) {
        return localItemRepo.getLibraryItem(id);
    }

    public LocalItem getLocalItem(String serverId, String itemId) {
        // Only the Completed and None status values are handed to the DAO, so the lookup is scoped
        // to those two states; getLocalItemAsync passes the same pair.
        int[] localItemSyncStatuses = new int[] {
                SyncJobStatus.Completed.getValue(),
                SyncJobStatus.None.getValue()
        };

        return localItemRepo.getLibraryItem(serverId, itemId, localItemSyncStatuses);
    }

    public ListenableFuture<LocalItem> getLocalItemAsync(String serverId, String itemId) {
        int[] localItemSyncStatuses = new int[] {
                SyncJobStatus.Completed.getValue(),
                SyncJobStatus.None.getValue()
        };

        return localItemRepo.getLibraryItemAsync(serverId, itemId, localItemSyncStatuses);
    }

    public boolean getLocalItemExists(long id) {
        return localItemRepo.getLibraryItemExists(id);
    }

    public List<LocalItem.ItemIdPathPair> getLocalItemIdAndPaths(String serverId, String[] itemIds) {
        // Results are returned in the order of the requested ids
        Map<String, Integer> sortValues = new HashMap<>();
        // Maps each requested id to its position; a repeated id keeps its last position, e.g.
        // ["b","a","b"] gives b=2 and a=1.
        for (int i = 0; i < itemIds.length; i += 1) {
            sortValues.put(itemIds[i], i);
        }

        List<LocalItem.ItemIdPathPair> pairs = localItemRepo.getLibraryItemIdAndPath(serverId, itemIds);
        // Orders the rows by requested position, e.g. requesting ["b","a"] turns DAO rows a,b into
        // b,a.
        Collections.sort(pairs, (a, b) -> sortValues.get(a.ItemId).compareTo(sortValues.get(b.ItemId)));
        return pairs;
    }

    public LocalItem getLocalItemWithLocalPath(String path) {
        return localItemRepo.getLibraryItemWithLocalPath(path);
    }

    public List<LocalItem> getLocalItemsByIds(String serverId, String[] itemIds) {
        // Results are returned in the order of the requested ids
        Map<String, Integer> sortValues = new HashMap<>();
        for (int i = 0; i < itemIds.length; i += 1) {
            sortValues.put(itemIds[i], i);
        }

        List<LocalItem> items = localItemRepo.getLibraryItems(serverId, itemIds);
        // Same reordering as getLocalItemIdAndPaths, applied to full items.
        Collections.sort(items, (a, b) -> sortValues.get(a.ItemId).compareTo(sortValues.get(b.ItemId)));
        return items;
    }

    /**
     * Builds one parameterised SELECT whose "?" marks and args list must stay in step: each clause
     * appends its placeholders and values in the same order, so a clause can only be moved
     * together with its args. The Options object is mutated along the way, so the caller sees the
     * rewritten fields afterwards.
     */
    public GetLibraryItemsResponse getLocalItemsByQuery(String serverId, Options options) {
        StringBuilder queryBuilder = new StringBuilder("SELECT * FROM local_item WHERE ServerId = ?");
        List<Object> args = new ArrayList<>();
        args.add(serverId);

        // Only rows in the Completed, CompletedWithError or None states are eligible.
        queryBuilder.append(" AND Status in (?,?,?)");
        args.add(SyncJobStatus.Completed.getValue());
        args.add(SyncJobStatus.CompletedWithError.getValue());
        args.add(SyncJobStatus.None.getValue());

        if (options.SearchParentId != null) {
            String parentItemType = localItemRepo.getLibraryItemType(serverId, options.SearchParentId);

            // Music folder logic
            if ("MusicAlbum".equalsIgnoreCase(parentItemType)) {
                // An album parent becomes a recursive, Audio-only query filtered by AlbumId.
                options.Recursive = true;
                if (options.IncludeItemTypes == null) {
                    options.IncludeItemTypes = new ArrayList<>();
                }
                options.IncludeItemTypes.add("Audio");

                // Clearing SearchParentId skips the ParentId or descendant clause further down; if
                // the album id was already listed, SearchParentId is kept and that clause still
                // applies.
                if (!options.AlbumIds.contains(options.SearchParentId)) {
                    options.AlbumIds.add(options.SearchParentId);
                    options.SearchParentId = null;
                }

                if (options.SortBy == null) {
                    options.SortBy = "ParentIndexNumber,IndexNumber,SortName";
                }
            }

            // TV Show folder logic
            else if ("Series".equalsIgnoreCase(parentItemType)) {
                // A series parent turns into a SeriesId filter; the default sort is
                // ParentIndexNumber then IndexNumber when recursive, otherwise IndexNumber alone.
                options.SeriesId = options.SearchParentId;
                options.SearchParentId = null;
                if (options.SortBy == null) {
                    options.SortBy = options.Recursive ? "ParentIndexNumber,IndexNumber" : "IndexNumber";
                }
            }

            else if ("Season".equalsIgnoreCase(parentItemType)) {
                // A season parent turns into a SeasonId filter, again clearing SearchParentId so
                // no parent clause is added.
                options.SeasonId = options.SearchParentId;
                options.SearchParentId = null;
                if (options.SortBy == null) {
                    options.SortBy = "ParentIndexNumber,IndexNumber,SortName";
                }
            }
        }
        // Each non-empty list adds an IN clause with one placeholder per element, e.g. types
        // ["Audio","Video"] append " AND Type in (?,?)" and two args; null or empty lists add
        // nothing.
        if (options.IncludeItemTypes != null && !options.IncludeItemTypes.isEmpty()) {
            queryBuilder.append(" AND Type in (?");
            args.add(options.IncludeItemTypes.get(0));
            for (int i = 1; i < options.IncludeItemTypes.size(); i += 1) {
                queryBuilder.append(",?");
                args.add(options.IncludeItemTypes.get(i));
            }
            queryBuilder.append(")");
        }

        if (options.MediaTypes != null && !options.MediaTypes.isEmpty()) {
            queryBuilder.append(" AND MediaType in (?");
            args.add(options.MediaTypes.get(0));
            for (int i = 1; i < options.MediaTypes.size(); i += 1) {
                queryBuilder.append(",?");
                args.add(options.MediaTypes.get(i));
            }
            queryBuilder.append(")");
        }

        if (options.AlbumIds != null && !options.AlbumIds.isEmpty()) {
            queryBuilder.append(" AND AlbumId in (?");
            args.add(options.AlbumIds.get(0));
            for (int i = 1; i < options.AlbumIds.size(); i += 1) {
                queryBuilder.append(",?");
                args.add(options.AlbumIds.get(i));
            }
            queryBuilder.append(")");
        }

        if (options.SeriesId != null) {
            queryBuilder.append(" AND SeriesId = ?");
            args.add(options.SeriesId);
        }

        if (options.SeasonId != null) {
            queryBuilder.append(" AND SeasonId = ?");
            args.add(options.SeasonId);
        }

        // IsNotFolder takes precedence when both folder filters are present.
        if (options.Filters.contains("IsNotFolder")) {
            queryBuilder.append(" AND IsFolder = 0");
        } else if (options.Filters.contains("IsFolder")) {
            queryBuilder.append(" AND IsFolder = 1");
        }

        // Reached only when no parent-type rewrite above cleared SearchParentId.
        if (options.SearchParentId != null) {
            if (options.Recursive) {
                // When the parent has no descendants, the condition is false, so nothing is found.
                List<String> childItemIds = localItemRepo.getChildItemIdsRecursive(serverId, options.SearchParentId);
                if (!childItemIds.isEmpty()) {
                    queryBuilder.append(" AND ItemId in (?");
                    args.add(childItemIds.get(0));
                    for (int i = 1; i < childItemIds.size(); i += 1) {
                        queryBuilder.append(",?");
                        args.add(childItemIds.get(i));
                    }
                    queryBuilder.append(")");
                } else {
                    queryBuilder.append(" AND 0");
                }
            }
            else {
                // A non-recursive search matches direct children only, through ParentId.
                queryBuilder.append(" AND ParentId = ?");
                args.add(options.SearchParentId);
            }
        }

        String sortBy = options.SortBy;

        // Random replaces any other ordering; nulling sortBy stops a second ORDER BY from being
        // appended.
        if ("Random".equalsIgnoreCase(sortBy)) {
            queryBuilder.append(" ORDER BY random() ");
            sortBy = null;
        }

        if (sortBy != null) {
            // Sort tokens pair with SortOrder tokens by position, and a missing order token means
            // ascending, e.g. SortBy "ParentIndexNumber,IndexNumber,SortName" with SortOrder
            // "Descending" yields ORDER BY ParentIndexNumber DESC, IndexNumber ASC, SortName ASC.
            String[] sortTokens = sortBy.split(",");
            String[] sortOrderTokens = (options.SortOrder == null ? "" : options.SortOrder).split(",");
            int validTokens = 0;
            for (int i = 0; i < sortTokens.length; i += 1) {
                String sortName = sortTokens[i];
                String sortOrder = options.getSortAscending(i < sortOrderTokens.length ? sortOrderTokens[i] : null) ? "ASC" : "DESC";

                String orderColumn = null;
                if ("isFolder".equalsIgnoreCase(sortName)) {
                    orderColumn = "IsFolder";
                } else if ("dateCreated".equalsIgnoreCase(sortName)) {
                    orderColumn = "DateCreated";
                } else if ("sortName".equalsIgnoreCase(sortName)) {
                    orderColumn = "SortName";
                } else if ("indexNumber".equalsIgnoreCase(sortName)) {
                    orderColumn = "IndexNumber";
                } else if ("parentIndexNumber".equalsIgnoreCase(sortName)) {
                    orderColumn = "ParentIndexNumber";
                }

                // Unrecognised tokens are dropped; validTokens decides whether the first known
                // column opens ORDER BY or a later one is joined with a comma.
                if (orderColumn != null) {
                    if (validTokens == 0) {
                        queryBuilder.append(" ORDER BY ").append(orderColumn).append(" ").append(sortOrder);
                    } else {
                        queryBuilder.append(", ").append(orderColumn).append(" ").append(sortOrder);
                    }
                    validTokens += 1;
                }
            }
        }

        int totalRecordCount = 50;
        if (options.EnableTotalRecordCount) {
            // The count query is built before LIMIT and OFFSET are appended, so args holds exactly
            // its placeholders and the count spans every matching row rather than one page.
            SimpleSQLiteQuery recordCountQuery = new SimpleSQLiteQuery(queryBuilder.toString().replace("SELECT *", "SELECT " +
                    "count(*)"));
            // ORDER BY is cut off since it carries no placeholders and does not change a count.
            int substringEnd = recordCountQuery.getSql().indexOf("ORDER BY");
            String trimmedQuery = (substringEnd >= 0
                    ? recordCountQuery.getSql().substring(0, substringEnd)
                    : recordCountQuery.getSql()) + ";";
            totalRecordCount = localItemRepo.getItemCountForQuery(new SimpleSQLiteQuery(trimmedQuery, args.toArray()));
        }

        // StartIndex only takes effect together with Limit.
        if (options.Limit != null) {
            queryBuilder.append(" LIMIT ? OFFSET ?");
            args.add(options.Limit);
            args.add(options.StartIndex);
        }

        queryBuilder.append(";");

        List<LocalItem> items = localItemRepo.getItemsByQuery(new SimpleSQLiteQuery(queryBuilder.toString(), args.toArray()));
        // Without a separate count, the total is the size of the returned page.
        if (!options.EnableTotalRecordCount) {
            totalRecordCount = items.size();
        }
        return new GetLibraryItemsResponse(items, totalRecordCount);
    }

    public List<LocalItem> getLocalItemsByType(String serverId, String[] itemTypes) {
        return localItemRepo.getLibraryItemsByType(serverId, itemTypes);
    }

    public String getLocalPathForLibraryItem(String serverId, String itemId) {
        return localItemRepo.getLocalPathForLibraryItem(serverId, itemId);
    }

    public SyncJobStatus getSyncStatusForLibraryItem(String serverId, String itemId) {
        return localItemRepo.getSyncStatusForLibraryItem(serverId, itemId);
    }

    /**
     * saveLibraryItem runs before the DAO write, so whatever it sets on the item is in the stored
     * row; an SQLiteException from the insert reaches the caller.
     */
    public long insertLocalItem(LocalItem itemToInsert) throws SQLiteException {
        itemToInsert.saveLibraryItem();
        return localItemRepo.insert(itemToInsert);
    }

    /**
     * Every item is prepared first, then all are inserted in one DAO call.
     */
    public List<Long> insertLocalItems(LocalItem... items) throws SQLiteException {
        for (LocalItem item : items) {
            item.saveLibraryItem();
        }
        return localItemRepo.insert(items);
    }

    public void insertOfflineAction(OfflineAction action) {
        offlineActionRepo.insert(action);
    }

    public void updateLocalItem(LocalItem localItem) {
        // Prepared the same way as on insert, so updated rows stay consistent with inserted ones.
        localItem.saveLibraryItem();
        localItemRepo.update(localItem);
    }

    public void updateSyncStatusForItem(LocalItem item, SyncJobStatus statusValue) {
        // Only the item's Id identifies the row to change.
        localItemRepo.updateSyncStatusForItem(item.Id, statusValue);
    }

    /**
     * Pairs a page of items with a total that is the full match count when EnableTotalRecordCount
     * was set, otherwise the page size.
     */
    public static class GetLibraryItemsResponse {
        public GetLibraryItemsResponse(List<LocalItem> items, int totalRecordCount) {
            Items = items;
            TotalRecordCount = totalRecordCount;
        }

        private final List<LocalItem> Items;
        private final int TotalRecordCount;
    }

    /**
     * Caller-filled query options; getLocalItemsByQuery reads them and may rewrite SearchParentId,
     * Recursive, IncludeItemTypes, AlbumIds, SeriesId, SeasonId and SortBy. SortBy is
     * comma-separated and SortOrder holds matching per-token orders.
     */
    public static class Options {
        public List<String> Filters;
        public List<String> MediaTypes;
        public List<String> AlbumIds;
        public String SortBy;
        public String SortOrder;
        public String LocalSortBy;
        public List<String> IncludeItemTypes;
        public String SearchParentId;
        public boolean Recursive;
        public String SeriesId;
        public String SeasonId;
        public Integer Limit;
        public boolean EnableTotalRecordCount;
        public int StartIndex;

        /**
         * Any value but "descending", in any letter case, including null or empty, means
         * ascending.
         */
        public boolean getSortAscending(String sortOrder) {
            return !"descending".equalsIgnoreCase(sortOrder);
        }
    }
}
