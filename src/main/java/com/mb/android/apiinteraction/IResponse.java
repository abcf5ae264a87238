/*
 * Error side shared by Response and EmptyResponse callbacks.
 */
package com.mb.android.apiinteraction;

public interface IResponse {
    void onError(Exception ex);
}
