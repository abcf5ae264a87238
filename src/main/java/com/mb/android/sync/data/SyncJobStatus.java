/*
 * Lists the states of a sync job, each tied to an integer code from -1 for None up to 6 for
 * Failed, with fromValue turning a code back into its state.
 */
package com.mb.android.sync.data;

public enum SyncJobStatus {

    None(-1),
    Queued(0),
    Converting(1),
    ReadyToTransfer(2),
    Transferring(3),
    Completed(4),
    CompletedWithError(5),
    Failed(6);

    private int intValue;
    SyncJobStatus(int value) {
        intValue = value;
    }

    public static SyncJobStatus fromValue(Integer val) {

        // Linear search over all values; an unknown code returns null, and a null val fails when
        // unboxed for the comparison.
        for (SyncJobStatus jobStatus : SyncJobStatus.values()) {

            if (jobStatus.getValue() == val) {

                return jobStatus;
            }
        }

        return null;
    }

    public int getValue() {
        return intValue;
    }
}
