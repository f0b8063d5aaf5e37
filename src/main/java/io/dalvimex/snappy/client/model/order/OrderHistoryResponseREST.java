package io.dalvimex.snappy.client.model.order;

import androidx.annotation.Nullable;

/**
 * One page of the user's order history. pageNumber is 1-based, so the page starts at
 * (pageNumber - 1) * pageSize of totalSize orders.
 */
public class OrderHistoryResponseREST {
    @Nullable public OrderHistoryREST[] currentPage;
    public int totalSize;
    public int pageNumber;
    public int pageSize;
}
