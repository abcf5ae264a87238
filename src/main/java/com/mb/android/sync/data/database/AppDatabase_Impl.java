/*
 * Builds and opens the SQLite database behind AppDatabase, which holds the tables offline_action
 * and local_item. createOpenHelper wires a RoomOpenHelper delegate that creates the tables and
 * indexes, drops them on destructive migration, forwards create and open events to registered
 * callbacks, and checks the on-disk schema against the expected columns and indexes before use.
 * The invalidation tracker watches the same two tables, so observers are notified after writes.
 * Each DAO implementation is created lazily on first request and then shared by all threads for
 * the life of this database instance.
 */
package com.mb.android.sync.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so that a thread taking the unsynchronized fast path in offlineActionDao sees a
     * fully constructed DAO, never a half-initialized one.
     */
    private volatile OfflineActionDao _offlineActionDao;

    private volatile LocalItemDao _localItemDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 3 is the schema version; when the stored version differs, Room runs migrations or,
        // under destructive fallback, calls dropAllTables and then createAllTables. The first hash
        // passed below must equal the one written into room_master_table, or opening the database
        // fails.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // ActionId is an AUTOINCREMENT key, so SQLite assigns increasing ids and does not
                // reuse ones from deleted rows; only Date and Type are NOT NULL, so every other
                // column may be stored as NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `offline_action` (`ActionId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Date` INTEGER NOT NULL, `ItemId` TEXT, `ServerId` TEXT, `PositionTicks` INTEGER, `Type` INTEGER NOT NULL, `UserId` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `local_item` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ServerId` TEXT, `ItemId` TEXT, `SyncJobItemId` INTEGER, `LocalPath` TEXT, `Item` TEXT, `Status` INTEGER, `SyncGuid` INTEGER, `Type` TEXT, `ParentId` TEXT, `AlbumId` TEXT, `SeasonId` TEXT, `SeriesId` TEXT, `MediaType` TEXT, `SortName` TEXT, `IsFolder` INTEGER, `DateCreated` INTEGER, `IndexNumber` INTEGER, `ParentIndexNumber` INTEGER)");
                // The unique index allows one row per (ServerId, ItemId) pair, and a second insert
                // of the same pair violates it. SQLite treats NULLs as distinct here, so rows with
                // a NULL ServerId or ItemId are not limited.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_item_ServerId_ItemId` ON `local_item` (`ServerId`, `ItemId`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_item_ServerId_Type` ON `local_item` (`ServerId`, `Type`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_item_ServerId_ParentId` ON `local_item` (`ServerId`, `ParentId`)");
                // room_master_table keeps a single row with id 42 holding the schema identity
                // hash; INSERT OR REPLACE overwrites that row rather than adding one, and Room
                // reads it back on open to detect a schema that does not match.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9362fd21582a60a188578dda78c4e807')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the two entity tables are dropped; room_master_table survives and is
                // rewritten when createAllTables runs next.
                _db.execSQL("DROP TABLE IF EXISTS `offline_action`");
                _db.execSQL("DROP TABLE IF EXISTS `local_item`");
                // mCallbacks is null when no callbacks were registered, so every callback loop
                // checks it before iterating.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The open database is stored and the invalidation tracker set up on it before
                // user callbacks run, so the callbacks see a database whose change tracking is
                // already active.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The expected schema mirrors the CREATE statements: a primaryKeyPosition of 1
                // marks the key column and 0 marks all others, and notNull must match each NOT
                // NULL in the DDL.
                final HashMap<String, TableInfo.Column> _columnsOfflineAction = new HashMap<String, TableInfo.Column>(7);
                _columnsOfflineAction.put("ActionId", new TableInfo.Column("ActionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineAction.put("Date", new TableInfo.Column("Date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineAction.put("ItemId", new TableInfo.Column("ItemId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineAction.put("ServerId", new TableInfo.Column("ServerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineAction.put("PositionTicks", new TableInfo.Column("PositionTicks", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineAction.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineAction.put("UserId", new TableInfo.Column("UserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineAction = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesOfflineAction = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoOfflineAction = new TableInfo("offline_action", _columnsOfflineAction, _foreignKeysOfflineAction, _indicesOfflineAction);
                // TableInfo.read inspects the live table, and equals compares its columns, foreign
                // keys and indices. The first mismatch returns a failure describing both sides, so
                // local_item is not checked when offline_action already fails.
                final TableInfo _existingOfflineAction = TableInfo.read(_db, "offline_action");
                if (! _infoOfflineAction.equals(_existingOfflineAction)) {
                    return new RoomOpenHelper.ValidationResult(false, "offline_action(com.mb.android.sync.data.database.OfflineAction).\n"
                            + " Expected:\n" + _infoOfflineAction + "\n"
                            + " Found:\n" + _existingOfflineAction);
                }
                final HashMap<String, TableInfo.Column> _columnsLocalItem = new HashMap<String, TableInfo.Column>(19);
                _columnsLocalItem.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("ServerId", new TableInfo.Column("ServerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("ItemId", new TableInfo.Column("ItemId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("SyncJobItemId", new TableInfo.Column("SyncJobItemId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("LocalPath", new TableInfo.Column("LocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("Item", new TableInfo.Column("Item", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("Status", new TableInfo.Column("Status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("SyncGuid", new TableInfo.Column("SyncGuid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("Type", new TableInfo.Column("Type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("ParentId", new TableInfo.Column("ParentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("AlbumId", new TableInfo.Column("AlbumId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("SeasonId", new TableInfo.Column("SeasonId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("SeriesId", new TableInfo.Column("SeriesId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("MediaType", new TableInfo.Column("MediaType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("SortName", new TableInfo.Column("SortName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("IsFolder", new TableInfo.Column("IsFolder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("IndexNumber", new TableInfo.Column("IndexNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalItem.put("ParentIndexNumber", new TableInfo.Column("ParentIndexNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLocalItem = new HashSet<TableInfo.ForeignKey>(0);
                // Index names, uniqueness and column order must match the CREATE INDEX statements
                // exactly; changing one without the other makes validation fail on the next open.
                final HashSet<TableInfo.Index> _indicesLocalItem = new HashSet<TableInfo.Index>(3);
                _indicesLocalItem.add(new TableInfo.Index("index_local_item_ServerId_ItemId", true, Arrays.asList("ServerId", "ItemId")));
                _indicesLocalItem.add(new TableInfo.Index("index_local_item_ServerId_Type", false, Arrays.asList("ServerId", "Type")));
                _indicesLocalItem.add(new TableInfo.Index("index_local_item_ServerId_ParentId", false, Arrays.asList("ServerId", "ParentId")));
                final TableInfo _infoLocalItem = new TableInfo("local_item", _columnsLocalItem, _foreignKeysLocalItem, _indicesLocalItem);
                final TableInfo _existingLocalItem = TableInfo.read(_db, "local_item");
                if (! _infoLocalItem.equals(_existingLocalItem)) {
                    return new RoomOpenHelper.ValidationResult(false, "local_item(com.mb.android.sync.data.database.LocalItem).\n"
                            + " Expected:\n" + _infoLocalItem + "\n"
                            + " Found:\n" + _existingLocalItem);
                }
                // Reached only when both tables match, which lets Room go on to onOpen.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "9362fd21582a60a188578dda78c4e807", "5aec492398d6fdb3213838510844222a");
        // configuration.name is passed through unchanged; in SupportSQLiteOpenHelper a null name
        // gives an in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The tables listed must be the ones created in createAllTables; the empty maps reflect
        // that there are no FTS shadow tables or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_action","local_item");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder configuration allows
        // main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables are emptied or, on
            // failure, neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `offline_action`");
            _db.execSQL("DELETE FROM `local_item`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint runs after endTransaction, even when a delete threw, to flush the
            // write-ahead log. VACUUM cannot run inside a transaction, so it is skipped when this
            // call is nested in a transaction the caller still holds.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked locking: the fast path reads the volatile field without a lock, and the null
     * check is repeated inside synchronized so two threads never create two DAOs.
     */
    @Override
    public OfflineActionDao offlineActionDao() {
        if (_offlineActionDao != null) {
            return _offlineActionDao;
        } else {
            synchronized(this) {
                if(_offlineActionDao == null) {
                    _offlineActionDao = new OfflineActionDao_Impl(this);
                }
                return _offlineActionDao;
            }
        }
    }

    /**
     * Same lazy, double-checked creation as offlineActionDao, sharing the same lock on this
     * database object.
     */
    @Override
    public LocalItemDao localItemDao() {
        if (_localItemDao != null) {
            return _localItemDao;
        } else {
            synchronized(this) {
                if(_localItemDao == null) {
                    _localItemDao = new LocalItemDao_Impl(this);
                }
                return _localItemDao;
            }
        }
    }
}
