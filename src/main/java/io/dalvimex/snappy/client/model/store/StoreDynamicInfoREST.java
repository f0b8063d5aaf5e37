package io.dalvimex.snappy.client.model.store;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import io.dalvimex.snappy.R;

/**
 * Live state of a store: how many parties are waiting in line, in all and per table category
 * (keyed by TableCategorySetting.code).
 */
public class StoreDynamicInfoREST {
    public int lineSize;
    @NonNull
    public Map<String, Integer> tableLineup = new HashMap<>();

    public int getParties() {
        return lineSize;
    }

    @NonNull
    public String getStoreWaitInfoAsString(@NonNull Context context) {
        if (lineSize <= 0) {
            return context.getString(R.string.store_no_wait);
        }
        return context.getResources().getQuantityString(R.plurals.store_parties_waiting, lineSize, lineSize);
    }
}
