package io.dalvimex.snappy.client.model.reward;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * What the server offers after a payment: stores nearby.
 */
public class PostPaymentInfo {
    @Nullable private List<RecommendedStore> storeList;

    @Nullable
    public List<RecommendedStore> getStoreList() {
        return storeList;
    }
}
