/*
 * General one-method callback that delivers a possibly null value.
 */
package io.dalvimex.snappy.util;

import androidx.annotation.Nullable;

public interface Callback<T> {
    void onCallback(@Nullable T data);
}
