/*
 * Three-step task contract: prepare, compute a nullable result from the params array, then receive
 * it.
 */
package io.dalvimex.snappy.client.service;

import androidx.annotation.Nullable;

public interface Task<T, V> {
    void onPreExecute();
    @Nullable V doInBackground(T[] params);
    void onPostExecute(@Nullable V result);
}
