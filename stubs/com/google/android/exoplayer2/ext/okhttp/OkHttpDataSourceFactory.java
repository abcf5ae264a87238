/*
 * Stand-in: ExoPlayer's OkHttp extension factory, which no registry serves at this version. It
 * hands on to the served DefaultHttpDataSource, which uses the process-wide TLS settings that
 * CertificateManager installs; the OkHttp client itself is not used.
 */
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.Call;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final String userAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(defaultRequestProperties.getSnapshot())
                .createDataSource();
    }
}
