package io.dalvimex.snappy.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.client.model.ErrorREST;

/**
 * Request callback, either success or failure for a certain type
 * @param <T> the type of the response object
 */
public interface SnappyRequestCallback<T>
{
    /**
     * Get's called when the request is failed
     * @param error An error object containing the error
     */
    void onError(@NonNull ErrorREST error);

    /**
     * Get's called when a request succeeds
     * @param response The response object returned from the server. Might be null.
     * @param headers headers included in the response
     * @param statusCode the HTTP status code
     */
    void onSuccess(@Nullable T response, @Nullable Header[] headers, int statusCode);
}
