/*
 * Holds a response body stream together with its content type and length.
 */
package com.mb.android.apiinteraction;

import java.io.InputStream;

public class ResponseStreamInfo {
    public InputStream Stream;
    public String ContentType;
    public long ContentLength;
}
