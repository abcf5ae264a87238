/*
 * Implements IJsonSerializer with one Gson instance that uses IsoDateAdapter for every Date.
 * Serializing writes dates in UTC with milliseconds. Deserializing returns null for null or empty
 * input and otherwise lets Gson build the requested class.
 */
package com.mb.android.apiinteraction.android;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.mb.android.model.serialization.IJsonSerializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSON through Gson. Field names are the JSON keys, enums are written by name, and dates are ISO
 * 8601 as the server writes them (up to seven fraction digits, UTC when no zone is given).
 */
public class GsonJsonSerializer implements IJsonSerializer {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new IsoDateAdapter())
            .create();

    @Override
    public String SerializeToString(Object obj) {
        return gson.toJson(obj);
    }

    @Override
    public <T> T DeserializeFromString(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    private static class IsoDateAdapter extends TypeAdapter<Date> {

        private static final Pattern ISO = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

        /**
         * SimpleDateFormat keeps state while parsing and formatting, so a new one is built for
         * each call instead of sharing one between threads.
         */
        private static SimpleDateFormat format(String pattern) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // Always written in UTC with exactly three fraction digits, for example
                // 2021-03-04T05:06:07.890Z.
                out.value(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(value));
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (in.peek() == JsonToken.NUMBER) {
                // A number is read as milliseconds since the epoch.
                return new Date(in.nextLong());
            }
            String text = in.nextString();
            Matcher matcher = ISO.matcher(text);
            // matches() needs the whole string to fit, so a bare date without a time part throws
            // IOException.
            if (!matcher.matches()) {
                throw new IOException("Not an ISO 8601 date: " + text);
            }
            // The fraction is padded or cut to milliseconds: .1234567 becomes 123, .5 becomes 500,
            // and no fraction becomes 000.
            String millis = ((matcher.group(2) == null ? "" : matcher.group(2)) + "000").substring(0, 3);
            // A missing zone and Z both become +0000; +02:00 becomes +0200 so that the Z pattern
            // can parse it, and +0530 passes unchanged.
            String zone = matcher.group(3) == null || matcher.group(3).equals("Z") ? "+0000" : matcher.group(3).replace(":", "");
            try {
                return format("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(matcher.group(1) + "." + millis + zone);
            } catch (ParseException e) {
                throw new IOException(e);
            }
        }
    }
}
