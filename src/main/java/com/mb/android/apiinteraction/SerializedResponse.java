/*
 * Adapts a string callback to a typed one: the JSON text is deserialized into the given class and
 * passed to the wrapped Response, and any failure goes to that Response's onError.
 */
package com.mb.android.apiinteraction;

import com.mb.android.model.serialization.IJsonSerializer;

public class SerializedResponse<T> extends Response<String> {

    private final IJsonSerializer jsonSerializer;
    /**
     * This field is separate from the private innerResponse in Response, which stays null here, so
     * all forwarding goes through this one.
     */
    private final Response<T> innerResponse;
    private final Class type;

    public SerializedResponse(Response<T> outerResponse, IJsonSerializer jsonSerializer, Class type) {
        this.innerResponse = outerResponse;
        this.jsonSerializer = jsonSerializer;
        this.type = type;
    }

    @Override
    public void onError(Exception ex) {
        innerResponse.onError(ex);
    }

    @Override
    public void onResponse(String jsonString) {
        try{
            T result = (T) jsonSerializer.DeserializeFromString(jsonString, type);
            onSerializedResponse(result);
        }
        catch (Exception ex){
            // This also catches exceptions thrown by the wrapped callback's own onResponse, which
            // then end up in its onError.
            innerResponse.onError(ex);
        }
    }

    protected void onSerializedResponse(T result) {
        innerResponse.onResponse(result);
    }
}
