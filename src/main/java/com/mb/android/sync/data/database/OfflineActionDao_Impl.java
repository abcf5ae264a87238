/*
 * Implements OfflineActionDao on a RoomDatabase. The constructor builds an insert and a delete
 * statement adapter once, and insert and delete then each run their adapter inside their own
 * transaction. getAllByServerId binds the server id, reads the cursor row by row into new
 * OfflineAction objects, and frees the cursor and the pooled statement. The SQL column lists,
 * placeholder order and cursor column names must all agree with the OfflineAction fields.
 */
package com.mb.android.sync.data.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class OfflineActionDao_Impl implements OfflineActionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfflineAction> __insertionAdapterOfOfflineAction;

  private final EntityDeletionOrUpdateAdapter<OfflineAction> __deletionAdapterOfOfflineAction;

  public OfflineActionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineAction = new EntityInsertionAdapter<OfflineAction>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an ActionId of 0 into NULL, so SQLite picks the next key; a nonzero
        // ActionId is stored as given, and OR ABORT fails on a duplicate.
        return "INSERT OR ABORT INTO `offline_action` (`ActionId`,`Date`,`ItemId`,`ServerId`,`PositionTicks`,`Type`,`UserId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineAction value) {
        // Placeholder numbers 1 to 7 follow the column order written in createQuery.
        stmt.bindLong(1, value.ActionId);
        stmt.bindLong(2, value.Date);
        if (value.ItemId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ItemId);
        }
        if (value.ServerId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ServerId);
        }
        // PositionTicks is boxed, so a null is bound as SQL NULL rather than unboxed, which would
        // throw.
        if (value.PositionTicks == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.PositionTicks);
        }
        stmt.bindLong(6, value.Type);
        if (value.UserId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.UserId);
        }
      }
    };
    this.__deletionAdapterOfOfflineAction = new EntityDeletionOrUpdateAdapter<OfflineAction>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key is matched; every other field of the passed object is ignored.
        return "DELETE FROM `offline_action` WHERE `ActionId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineAction value) {
        stmt.bindLong(1, value.ActionId);
      }
    };
  }

  @Override
  public void insert(final OfflineAction offlineAction) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfflineAction.insert(offlineAction);
      // The commit happens only if this runs before endTransaction; when the insert throws, the
      // finally block ends the transaction unmarked and it rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<OfflineAction> offlineActions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The delete statement runs once per element, inside this one transaction, so a failure
      // midway removes nothing; an empty list deletes nothing and still commits.
      __deletionAdapterOfOfflineAction.handleMultiple(offlineActions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<OfflineAction> getAllByServerId(final String serverId) {
    final String _sql = "SELECT * FROM offline_action WHERE ServerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null serverId binds NULL, and ServerId = NULL is never true in SQL, so the result is an
    // empty list.
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the column is missing from the result, rather than reading a wrong
      // index.
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "ActionId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfPositionTicks = CursorUtil.getColumnIndexOrThrow(_cursor, "PositionTicks");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "UserId");
      final List<OfflineAction> _result = new ArrayList<OfflineAction>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OfflineAction _item;
        _item = new OfflineAction();
        _item.ActionId = _cursor.getInt(_cursorIndexOfActionId);
        _item.Date = _cursor.getLong(_cursorIndexOfDate);
        _item.ItemId = _cursor.getString(_cursorIndexOfItemId);
        _item.ServerId = _cursor.getString(_cursorIndexOfServerId);
        // Checked first because getLong would turn a NULL into 0, losing the difference between no
        // position and position zero.
        if (_cursor.isNull(_cursorIndexOfPositionTicks)) {
          _item.PositionTicks = null;
        } else {
          _item.PositionTicks = _cursor.getLong(_cursorIndexOfPositionTicks);
        }
        _item.Type = _cursor.getInt(_cursorIndexOfType);
        _item.UserId = _cursor.getString(_cursorIndexOfUserId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }
}
