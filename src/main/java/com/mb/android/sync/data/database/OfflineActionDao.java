/*
 * Room contract for offline_action: read every row of one server, insert one row, and delete rows
 * matched by their ActionId primary key.
 */
package com.mb.android.sync.data.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface OfflineActionDao {

    @Query("SELECT * FROM offline_action WHERE ServerId = :serverId")
    List<OfflineAction> getAllByServerId(String serverId);

    @Insert
    void insert(OfflineAction offlineAction);

    @Delete
    void delete(List<OfflineAction> offlineActions);
}
