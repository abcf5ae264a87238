package com.mb.android.model.sync;

import java.util.List;

/**
 * The items this device holds, so the server can answer which of them to remove.
 */
public class SyncDataRequest {
    public String TargetId;
    public List<String> LocalItemIds;

    public SyncDataRequest(String targetId, List<String> localItemIds) {
        TargetId = targetId;
        LocalItemIds = localItemIds;
    }
}
