package io.dalvimex.snappy.util;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A delegate for performing an operation on a change in internet or bluetooth status
 */
public interface SnappyBlockingViewControllerDelegate
{
    /**
     * Return true to take over the change; with false the controller updates the blocking view
     * itself.
     */
    boolean handleOnInternetStatusChange(boolean connected);

    boolean handleOnBluetoothStatusChange();

    @NonNull
    Context getDelegateContext();

    @NonNull
    Activity getDelegateActivity();

    /**
     * This is called only when the blocking view is added or removed, not when its message
     * switches between Bluetooth and internet.
     */
    void onBlockingViewShown();

    void onBlockingViewHidden();
}
