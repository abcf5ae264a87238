/*
 * Provides one lazily created Room database for the OfflineAction and LocalItem entities, with a
 * DAO for each, from which the facade takes both. Schema version 3 is reached from version 2 by an
 * explicit migration; any other upgrade path drops and rebuilds the data.
 */
package com.mb.android.sync.data.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = { OfflineAction.class, LocalItem.class }, version = 3)
@TypeConverters({ Converters.class })
abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    private static final String DATABASE_NAME = "offline_action_db";

    public abstract LocalItemDao localItemDao();
    public abstract OfflineActionDao offlineActionDao();

    // Synchronized so concurrent first calls create only one instance; the application context
    // keeps the instance from holding on to the caller's context.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room
                    .databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                    .addMigrations(
                            new Migration(2, 3) {
                                @Override
                                public void migrate(@NonNull SupportSQLiteDatabase database) {
                                    database.execSQL("ALTER TABLE local_item ADD COLUMN SortName TEXT");
                                    database.execSQL("ALTER TABLE local_item ADD COLUMN IndexNumber INTEGER");
                                    database.execSQL("ALTER TABLE local_item ADD COLUMN ParentIndexNumber INTEGER");
                                }
                            }
                    )
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }
}
