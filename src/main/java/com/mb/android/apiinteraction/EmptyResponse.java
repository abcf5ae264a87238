/*
 * Callback for requests that succeed without a payload. Errors always pass to an optional wrapped
 * callback, but success reaches it only if that callback is itself an EmptyResponse.
 */
package com.mb.android.apiinteraction;

public class EmptyResponse implements IResponse {

    private IResponse innerResponse;

    public EmptyResponse() {

    }

    public EmptyResponse(IResponse inner) {

        this.innerResponse = inner;
    }

    @Override
    public void onError(Exception ex) {

        if (innerResponse != null)
            innerResponse.onError(ex);
    }

    public void onResponse() {

        triggerInnerResponse();
    }

    protected void triggerInnerResponse() {

        if (innerResponse != null) {
            if (innerResponse instanceof EmptyResponse) {
                ((EmptyResponse)innerResponse).onResponse();
            }
        }
    }
}
