package com.mb.android.apiinteraction.tasks;

/**
 * An interface to report progress and cancellation
 */
public interface IProgress<T> {
    /**
     * Called with each intermediate value of type T while work runs.
     */
    public void report(T obj);
    public void reportCancelled();
    public void reportError(Exception ex);
    public void reportComplete(String errorMessage);
}
