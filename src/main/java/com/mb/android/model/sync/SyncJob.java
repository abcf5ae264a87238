/*
 * A server sync job, known here only by its numeric Id.
 */
package com.mb.android.model.sync;

public class SyncJob {
    public long Id;
}
