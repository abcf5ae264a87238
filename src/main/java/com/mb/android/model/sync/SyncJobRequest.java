package com.mb.android.model.sync;

/**
 * Asks the server to create a sync job for this device.
 */
public class SyncJobRequest {
    public String TargetId;
    public String[] ItemIds;
    public String ParentId;
    public String UserId;
    public boolean UnwatchedOnly;
    public boolean SyncNewContent;
    public int ItemLimit;
    public boolean Downloaded;
}
