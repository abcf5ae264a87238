/*
 * Sends HTTP requests through the application's shared OkHttp client, hands the body back as a
 * string to a Response callback, and cancels calls by tag. getString builds the request from an
 * HttpRequest, enqueues it, and later delivers either the body or an error on OkHttp's callback
 * thread. Errors raised while the request is being built, such as an unparseable URL, are caught
 * and sent to the same callback's onError. A tag passed to getString lets cancelRequestsWithTag
 * cancel that request later, whether it is still queued or already running.
 */
package com.mb.android.apiinteraction;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.mb.android.MainApp;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.model.logging.ILogger;
import com.mb.android.tangible.DotNetToJavaStringHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

import org.jetbrains.annotations.NotNull;

public class RequestHelper {
    /**
     * Cancels requests by tag
     */
    public static void cancelRequestsWithTag(Context context, ILogger logger, String tag) {

        logger.Debug("Canceling requests with tag %s", tag);
        OkHttpClient client = ((MainApp)context.getApplicationContext()).getOkHttpClient();

        // Untagged calls have a null tag, which never equals tag. The tag argument itself must be
        // non-null.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag()))
                call.cancel();
        }
        // The dispatcher keeps queued and running calls in separate lists, so both are scanned.
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag()))
                call.cancel();
        }
    }

    public static void getString(Context context, HttpRequest options, ILogger logger, final Response<String> response) {
        // Sends the request without a tag, so cancelRequestsWithTag cannot reach it.
        getString(context, options, logger, null, response);
    }

    public static void getString(final Context context,
                                 HttpRequest options,
                                 ILogger logger,
                                 @Nullable String requestTag,
                                 final Response<String> response) {

        // Catches synchronous failures, such as the IllegalArgumentException for an invalid URL or
        // one thrown by OkHttp while it builds the request. The caller then gets these through
        // onError instead of as a thrown exception.
        try {
            getStringInternal(context, options, logger, response,  requestTag);
        } catch (Exception ex) {
            logger.ErrorException("Error sending request", ex);
            response.onError(ex);
        }
    }

    private static void getStringInternal(final Context context, HttpRequest options, final ILogger logger, final Response<String> response, @Nullable String requestTag)
            throws IllegalArgumentException {

        String url = options.getUrl();

        logger.Debug("Getting response stream from %s", url);

        OkHttpClient client = ((MainApp)context.getApplicationContext()).getOkHttpClient();
        HttpUrl httpUrl = HttpUrl.parse(url);

        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL, for
        // example "server/path" with no scheme.
        if (httpUrl == null) {
            logger.Error("RequestHelper.getString Error: Invalid URL: %s", url);
            throw new IllegalArgumentException(String.format("Invalid URL %s", url));
        }

        // FORCE_NETWORK bypasses the HTTP cache, so every call goes to the server.
        Request.Builder requestBuilder = new Request.Builder()
                .url(httpUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Accept", "application/json");

        if (!TextUtils.isEmpty(requestTag))
            requestBuilder.tag(requestTag);

        // header() replaces any value already set under that name, so headers from options
        // override the default Connection and Accept values set above.
        for (String key : options.getRequestHeaders().keySet()) {
            requestBuilder.header(key, options.getRequestHeaders().get(key));
        }
        // This is applied after the custom headers, so an explicit content type overrides a
        // Content-Type entry in the headers map.
        if (!DotNetToJavaStringHelper.isNullOrEmpty(options.getRequestContentType()))
            requestBuilder.header("Content-Type", options.getRequestContentType());

        RequestBody requestBody = null;
        String requestContent = options.getRequestContent();
        // Request content is sent as UTF-8 bytes. An empty string still produces a body, just an
        // empty one.
        if (requestContent != null) {
            requestBody = RequestBody.create(requestContent.getBytes(StandardCharsets.UTF_8));
        } else if (HttpMethod.requiresRequestBody(options.getMethod().toUpperCase())) {
            // If the request requires a body, but the request hasn't specifed one, passes an empty one by default.
            requestBody = RequestBody.create(new byte[0]);
        }

        // OkHttp throws IllegalArgumentException for a body on GET or HEAD, and getString's catch
        // turns that into onError. A POST without content gets the empty body created above.
        requestBuilder.method(options.getMethod(), requestBody);
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                logger.ErrorException(String.format("Error sending request to %s", call.request().url().toString()), e);
                response.onError(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull okhttp3.Response res) throws IOException {
                // try-with-resources closes the body on every path after it has been read.
                try (ResponseBody body = res.body()) {
                    if (!res.isSuccessful()) {
                        if (body == null) {
                            // onFailure is called directly so HTTP errors are logged with the URL
                            // and delivered to onError, just like transport failures.
                            onFailure(call, new IOException("Unexpected code " + res));
                            return;
                        }
                        // The message for an error response also includes the server's body text.
                        onFailure(call, new IOException("Unexpected code " + res + "\n" + body.string()));
                    } else if (body != null) {
                        response.onResponse(body.string());
                    } else {
                        onFailure(call, new IOException("Unexpected null response body " + res));
                    }
                } catch (IOException ex) {
                    // An IOException raised while reading the body is handled like a transport
                    // failure.
                    onFailure(call, ex);
                } catch (Exception ex) {
                    // Any other exception is logged and sent to onError, including one thrown by
                    // the callback's own onResponse.
                    logger.ErrorException("Error sending request", ex);
                    response.onError(ex);
                }
            }
        });
    }
}
