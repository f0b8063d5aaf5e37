/*
 * Callback that hands back one possibly null result when work finishes.
 */
package io.dalvimex.snappy.util;

import androidx.annotation.Nullable;

public interface AsyncTaskCallback<T> {
    void onCallback(@Nullable T response);
}
