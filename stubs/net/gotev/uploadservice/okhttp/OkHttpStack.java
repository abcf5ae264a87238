/*
 * Stand-in (upload service library, see UploadServiceConfig): uploads go through this OkHttp
 * client.
 */
package net.gotev.uploadservice.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpStack {

    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
