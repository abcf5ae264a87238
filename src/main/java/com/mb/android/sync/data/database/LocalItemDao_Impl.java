/*
 * Reads and writes rows of the local_item table for LocalItem objects through the RoomDatabase
 * held in __db. Every query follows one path: bind the arguments to a pooled statement, run it
 * through DBUtil.query, copy each row's columns by name into a new LocalItem (or a single value),
 * then close the cursor and release the statement in a finally block. Inserts, updates and deletes
 * use adapters and reusable statements built once in the constructor, and each runs in its own
 * transaction that commits only if no exception escapes. Status and DateCreated pass through
 * Converters on the way in and out, while IsFolder is stored as 1, 0 or NULL.
 */
package com.mb.android.sync.data.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.guava.GuavaRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.common.util.concurrent.ListenableFuture;
import com.mb.android.sync.data.SyncJobStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Extends LocalItemDao and backs each abstract query with SQL of its own; deleteItemsAndContainers
 * is the one override here that runs the parent's logic instead, wrapping it in a transaction. The
 * suppressed warnings cover raw and deprecated library calls used throughout the class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalItemDao_Impl extends LocalItemDao {
  // The single database every method uses for its transactions and cursors; the adapters and
  // shared statements below are bound to this same instance, so they always run against the same
  // connection pool as the queries.
  private final RoomDatabase __db;

  // Used by both insert overloads; it writes all nineteen columns and hands back the new row id,
  // so the single and varargs forms share exactly the same column order and binding rules.
  private final EntityInsertionAdapter<LocalItem> __insertionAdapterOfLocalItem;

  // Deletes by primary key only: whatever other fields a LocalItem carries, just its Id decides
  // which row goes, so an object with a stale Id removes the wrong row or none.
  private final EntityDeletionOrUpdateAdapter<LocalItem> __deletionAdapterOfLocalItem;

  // Rewrites every column of the row whose Id matches the object, so fields left null on the
  // object become NULL in the table rather than keeping their stored values.
  private final EntityDeletionOrUpdateAdapter<LocalItem> __updateAdapterOfLocalItem;

  // Reused statement for the single-column status update; acquire and release must be paired on
  // each call so the compiled statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSyncStatusForItem;

  // Reused statement that removes rows by server and item id together rather than by primary key,
  // so it can delete more than one row per call.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Creating the adapters and shared statements does no SQL work here; each compiles the text
  // returned by its createQuery the first time it is acquired, so a typo in that SQL only surfaces
  // on first use of the matching method.
  public LocalItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalItem = new EntityInsertionAdapter<LocalItem>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order must match the column list exactly, because bind fills positions 1
        // to 19 by index. nullif(?, 0) turns an Id of 0 into NULL, so a new LocalItem whose Id was
        // never set is written with NULL instead of 0. OR ABORT makes a constraint violation
        // throw, which leaves the surrounding transaction unmarked and rolls it back.
        return "INSERT OR ABORT INTO `local_item` (`Id`,`ServerId`,`ItemId`,`SyncJobItemId`,`LocalPath`,`Item`,`Status`,`SyncGuid`,`Type`,`ParentId`,`AlbumId`,`SeasonId`,`SeriesId`,`MediaType`,`SortName`,`IsFolder`,`DateCreated`,`IndexNumber`,`ParentIndexNumber`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalItem value) {
        // Bound unconditionally because Id is a primitive long; for a fresh object this is 0,
        // which the nullif in the SQL above converts to NULL.
        stmt.bindLong(1, value.Id);
        if (value.ServerId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.ServerId);
        }
        if (value.ItemId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ItemId);
        }
        if (value.SyncJobItemId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.SyncJobItemId);
        }
        if (value.LocalPath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.LocalPath);
        }
        if (value.ItemJson == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.ItemJson);
        }
        // The enum is mapped to a nullable Integer by Converters, and a null result is stored as
        // NULL; queries that filter on Status with raw ints must use the same numbers this
        // conversion produces.
        final Integer _tmp = Converters.syncJobStatusToInteger(value.Status);
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        if (value.SyncGuid == null) {
          stmt.bindNull(8);
        } else {
          // SyncGuid is a nullable Integer here, widened to long for binding; reading it back uses
          // getInt, so the stored value round-trips only while it fits in an int.
          stmt.bindLong(8, value.SyncGuid);
        }
        if (value.getType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getType());
        }
        if (value.getParentId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getParentId());
        }
        if (value.getAlbumId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAlbumId());
        }
        if (value.getSeasonId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSeasonId());
        }
        if (value.getSeriesId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSeriesId());
        }
        if (value.getMediaType() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMediaType());
        }
        if (value.getSortName() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSortName());
        }
        // Maps the three-state Boolean to SQL: true becomes 1, false becomes 0, null stays NULL.
        // The read side reverses this with any non-zero value meaning true, so a stored 2 would
        // also read back as true.
        final Integer _tmp_1;
        if (value.getIsFolder() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getIsFolder() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _tmp_1);
        }
        // The Date goes through Converters to a nullable Long, and a null result is written as
        // NULL so a missing creation date stays missing after a read.
        final Long _tmp_2 = Converters.dateToLong(value.getDateCreated());
        if (_tmp_2 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_2);
        }
        if (value.getIndexNumber() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getIndexNumber());
        }
        if (value.getParentIndexNumber() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getParentIndexNumber());
        }
      }
    };
    // Only the primary key is bound, so handle and handleMultiple delete exactly the rows whose Id
    // equals the objects' Ids; objects whose Id is not present delete nothing and raise no error.
    this.__deletionAdapterOfLocalItem = new EntityDeletionOrUpdateAdapter<LocalItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `local_item` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalItem value) {
        stmt.bindLong(1, value.Id);
      }
    };
    // Same column list and binding order as the insert adapter, plus a twentieth placeholder for
    // the WHERE clause.
    this.__updateAdapterOfLocalItem = new EntityDeletionOrUpdateAdapter<LocalItem>(__db) {
      @Override
      public String createQuery() {
        // Id appears both in SET and in WHERE; both are bound from the same field, so the key
        // never changes and the statement only rewrites the other eighteen columns of the matching
        // row.
        return "UPDATE OR ABORT `local_item` SET `Id` = ?,`ServerId` = ?,`ItemId` = ?,`SyncJobItemId` = ?,`LocalPath` = ?,`Item` = ?,`Status` = ?,`SyncGuid` = ?,`Type` = ?,`ParentId` = ?,`AlbumId` = ?,`SeasonId` = ?,`SeriesId` = ?,`MediaType` = ?,`SortName` = ?,`IsFolder` = ?,`DateCreated` = ?,`IndexNumber` = ?,`ParentIndexNumber` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalItem value) {
        // Position 1 feeds the SET clause, while position 20 at the end feeds the WHERE clause;
        // both must stay in step with the SQL text above.
        stmt.bindLong(1, value.Id);
        if (value.ServerId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.ServerId);
        }
        if (value.ItemId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ItemId);
        }
        if (value.SyncJobItemId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.SyncJobItemId);
        }
        if (value.LocalPath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.LocalPath);
        }
        if (value.ItemJson == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.ItemJson);
        }
        final Integer _tmp = Converters.syncJobStatusToInteger(value.Status);
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        if (value.SyncGuid == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.SyncGuid);
        }
        if (value.getType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getType());
        }
        if (value.getParentId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getParentId());
        }
        if (value.getAlbumId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAlbumId());
        }
        if (value.getSeasonId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSeasonId());
        }
        if (value.getSeriesId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSeriesId());
        }
        if (value.getMediaType() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMediaType());
        }
        if (value.getSortName() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSortName());
        }
        final Integer _tmp_1;
        if (value.getIsFolder() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getIsFolder() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, _tmp_1);
        }
        final Long _tmp_2 = Converters.dateToLong(value.getDateCreated());
        if (_tmp_2 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_2);
        }
        if (value.getIndexNumber() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getIndexNumber());
        }
        if (value.getParentIndexNumber() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getParentIndexNumber());
        }
        // The twentieth value selects the row to update; an object whose Id is 0 or not stored
        // updates no row and raises no error.
        stmt.bindLong(20, value.Id);
      }
    };
    // Compiled once and reused by updateSyncStatusForItem, which binds the new status first and
    // the row Id second to match this text.
    this.__preparedStmtOfUpdateSyncStatusForItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE local_item SET Status = ? WHERE Id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on the ServerId and ItemId pair, so every row with that pair is removed, not
        // just the first; a null for either argument binds NULL, which never equals anything in
        // SQL, so nothing is deleted.
        final String _query = "DELETE FROM local_item WHERE ServerId = ? AND ItemId = ?";
        return _query;
      }
    };
  }

  @Override
  public void delete(final LocalItem item) {
    // Room's guard that rejects this blocking call when the current thread is already inside a
    // coroutine-based transaction, where a blocking transaction here could deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalItem.handle(item);
      // Marks the transaction for commit only after handle returns; if handle throws, this line is
      // skipped and endTransaction in the finally block rolls the change back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String serverId, final String itemId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before binding so the two arguments go onto the instance that will
    // run; it must be released on every path, which the finally block below guarantees.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    if (serverId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, itemId);
    }
    // Binding happens outside the transaction because it only sets values on the statement; the
    // write itself runs inside so a failure rolls back cleanly.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the statement is returned to reuse whether the delete
      // succeeded or threw.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void delete(final List<LocalItem> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LocalItem> deleteItemsAndContainers(final String serverId, final List<LocalItem> items) {
    __db.beginTransaction();
    try {
      // The parent's result is captured before the commit is marked, so an exception from the
      // parent skips setTransactionSuccessful and the whole set of changes is rolled back.
      List<LocalItem> _result = super.deleteItemsAndContainers(serverId, items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LocalItem> getAllLibraryItems() {
    final String _sql = "SELECT * FROM local_item";
    // Takes a pooled query object sized for zero arguments; it must be released after use, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag reads straight from the database cursor without copying, and null means the
    // query has no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; getColumnIndexOrThrow throws
      // if a column is missing, so a schema change that drops a column fails here rather than
      // silently leaving fields empty.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      // The database column is named Item while the object field is ItemJson; any code writing raw
      // SQL against this table must use the column name.
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      // Sized from the cursor's row count so the list does not need to grow while the rows are
      // copied.
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalItem _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        final Integer _tmpSyncJobItemId;
        // Nullable numeric columns are checked with isNull first because getInt would return 0 for
        // NULL, making a missing value indistinguishable from a real zero.
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _tmpSyncJobItemId = null;
        } else {
          _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpItemJson;
        _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
        final Integer _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final SyncJobStatus _tmpStatus_1;
        // The stored integer is turned back into the enum by Converters, the reverse of the
        // conversion used when writing.
        _tmpStatus_1 = Converters.fromInt(_tmpStatus);
        final Integer _tmpSyncGuid;
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _tmpSyncGuid = null;
        } else {
          _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        // Public fields are assigned directly while the remaining columns go through setters, so
        // any logic in those setters also runs on every read.
        _item = new LocalItem();
        _item.Id = _cursor.getLong(_cursorIndexOfId);
        _item.ServerId = _tmpServerId;
        _item.ItemId = _tmpItemId;
        _item.SyncJobItemId = _tmpSyncJobItemId;
        _item.LocalPath = _tmpLocalPath;
        _item.ItemJson = _tmpItemJson;
        _item.Status = _tmpStatus_1;
        _item.SyncGuid = _tmpSyncGuid;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        _item.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        _item.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _item.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        _item.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        // Example: a stored 1 gives true, 0 gives false, and NULL gives null, so three states
        // survive the round trip from the insert adapter.
        _tmpIsFolder = _tmp == null ? null : _tmp != 0;
        _item.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        // A NULL DateCreated stays a null Long before conversion, matching the write side that
        // stores a missing date as NULL.
        _tmpDateCreated = Converters.fromLong(_tmp_1);
        _item.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally keeps both from leaking
      // when a column lookup or conversion throws mid-loop.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocalItem> getAllLibraryItems(final String serverId) {
    final String _sql = "SELECT * FROM local_item WHERE ServerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Each nullable string argument is checked because bindString does not accept null; bindNull
    // is used instead.
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalItem _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        final Integer _tmpSyncJobItemId;
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _tmpSyncJobItemId = null;
        } else {
          _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpItemJson;
        _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
        final Integer _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final SyncJobStatus _tmpStatus_1;
        _tmpStatus_1 = Converters.fromInt(_tmpStatus);
        final Integer _tmpSyncGuid;
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _tmpSyncGuid = null;
        } else {
          _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        _item = new LocalItem();
        _item.Id = _cursor.getLong(_cursorIndexOfId);
        _item.ServerId = _tmpServerId;
        _item.ItemId = _tmpItemId;
        _item.SyncJobItemId = _tmpSyncJobItemId;
        _item.LocalPath = _tmpLocalPath;
        _item.ItemJson = _tmpItemJson;
        _item.Status = _tmpStatus_1;
        _item.SyncGuid = _tmpSyncGuid;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        _item.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        _item.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _item.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        _item.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        _tmpIsFolder = _tmp == null ? null : _tmp != 0;
        _item.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromLong(_tmp_1);
        _item.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getChildItemIdsRecursive(final String serverId, final String parentItemId) {
    // The first SELECT seeds the set with direct children (rows whose ParentId is the given item);
    // the second repeatedly adds rows whose ParentId is an id already found. Example: with A
    // parent of B and B parent of C, asking for A gives B first, then C. UNION ALL keeps
    // duplicates, and the LIMIT caps total rows at the table's row count so a cycle in ParentId
    // links cannot make the recursion run forever.
    final String _sql = "WITH RECURSIVE get_children(parent) AS ( SELECT ItemId FROM local_item WHERE ServerId = ? AND ParentId = ? UNION ALL SELECT ItemId FROM local_item, get_children WHERE ServerId = ? AND ParentId = get_children.parent LIMIT (SELECT Count(*) FROM local_item) ) SELECT parent FROM get_children;";
    // Three placeholders: the server id for the seed, the parent id for the seed, and the server
    // id again for the recursive step, so both levels stay on the same server.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (parentItemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, parentItemId);
    }
    // The third placeholder repeats serverId because SQL placeholders are positional and the
    // recursive part filters by server separately from the seed.
    _argIndex = 3;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // The query returns one column, so each id is read from position 0; a row with a NULL
        // ItemId yields a null entry in the list.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocalItem> getEmptyContainerItems(final String serverId) {
    // The inner CTE picks rows with IsFolder = 1 for the server; a folder is kept only if no row
    // names its ItemId as ParentId, SeasonId, SeriesId or AlbumId. Example: folder X with a track
    // whose AlbumId is X is excluded; once that track is gone, X is returned. The NOT EXISTS check
    // looks at rows of every server, not just serverId.
    final String _sql = "SELECT * FROM local_item WHERE ServerId = ? AND Id in ( WITH items AS (SELECT * FROM local_item WHERE ServerId = ? AND IsFolder = 1) SELECT Id FROM items WHERE NOT EXISTS(SELECT 1 FROM local_item WHERE ParentId = items.ItemId OR SeasonId = items.ItemId OR SeriesId = items.ItemId OR AlbumId = items.ItemId LIMIT 1) )";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    // Both placeholders take the same serverId: one for the outer SELECT and one for the folder
    // CTE, so the outer filter and the inner filter agree.
    _argIndex = 2;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalItem _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        final Integer _tmpSyncJobItemId;
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _tmpSyncJobItemId = null;
        } else {
          _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpItemJson;
        _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
        final Integer _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final SyncJobStatus _tmpStatus_1;
        _tmpStatus_1 = Converters.fromInt(_tmpStatus);
        final Integer _tmpSyncGuid;
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _tmpSyncGuid = null;
        } else {
          _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        _item = new LocalItem();
        _item.Id = _cursor.getLong(_cursorIndexOfId);
        _item.ServerId = _tmpServerId;
        _item.ItemId = _tmpItemId;
        _item.SyncJobItemId = _tmpSyncJobItemId;
        _item.LocalPath = _tmpLocalPath;
        _item.ItemJson = _tmpItemJson;
        _item.Status = _tmpStatus_1;
        _item.SyncGuid = _tmpSyncGuid;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        _item.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        _item.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _item.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        _item.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        _tmpIsFolder = _tmp == null ? null : _tmp != 0;
        _item.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromLong(_tmp_1);
        _item.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getItemCountForQuery(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final int _result;
      // If the query returns no rows at all, the count is 0 rather than an exception.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Only the cursor is closed; the query object belongs to the caller, so it is not released
      // here.
      _cursor.close();
    }
  }

  @Override
  public List<LocalItem> getItemsByQuery(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The converter looks up column indexes again for every row and skips columns the query
        // did not select, leaving those fields at their defaults instead of throwing.
        final LocalItem _item = __entityCursorConverter_comMbAndroidSyncDataDatabaseLocalItem(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public List<LocalItem> getItemsByStatuses(final String serverId, final int[] statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND Status in (");
    // The IN list is sized at run time. Example: statuses {2, 5} produce Status in (?,?), an
    // argument count of 1 + 2 = 3, the server id at position 1 and the two statuses at positions 2
    // and 3.
    final int _inputSize = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Rows without a stored LocalPath are excluded even when their status matches.
    _stringBuilder.append(") AND LocalPath is NOT NULL");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    // The statuses are raw integers compared with the stored Status column, so callers must pass
    // the same numbers that syncJobStatusToInteger writes.
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalItem _item_1;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        final Integer _tmpSyncJobItemId;
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _tmpSyncJobItemId = null;
        } else {
          _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpItemJson;
        _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
        final Integer _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final SyncJobStatus _tmpStatus_1;
        _tmpStatus_1 = Converters.fromInt(_tmpStatus);
        final Integer _tmpSyncGuid;
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _tmpSyncGuid = null;
        } else {
          _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        _item_1 = new LocalItem();
        _item_1.Id = _cursor.getLong(_cursorIndexOfId);
        _item_1.ServerId = _tmpServerId;
        _item_1.ItemId = _tmpItemId;
        _item_1.SyncJobItemId = _tmpSyncJobItemId;
        _item_1.LocalPath = _tmpLocalPath;
        _item_1.ItemJson = _tmpItemJson;
        _item_1.Status = _tmpStatus_1;
        _item_1.SyncGuid = _tmpSyncGuid;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item_1.setType(_tmpType);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _item_1.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        _item_1.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        _item_1.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        _item_1.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _item_1.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        _item_1.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        _tmpIsFolder = _tmp_1 == null ? null : _tmp_1 != 0;
        _item_1.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromLong(_tmp_2);
        _item_1.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item_1.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item_1.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LocalItem getLibraryItem(final long id) {
    final String _sql = "SELECT * FROM local_item WHERE Id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final LocalItem _result;
      // Only the first row is read; since Id is looked up directly, at most one row is expected,
      // and an empty cursor gives null.
      if (_cursor.moveToFirst()) {
        final LocalItem _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        final Integer _tmpSyncJobItemId;
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _tmpSyncJobItemId = null;
        } else {
          _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpItemJson;
        _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
        final Integer _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final SyncJobStatus _tmpStatus_1;
        _tmpStatus_1 = Converters.fromInt(_tmpStatus);
        final Integer _tmpSyncGuid;
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _tmpSyncGuid = null;
        } else {
          _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        _item = new LocalItem();
        _item.Id = _cursor.getLong(_cursorIndexOfId);
        _item.ServerId = _tmpServerId;
        _item.ItemId = _tmpItemId;
        _item.SyncJobItemId = _tmpSyncJobItemId;
        _item.LocalPath = _tmpLocalPath;
        _item.ItemJson = _tmpItemJson;
        _item.Status = _tmpStatus_1;
        _item.SyncGuid = _tmpSyncGuid;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        _item.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        _item.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _item.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        _item.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        _tmpIsFolder = _tmp == null ? null : _tmp != 0;
        _item.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromLong(_tmp_1);
        _item.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item.setParentIndexNumber(_tmpParentIndexNumber);
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LocalItem getLibraryItem(final String serverId, final String itemId, final int[] statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ItemId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND Status in (");
    final int _inputSize = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Two fixed arguments come before the list. Example: statuses {1, 3, 4} make Status in (?,?,?)
    // and an argument count of 2 + 3 = 5, with the statuses bound at positions 3, 4 and 5.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    // List values start at position 3, after serverId at 1 and itemId at 2, matching the order of
    // placeholders in the built SQL.
    _argIndex = 3;
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final LocalItem _result;
      // If several rows match, only the first returned by the database is used; the query has no
      // ORDER BY, so which one that is is not fixed.
      if (_cursor.moveToFirst()) {
        final LocalItem _item_1;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        final Integer _tmpSyncJobItemId;
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _tmpSyncJobItemId = null;
        } else {
          _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpItemJson;
        _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
        final Integer _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final SyncJobStatus _tmpStatus_1;
        _tmpStatus_1 = Converters.fromInt(_tmpStatus);
        final Integer _tmpSyncGuid;
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _tmpSyncGuid = null;
        } else {
          _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        _item_1 = new LocalItem();
        _item_1.Id = _cursor.getLong(_cursorIndexOfId);
        _item_1.ServerId = _tmpServerId;
        _item_1.ItemId = _tmpItemId;
        _item_1.SyncJobItemId = _tmpSyncJobItemId;
        _item_1.LocalPath = _tmpLocalPath;
        _item_1.ItemJson = _tmpItemJson;
        _item_1.Status = _tmpStatus_1;
        _item_1.SyncGuid = _tmpSyncGuid;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item_1.setType(_tmpType);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _item_1.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        _item_1.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        _item_1.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        _item_1.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _item_1.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        _item_1.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        _tmpIsFolder = _tmp_1 == null ? null : _tmp_1 != 0;
        _item_1.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromLong(_tmp_2);
        _item_1.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item_1.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item_1.setParentIndexNumber(_tmpParentIndexNumber);
        _result = _item_1;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ListenableFuture<LocalItem> getLibraryItemAsync(final String serverId, final String itemId,
      final int[] statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ItemId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND Status in (");
    final int _inputSize = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    _argIndex = 3;
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // The SQL is built and bound on the calling thread before the future is created; the signal
    // created here is passed to the query so it can be interrupted.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs the callable outside a transaction; the later true flag makes the future
    // release the pooled statement once the call finishes.
    return GuavaRoom.createListenableFuture(__db, false, new Callable<LocalItem>() {
      @Override
      public LocalItem call() throws Exception {
        // This runs on the executor thread, not the caller's, and passes the cancellation signal
        // into the query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
          final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
          final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
          final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
          final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
          final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
          final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
          final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
          final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
          final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
          final LocalItem _result;
          if (_cursor.moveToFirst()) {
            final LocalItem _item_1;
            final String _tmpServerId;
            _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            final String _tmpItemId;
            _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
            final Integer _tmpSyncJobItemId;
            if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
              _tmpSyncJobItemId = null;
            } else {
              _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
            }
            final String _tmpLocalPath;
            _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            final String _tmpItemJson;
            _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
            final Integer _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            }
            final SyncJobStatus _tmpStatus_1;
            _tmpStatus_1 = Converters.fromInt(_tmpStatus);
            final Integer _tmpSyncGuid;
            if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
              _tmpSyncGuid = null;
            } else {
              _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
            }
            _item_1 = new LocalItem();
            _item_1.Id = _cursor.getLong(_cursorIndexOfId);
            _item_1.ServerId = _tmpServerId;
            _item_1.ItemId = _tmpItemId;
            _item_1.SyncJobItemId = _tmpSyncJobItemId;
            _item_1.LocalPath = _tmpLocalPath;
            _item_1.ItemJson = _tmpItemJson;
            _item_1.Status = _tmpStatus_1;
            _item_1.SyncGuid = _tmpSyncGuid;
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            _item_1.setType(_tmpType);
            final String _tmpParentId;
            _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            _item_1.setParentId(_tmpParentId);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            _item_1.setAlbumId(_tmpAlbumId);
            final String _tmpSeasonId;
            _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
            _item_1.setSeasonId(_tmpSeasonId);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            _item_1.setSeriesId(_tmpSeriesId);
            final String _tmpMediaType;
            _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            _item_1.setMediaType(_tmpMediaType);
            final String _tmpSortName;
            _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
            _item_1.setSortName(_tmpSortName);
            final Boolean _tmpIsFolder;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsFolder)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
            }
            _tmpIsFolder = _tmp_1 == null ? null : _tmp_1 != 0;
            _item_1.setIsFolder(_tmpIsFolder);
            final Date _tmpDateCreated;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDateCreated)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
            }
            _tmpDateCreated = Converters.fromLong(_tmp_2);
            _item_1.setDateCreated(_tmpDateCreated);
            final Integer _tmpIndexNumber;
            if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
              _tmpIndexNumber = null;
            } else {
              _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
            }
            _item_1.setIndexNumber(_tmpIndexNumber);
            final Integer _tmpParentIndexNumber;
            if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
              _tmpParentIndexNumber = null;
            } else {
              _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
            }
            _item_1.setParentIndexNumber(_tmpParentIndexNumber);
            _result = _item_1;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here because releasing the statement was handed to the
          // future when it was created.
          _cursor.close();
        }
      }
    }, _statement, true, _cancellationSignal);
  }

  @Override
  public long getLibraryItemId(final String serverId, final String itemId) {
    final String _sql = "SELECT Id FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // When no row matches, the result is 0, so callers must treat 0 as not found.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocalItem.ItemIdPathPair> getLibraryItemIdAndPath(final String serverId,
      final String[] itemIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ItemId, LocalPath FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ItemId in (");
    final int _inputSize = itemIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    // Each id gets its own placeholder; a null entry binds NULL, which can never match in an IN
    // list, so it contributes no row.
    for (String _item : itemIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final List<LocalItem.ItemIdPathPair> _result = new ArrayList<LocalItem.ItemIdPathPair>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalItem.ItemIdPathPair _item_1;
        // Only the two selected columns are read into the small pair object rather than building a
        // full LocalItem.
        _item_1 = new LocalItem.ItemIdPathPair();
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        _item_1.ItemId = _tmpItemId;
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        _item_1.LocalPath = _tmpLocalPath;
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getLibraryItemType(final String serverId, final String itemId) {
    final String _sql = "SELECT Type FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        // A null result has two causes: no matching row, or a row whose Type is NULL; callers
        // cannot tell them apart from the return value.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getLibraryItemTypes(final String serverId) {
    final String _sql = "SELECT DISTINCT Type FROM local_item WHERE ServerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // The single selected column is at position 0 of each row.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LocalItem getLibraryItemWithLocalPath(final String localPath) {
    // There is no ServerId filter, so a path shared by rows of two servers returns whichever row
    // comes first; a null localPath binds NULL and never matches.
    final String _sql = "SELECT * FROM local_item WHERE LocalPath = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (localPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localPath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final LocalItem _result;
      if (_cursor.moveToFirst()) {
        final LocalItem _item;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        final Integer _tmpSyncJobItemId;
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _tmpSyncJobItemId = null;
        } else {
          _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpItemJson;
        _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
        final Integer _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final SyncJobStatus _tmpStatus_1;
        _tmpStatus_1 = Converters.fromInt(_tmpStatus);
        final Integer _tmpSyncGuid;
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _tmpSyncGuid = null;
        } else {
          _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        _item = new LocalItem();
        _item.Id = _cursor.getLong(_cursorIndexOfId);
        _item.ServerId = _tmpServerId;
        _item.ItemId = _tmpItemId;
        _item.SyncJobItemId = _tmpSyncJobItemId;
        _item.LocalPath = _tmpLocalPath;
        _item.ItemJson = _tmpItemJson;
        _item.Status = _tmpStatus_1;
        _item.SyncGuid = _tmpSyncGuid;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        _item.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        _item.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _item.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        _item.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        _tmpIsFolder = _tmp == null ? null : _tmp != 0;
        _item.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromLong(_tmp_1);
        _item.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item.setParentIndexNumber(_tmpParentIndexNumber);
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocalItem> getLibraryItems(final String serverId, final String[] itemIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ItemId in (");
    // Example: three ids make ItemId in (?,?,?) and an argument count of 1 + 3 = 4, with the ids
    // bound at positions 2 to 4 after the server id.
    final int _inputSize = itemIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    for (String _item : itemIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalItem _item_1;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        final Integer _tmpSyncJobItemId;
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _tmpSyncJobItemId = null;
        } else {
          _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpItemJson;
        _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
        final Integer _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final SyncJobStatus _tmpStatus_1;
        _tmpStatus_1 = Converters.fromInt(_tmpStatus);
        final Integer _tmpSyncGuid;
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _tmpSyncGuid = null;
        } else {
          _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        _item_1 = new LocalItem();
        _item_1.Id = _cursor.getLong(_cursorIndexOfId);
        _item_1.ServerId = _tmpServerId;
        _item_1.ItemId = _tmpItemId;
        _item_1.SyncJobItemId = _tmpSyncJobItemId;
        _item_1.LocalPath = _tmpLocalPath;
        _item_1.ItemJson = _tmpItemJson;
        _item_1.Status = _tmpStatus_1;
        _item_1.SyncGuid = _tmpSyncGuid;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item_1.setType(_tmpType);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _item_1.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        _item_1.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        _item_1.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        _item_1.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _item_1.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        _item_1.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        _tmpIsFolder = _tmp_1 == null ? null : _tmp_1 != 0;
        _item_1.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromLong(_tmp_2);
        _item_1.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item_1.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item_1.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocalItem> getLibraryItemsByType(final String serverId, final String[] mediaTypes) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    // The filter is on the Type column, not MediaType, even though the argument is named
    // mediaTypes; values must match what is stored in Type.
    _stringBuilder.append(" AND Type in (");
    final int _inputSize = mediaTypes.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    for (String _item : mediaTypes) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalItem _item_1;
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        final String _tmpItemId;
        _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        final Integer _tmpSyncJobItemId;
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _tmpSyncJobItemId = null;
        } else {
          _tmpSyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final String _tmpItemJson;
        _tmpItemJson = _cursor.getString(_cursorIndexOfItemJson);
        final Integer _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final SyncJobStatus _tmpStatus_1;
        _tmpStatus_1 = Converters.fromInt(_tmpStatus);
        final Integer _tmpSyncGuid;
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _tmpSyncGuid = null;
        } else {
          _tmpSyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        _item_1 = new LocalItem();
        _item_1.Id = _cursor.getLong(_cursorIndexOfId);
        _item_1.ServerId = _tmpServerId;
        _item_1.ItemId = _tmpItemId;
        _item_1.SyncJobItemId = _tmpSyncJobItemId;
        _item_1.LocalPath = _tmpLocalPath;
        _item_1.ItemJson = _tmpItemJson;
        _item_1.Status = _tmpStatus_1;
        _item_1.SyncGuid = _tmpSyncGuid;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item_1.setType(_tmpType);
        final String _tmpParentId;
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        _item_1.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        _item_1.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        _item_1.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        _item_1.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _item_1.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        _item_1.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        _tmpIsFolder = _tmp == null ? null : _tmp != 0;
        _item_1.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromLong(_tmp_1);
        _item_1.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item_1.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item_1.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getLocalPathForLibraryItem(final String serverId, final String itemId) {
    final String _sql = "SELECT LocalPath FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        // As with the type lookup, null means either no matching row or a row whose LocalPath is
        // NULL.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SyncJobStatus getSyncStatusForLibraryItem(final String serverId, final String itemId) {
    final String _sql = "SELECT Status FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final SyncJobStatus _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        // The integer, or null for a NULL column, is converted back to the enum by the same
        // Converters method the row readers use.
        _result = Converters.fromInt(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean getLibraryItemExists(final long id) {
    // EXISTS always yields exactly one row holding 1 or 0, and LIMIT 1 lets the inner scan stop at
    // the first match.
    final String _sql = "SELECT EXISTS(SELECT 1 from local_item WHERE Id = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // The else branch only guards against an empty cursor; with EXISTS there is always one row,
      // so the answer comes from the integer read.
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(final LocalItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId binds the object and executes the insert, returning the row id SQLite
      // assigns to the new row.
      long _result = __insertionAdapterOfLocalItem.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final LocalItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each item goes through the same bind as the single insert; an empty argument list gives an
      // empty id list and an empty commit.
      List<Long> _result = __insertionAdapterOfLocalItem.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final LocalItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The number of rows changed is returned by handle but ignored here, so updating an object
      // with no stored row succeeds silently.
      __updateAdapterOfLocalItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<LocalItem> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfLocalItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSyncStatusForItem(final long id, final SyncJobStatus status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSyncStatusForItem.acquire();
    int _argIndex = 1;
    // The enum goes through the same converter as the adapters, and a null conversion result
    // stores NULL.
    final Integer _tmp = Converters.syncJobStatusToInteger(status);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    // The Id is bound at position 2 because it sits after Status in the SQL text.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSyncStatusForItem.release(_stmt);
    }
  }

  // Builds a LocalItem from the current cursor row for queries whose column set is not known ahead
  // of time; it does not move the cursor, so the caller must position it on a row first.
  private LocalItem __entityCursorConverter_comMbAndroidSyncDataDatabaseLocalItem(
      Cursor cursor) {
    final LocalItem entity;
    // getColumnIndex returns -1 for an absent column instead of throwing, which is what lets a
    // partial SELECT be mapped.
    final int _cursorIndexOfId = cursor.getColumnIndex("Id");
    final int _cursorIndexOfServerId = cursor.getColumnIndex("ServerId");
    final int _cursorIndexOfItemId = cursor.getColumnIndex("ItemId");
    final int _cursorIndexOfSyncJobItemId = cursor.getColumnIndex("SyncJobItemId");
    final int _cursorIndexOfLocalPath = cursor.getColumnIndex("LocalPath");
    final int _cursorIndexOfItemJson = cursor.getColumnIndex("Item");
    final int _cursorIndexOfStatus = cursor.getColumnIndex("Status");
    final int _cursorIndexOfSyncGuid = cursor.getColumnIndex("SyncGuid");
    final int _cursorIndexOfType = cursor.getColumnIndex("Type");
    final int _cursorIndexOfParentId = cursor.getColumnIndex("ParentId");
    final int _cursorIndexOfAlbumId = cursor.getColumnIndex("AlbumId");
    final int _cursorIndexOfSeasonId = cursor.getColumnIndex("SeasonId");
    final int _cursorIndexOfSeriesId = cursor.getColumnIndex("SeriesId");
    final int _cursorIndexOfMediaType = cursor.getColumnIndex("MediaType");
    final int _cursorIndexOfSortName = cursor.getColumnIndex("SortName");
    final int _cursorIndexOfIsFolder = cursor.getColumnIndex("IsFolder");
    final int _cursorIndexOfDateCreated = cursor.getColumnIndex("DateCreated");
    final int _cursorIndexOfIndexNumber = cursor.getColumnIndex("IndexNumber");
    final int _cursorIndexOfParentIndexNumber = cursor.getColumnIndex("ParentIndexNumber");
    entity = new LocalItem();
    // Each field is assigned only when its column exists; skipped fields keep whatever value a new
    // LocalItem starts with, so a query selecting only Id and ItemId leaves every other field at
    // its default.
    if (_cursorIndexOfId != -1) {
      entity.Id = cursor.getLong(_cursorIndexOfId);
    }
    if (_cursorIndexOfServerId != -1) {
      entity.ServerId = cursor.getString(_cursorIndexOfServerId);
    }
    if (_cursorIndexOfItemId != -1) {
      entity.ItemId = cursor.getString(_cursorIndexOfItemId);
    }
    if (_cursorIndexOfSyncJobItemId != -1) {
      if (cursor.isNull(_cursorIndexOfSyncJobItemId)) {
        entity.SyncJobItemId = null;
      } else {
        entity.SyncJobItemId = cursor.getInt(_cursorIndexOfSyncJobItemId);
      }
    }
    if (_cursorIndexOfLocalPath != -1) {
      entity.LocalPath = cursor.getString(_cursorIndexOfLocalPath);
    }
    if (_cursorIndexOfItemJson != -1) {
      entity.ItemJson = cursor.getString(_cursorIndexOfItemJson);
    }
    if (_cursorIndexOfStatus != -1) {
      final Integer _tmp;
      if (cursor.isNull(_cursorIndexOfStatus)) {
        _tmp = null;
      } else {
        _tmp = cursor.getInt(_cursorIndexOfStatus);
      }
      // Status gets the same null-aware integer read and enum conversion as in the fixed queries,
      // applied only when the query actually selected the Status column.
      entity.Status = Converters.fromInt(_tmp);
    }
    if (_cursorIndexOfSyncGuid != -1) {
      if (cursor.isNull(_cursorIndexOfSyncGuid)) {
        entity.SyncGuid = null;
      } else {
        entity.SyncGuid = cursor.getInt(_cursorIndexOfSyncGuid);
      }
    }
    if (_cursorIndexOfType != -1) {
      final String _tmpType;
      _tmpType = cursor.getString(_cursorIndexOfType);
      entity.setType(_tmpType);
    }
    if (_cursorIndexOfParentId != -1) {
      final String _tmpParentId;
      _tmpParentId = cursor.getString(_cursorIndexOfParentId);
      entity.setParentId(_tmpParentId);
    }
    if (_cursorIndexOfAlbumId != -1) {
      final String _tmpAlbumId;
      _tmpAlbumId = cursor.getString(_cursorIndexOfAlbumId);
      entity.setAlbumId(_tmpAlbumId);
    }
    if (_cursorIndexOfSeasonId != -1) {
      final String _tmpSeasonId;
      _tmpSeasonId = cursor.getString(_cursorIndexOfSeasonId);
      entity.setSeasonId(_tmpSeasonId);
    }
    if (_cursorIndexOfSeriesId != -1) {
      final String _tmpSeriesId;
      _tmpSeriesId = cursor.getString(_cursorIndexOfSeriesId);
      entity.setSeriesId(_tmpSeriesId);
    }
    if (_cursorIndexOfMediaType != -1) {
      final String _tmpMediaType;
      _tmpMediaType = cursor.getString(_cursorIndexOfMediaType);
      entity.setMediaType(_tmpMediaType);
    }
    if (_cursorIndexOfSortName != -1) {
      final String _tmpSortName;
      _tmpSortName = cursor.getString(_cursorIndexOfSortName);
      entity.setSortName(_tmpSortName);
    }
    if (_cursorIndexOfIsFolder != -1) {
      final Boolean _tmpIsFolder;
      final Integer _tmp_1;
      if (cursor.isNull(_cursorIndexOfIsFolder)) {
        _tmp_1 = null;
      } else {
        _tmp_1 = cursor.getInt(_cursorIndexOfIsFolder);
      }
      _tmpIsFolder = _tmp_1 == null ? null : _tmp_1 != 0;
      entity.setIsFolder(_tmpIsFolder);
    }
    if (_cursorIndexOfDateCreated != -1) {
      final Date _tmpDateCreated;
      final Long _tmp_2;
      if (cursor.isNull(_cursorIndexOfDateCreated)) {
        _tmp_2 = null;
      } else {
        _tmp_2 = cursor.getLong(_cursorIndexOfDateCreated);
      }
      _tmpDateCreated = Converters.fromLong(_tmp_2);
      entity.setDateCreated(_tmpDateCreated);
    }
    if (_cursorIndexOfIndexNumber != -1) {
      final Integer _tmpIndexNumber;
      if (cursor.isNull(_cursorIndexOfIndexNumber)) {
        _tmpIndexNumber = null;
      } else {
        _tmpIndexNumber = cursor.getInt(_cursorIndexOfIndexNumber);
      }
      entity.setIndexNumber(_tmpIndexNumber);
    }
    if (_cursorIndexOfParentIndexNumber != -1) {
      final Integer _tmpParentIndexNumber;
      if (cursor.isNull(_cursorIndexOfParentIndexNumber)) {
        _tmpParentIndexNumber = null;
      } else {
        _tmpParentIndexNumber = cursor.getInt(_cursorIndexOfParentIndexNumber);
      }
      entity.setParentIndexNumber(_tmpParentIndexNumber);
    }
    return entity;
  }
}
