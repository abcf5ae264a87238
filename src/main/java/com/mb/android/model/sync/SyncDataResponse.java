/*
 * Ids of local items to delete; the list starts empty rather than null.
 */
package com.mb.android.model.sync;

import java.util.ArrayList;
import java.util.List;

public class SyncDataResponse {
    public List<String> ItemIdsToRemove = new ArrayList<>();
}
