/*
 * Gathers store ids under one group id, together with shared features, settings and a wechat key.
 * Features start as the shared StoreFeatures.EMPTY, and settings start as a new
 * StoreREST.StoreSettings.
 */
package io.dalvimex.snappy.client.model.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class StoreGroup {

    String groupId;

    private boolean dataShared = true;

    @Nullable
    public String wechatKey;

    @NonNull
    public StoreFeatures features = StoreFeatures.EMPTY;

    @NonNull
    private List<String> storeIds = new ArrayList<>();

    public StoreREST.StoreSettings settings = new StoreREST.StoreSettings();

}
