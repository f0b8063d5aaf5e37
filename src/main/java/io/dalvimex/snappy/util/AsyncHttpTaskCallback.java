/*
 * Callback for an HTTP result: a nullable response, the headers and the status code.
 */
package io.dalvimex.snappy.util;

import androidx.annotation.Nullable;

import cz.msebera.android.httpclient.Header;

public interface AsyncHttpTaskCallback<T> {
    void onCallback(@Nullable T response, @Nullable Header[] headers, int statusCode);
}
