/*
 * Contract for a store reward: title, image link, description and a redeem link built for a given
 * guest id.
 */
package io.dalvimex.snappy.client.model;

import androidx.annotation.NonNull;

public interface StoreRewardItem {

    public String getTitle();

    public String getImageUrl();

    public String getDescription();

    public String getRedeemURL(@NonNull String guestId);
}
