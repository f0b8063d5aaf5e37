package io.dalvimex.snappy.client.model.lineup;

import androidx.annotation.Nullable;

/**
 * Request body for joining a store's waiting line.
 */
public class LineupREST {
    public int numberOfGuests;
    public String customerName;
    public String telephone;
    @Nullable public String cpAdditionalRequest;
    /** Only set for a signed-in user. */
    @Nullable public String customerId;
    @Nullable public String deviceToken;
}
