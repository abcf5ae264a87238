/*
 * Room type converters that store dates as epoch milliseconds, SyncJobStatus as its integer value,
 * and BaseItemDto as JSON text, each with a reverse method used when reading rows.
 */
package com.mb.android.sync.data.database;

import androidx.room.TypeConverter;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.data.SyncJobStatus;

import java.util.Date;

public class Converters {

    @TypeConverter
    public static Long dateToLong(Date date){
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date fromLong(Long value){
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Integer syncJobStatusToInteger(SyncJobStatus value){
        // A null status is written as None's integer rather than SQL NULL, so the Status column
        // does not hold NULL for a converted null status.
        return value == null ? SyncJobStatus.None.getValue() : value.getValue();
    }

    @TypeConverter
    public static SyncJobStatus fromInt(Integer value){
        return SyncJobStatus.fromValue(value);
    }

    @TypeConverter
    public static String itemToJson(BaseItemDto item){
        // Each call builds a new Gson-backed serializer, so every item written or read pays that
        // setup cost.
        IJsonSerializer jsonSerializer = new GsonJsonSerializer();
        return jsonSerializer.SerializeToString(item);
    }

    @TypeConverter
    public static BaseItemDto itemFromJson(final String json) {
        IJsonSerializer jsonSerializer = new GsonJsonSerializer();
        return jsonSerializer.DeserializeFromString(json, BaseItemDto.class);
    }

}
