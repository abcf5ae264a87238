package com.mb.android.model.serialization;

public interface IJsonSerializer {

    String SerializeToString(Object obj);

    /**
     * Returns null for null or empty text.
     */
    <T> T DeserializeFromString(String json, Class<T> type);
}
