/*
 * Wraps the SyncJob returned when a sync job is created.
 */
package com.mb.android.model.sync;

public class SyncJobCreationResult {
    public SyncJob Job;
}
