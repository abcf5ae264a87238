/*
 * Checks that AndroidLocalDatabase keeps a LocalItem together with the BaseItemDto it wraps. The
 * item is built from server JSON and inserted, then found by server id and sync status and by the
 * async lookup on server and item id. An unknown id must answer null, and an undated item must
 * read back without a date.
 */
package com.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /**
     * get() waits for check() and rethrows any failure wrapped in an ExecutionException, so the
     * test fails with it.
     */
    @Test
    public void storesAnItemAndFindsItBySyncStatusAndAsync() throws Exception {
        // Room refuses the main thread, as the app's workers and bridges run off it.
        Executors.newSingleThreadExecutor().submit(() -> {
            check();
            return null;
        }).get();
    }

    private void check() throws Exception {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        AndroidLocalDatabase database = new AndroidLocalDatabase(app, AppLogger.getLogger(app));

        // DateCreated carries seven fractional digits of seconds, which tests the precision read
        // back below.
        BaseItemDto item = new GsonJsonSerializer().DeserializeFromString(
                "{\"Id\":\"i1\",\"ServerId\":\"s1\",\"Name\":\"Song\",\"Type\":\"Audio\",\"DateCreated\":\"2020-05-01T10:20:30.1234567Z\",\"ImageTags\":{\"Primary\":\"t1\"}}",
                BaseItemDto.class);
        LocalItem localItem = new LocalItem();
        localItem.setItem(item);
        localItem.ItemId = item.getId();
        localItem.ServerId = item.getServerId();
        localItem.LocalPath = "/music/song.mp3";
        localItem.Status = SyncJobStatus.Completed;
        database.insertLocalItem(localItem);

        // Status codes go in as their int values; get(0) expects at least the one inserted item.
        LocalItem found = database.getItemsBySyncStatus("s1", new int[]{SyncJobStatus.Completed.getValue()}).get(0);
        assertEquals("Song", found.getItem().getName());
        assertEquals("Audio", found.getType());
        // The fraction comes back as 123 ms, so storage keeps millisecond precision.
        assertEquals(1588328430123L, found.getDateCreated().getTime());
        // ImageTags is keyed by the ImageType enum, not by the JSON string.
        assertEquals("t1", found.getItem().getImageTags().get(com.mb.android.model.entities.ImageType.Primary));
        assertEquals("/music/song.mp3", database.getLocalItemAsync("s1", "i1").get(5, TimeUnit.SECONDS).LocalPath);
        // An unknown item id completes the future with null rather than failing.
        assertNull(database.getLocalItemAsync("s1", "other").get(5, TimeUnit.SECONDS));

        // An item the server sent without a creation date is stored and read back without one.
        LocalItem undated = new LocalItem();
        undated.setItem(new GsonJsonSerializer().DeserializeFromString("{\"Id\":\"i2\",\"ServerId\":\"s1\",\"Name\":\"Undated\"}", BaseItemDto.class));
        undated.ItemId = "i2";
        undated.ServerId = "s1";
        // This item has no status or local path set.
        database.insertLocalItem(undated);
        assertNull(database.getLocalItemAsync("s1", "i2").get(5, TimeUnit.SECONDS).getDateCreated());
    }
}
