package io.dalvimex.snappy.client.model.store;

import androidx.annotation.Nullable;

/**
 * A news item for a group or store, with title, content, image and an optional action that has its
 * own type. The shared PLACE_HOLDER instance marks an empty slot and is recognised by identity.
 */
public class StoreNewsREST {

    public static final StoreNewsREST PLACE_HOLDER = new StoreNewsREST();


    public String uuId;

    @Nullable
    public String title;

    @Nullable
    public String content;

    @Nullable
    public String imgUrl;

    @Nullable
    public String groupId;

    @Nullable
    public String storeId;


    @Nullable
    public NEWS_ACTION_TYPE type;

    public static class NewsAction {

        @Nullable
        public String actionTitle;

        @Nullable
        public String actionDescription;

        @Nullable
        public String actionUrl;



        /**
         * Starts as UNKNOWN for an action built without a type.
         */
        @Nullable
        public NEWS_ACTION_TYPE actionType = NEWS_ACTION_TYPE.UNKNOWN;
    }

    public enum NEWS_ACTION_TYPE {
        STORE_NEWS, DISH_NEWS, UNKNOWN, SHARE, COUPON, EXTERNAL_URL
    }

    @Nullable
    public NewsAction action;

    public boolean isPlaceHolder() {
        // Checks identity, so only the PLACE_HOLDER instance itself counts; another item with the
        // same empty fields does not.
        return this == PLACE_HOLDER;
    }
}
