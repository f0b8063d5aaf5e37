package io.dalvimex.snappy.client.model;

import androidx.annotation.Nullable;

/**
 * Deferred deep link from the server. When linkUrl is set it is parsed like an opened link;
 * otherwise the explicit fields are used (see ExternalLinkCommand).
 */
public class DeeplinkCommand {
    public enum DEEPLINK_TYPE {
        UNKNOWN, STORE, LINEUP, DISH, REFER, SCAN, PASSWORD_RESET
    }

    @Nullable public String linkUrl;
    @Nullable public DEEPLINK_TYPE type;
    @Nullable public String promoCode;
    @Nullable public String storeId;
    @Nullable public String lineupCode;
    @Nullable public String menuCode;
    @Nullable public String itemCode;
}
