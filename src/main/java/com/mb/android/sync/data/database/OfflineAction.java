/*
 * Room entity for the offline_action table, whose ActionId is assigned by the database, with
 * PositionTicks allowed to be null.
 */
package com.mb.android.sync.data.database;

import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "offline_action")
public class OfflineAction {

    @PrimaryKey(autoGenerate = true)
    public int ActionId;
    public long Date;
    public String ItemId;
    public String ServerId;
    @Nullable
    public Long PositionTicks = null;
    public int Type;
    public String UserId;
}
