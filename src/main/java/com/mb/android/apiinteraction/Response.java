/*
 * Base callback for a typed result. Errors go to an optional wrapped callback, while onResponse
 * ignores the value and only signals success to a wrapped EmptyResponse; subclasses override
 * onResponse to use the result.
 */
package com.mb.android.apiinteraction;

public class Response<T> implements IResponse {

    private IResponse innerResponse;

    public Response() {

    }
    public Response(IResponse inner) {

        this.innerResponse = inner;
    }

    @Override
    public void onError(Exception ex) {

        if (innerResponse != null)
            innerResponse.onError(ex);
    }

    public void onResponse(T result) {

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
