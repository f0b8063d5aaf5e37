/*
 * Central constants: server endpoints, activity and permission request codes, intent extra keys,
 * local broadcast actions and push category values, plus static helpers that build per-order,
 * per-customer and per-store URLs. Most endpoints derive from SERVER_DOMAIN, so changing it moves
 * them together. BASE_URL, IMAGE_BASE_URL, PRIVACY_URL, TERMS_URL, REFER_ROOT and SHARE_URL spell
 * their host out, so each needs its own edit.
 */
package io.dalvimex.snappy.util;

import android.net.Uri;

/**
 * Server endpoints and app-wide keys. Apart from the e-mail in resetPasswordEmail and
 * changePassword, which is encoded so that characters such as '+' or '&' reach the server intact,
 * the URL helpers concatenate their arguments as given, with no encoding or separator checks.
 */
public class AppConstants {
    public static final String APP_VERSION = "0.1";
    /**
     * SERVER_DOMAIN has no trailing slash, so every suffix joined to it starts with "/".
     */
    public static final String SERVER_DOMAIN = "https://service-host.example";
    public static final String STORE_LIST_URL = SERVER_DOMAIN + "/v1/dt/store/ids";
    public static final String STORE_DYNAMIC_INFO_URL = SERVER_DOMAIN + "/v1/rt/store/dynamicinfo";
    public static final String STORE_SEARCH_URL = SERVER_DOMAIN + "/v1/rt/store/search";
    public static final String PRIVACY_URL = "http://service-host.example/privacy.html";
    public static final String TERMS_URL = "http://service-host.example/termsofuse.html";
    public static final String USER_BY_TOKEN_URL = SERVER_DOMAIN + "/v1/customer/token";
    /**
     * Ends with a slash, so an id a caller appends becomes the next path segment; REWARDS,
     * ORDER_URL, USER_BASE, PAYMENT_BASE and STORE_BASE follow the same pattern.
     */
    public static final String LINE_UP_URL = SERVER_DOMAIN + "/v1/waitinglist/";
    public static final String SHOPPING_CART_URL = SERVER_DOMAIN + "/v1/order/shoppingcart";
    public static final String TAKEOUT_URL = SERVER_DOMAIN + "/v1/order/takeout";
    public static final String TAKEOUT_PAY_URL = SERVER_DOMAIN + "/v1/payment/pay/takeout";
    public static final String SEARCH_URL = SERVER_DOMAIN + "/v1/rt/store/query";
    public static final String REWARDS = SERVER_DOMAIN + "/v1/customer/rewards/";
    /**
     * These two private bases are reached only through getMobileVerificationURL and
     * getActivateMobileURL.
     */
    private  static final String MOBILE_VERIFICATION_BASE = SERVER_DOMAIN+"/v1/customer/sms/";
    private  static final String MOBILE_ACTIVATION_BASE = SERVER_DOMAIN+"/v1/customer/activate/";

    /**
     * Equals SERVER_DOMAIN + "/v1" as written, but the host is spelled out, so it will not follow
     * a change to SERVER_DOMAIN.
     */
    public static final String BASE_URL = "https://service-host.example" + "/v1";
    public static final String ORDER_URL = SERVER_DOMAIN + "/v1/order/";
    public static final String LINE_UP_JOIN_URL = SERVER_DOMAIN + "/v1/waitinglist/join";
    public static final String LOGIN_URL = SERVER_DOMAIN + "/v1/customer/login";
    public static final String EXTERNAL_LOGIN_URL = SERVER_DOMAIN + "/v1/customer/login/external";

    /**
     * Request codes run from 2 to 57 and are matched by value when results come back; 17 is used
     * by both PERMISSIONS_REQUEST_CALL_STORE and INTENT_REQUEST_CODE_LINEUP, so a new code should
     * take an unused value such as 58.
     */
    public static final int INTENT_REQUEST_CODE_LOGIN = 2;
    public static final int INTENT_REQUEST_CODE_REGISTER = 3;
    public static final int INTENT_REQUEST_CODE_CONFIGURE_ITEM = 4;
    public static final int INTENT_REQUEST_CODE_PAYMENT_LIST = 5;
    public static final int INTENT_REQUEST_CODE_ADD_PAYMENT = 6;
    public static final int INTENT_REQUEST_CODE_EDIT_USER_PROFILE = 7;
    public static final int INTENT_REQUEST_IMAGE_CAPTURE = 8;
    public static final int INTENT_REQUEST_PICK_IMAGE = 9;
    public static final int PERMISSIONS_REQUEST_CALL_STORE = 17;
    public static final int INTENT_REQUEST_SELECT_PAYMENT = 10;
    public static final int INTENT_REQUEST_TABLE_SELECT = 11;
    public static final int INTENT_REQUEST_GOOGLE_SIGIN = 12;
    public static final int INTENT_REQUEST_LOAD_MASKED_WALLET = 13;
    public static final int INTENT_REQUEST_LOAD_FULL_WALLET = 14;
    public static final int INTENT_REQUEST_FORGET_PASSWORD = 15;
    public static final int INTENT_REQUEST_RESET_PASSWORD = 16;
    public static final int INTENT_REQUEST_CODE_LINEUP = 17;
    public static final int INTENT_REQUEST_CODE_LINEUP_DETAIL = 18;
    public static final int INTENT_REQUEST_CODE_SCAN_QRCODE = 19;
    public static final int INTENT_REQUEST_CODE_SYSTEM_STORE_SEARCH = 20;
    public static final int INTENT_REQUEST_CODE_SYSTEM_STORE_FILTER = 21;
    public static final int INTENT_REQUEST_CODE_SCAN_STORE_QRCODE = 22;
    public static final int INTENT_REQUEST_CODE_RESERVATION = 23;
    public static final int INTENT_REQUEST_CODE_RESERVATION_DETAIL = 24;
    public static final int INTENT_REQUEST_CODE_MENU_SEARCH = 25;
    public static final int INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION = 26;
    public static final int INTENT_REQUEST_CODE_DELIVERY = 27;
    public static final int INTENT_REQUEST_CODE_PAY_ORDER = 28;
    public static final int INTENT_REQUEST_CODE_ORDER_FEEDBACK = 29;
    public static final int INTENT_REQUEST_CODE_SCAN_CARD = 30;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_RESERVATION = 31;
    public static final int INTENT_REQUEST_CODE_REGISTER_FOR_RESERVATION = 32;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_LINEUP = 33;
    public static final int INTENT_REQUEST_CODE_REGISTER_FOR_LINEUP = 34;
    public static final int INTENT_REQUEST_CODE_SHOPPING_CART = 35;
    public static final int INTENT_REQUEST_CODE_CAMERA_PERMISSION = 36;
    public static final int INTENT_REQUEST_CODE_LOGIN_FROM_3PP = 37;
    public static final int INTENT_REQUEST_CODE_MOBILE_VALIDATION = 38;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE = 39;
    public static final int INTENT_REQUEST_CODE_CHOOSE_DINING_MODE = 40;
    public static final int INTENT_REQUEST_CODE_SCAN_STORE_QRCODE_FOR_ORDER_SUBMIT = 41;
    public static final int INTENT_REQUEST_CODE_ORDER_BONUS = 42;
    public static final int INTENT_REQUEST_CODE_ORDER_AHEAD_INFO = 43;
    public static final int INTENT_REQUEST_CODE_DELETE_ORDER_ITEM = 44;
    public static final int INTENT_REQUEST_CODE_MENU_ITEM_DETAIL = 45;
    public static final int INTENT_REQUEST_CODE_REWARDS_ITEM_DETAIL = 46;
    public static final int INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL = 47;
    public static final int INTENT_REQUEST_CODE_ORDER_HISTORY_LIST = 48;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_COUPON = 49;
    public static final int INTENT_REQUEST_CODE_STORE_FEEDBACK = 50;
    public static final int INTENT_REQUEST_CODE_SELECT_ADDRESS = 51;
    public static final int INTENT_REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION = 52;
    public static final int INTENT_REQUEST_CODE_FINE_LOCATION_PERMISSION = 53;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_REWARDS_SHARE = 54;
    public static final int INTENT_REQUEST_CODE_COUPON_DETAILS = 55;
    public static final int INTENT_REQUEST_CODE_SELECT_STORE = 56;
    public static final int INTENT_REQUEST_CODE_COUPON_CONFIGURATION = 57;

    public static final String INTENT_LOGIN_FROM_MAIN = "fromMain";
    public static final String INTENT_REGISTRATION_USER = "user";

    public static final String GOOGLE = "GOOGLE";
    public static final String FACEBOOK = "FACEBOOK";

    /**
     * Unlike the constants around them, these five are not final, so any code can reassign them at
     * run time.
     */
    public static String REFER_ROOT = "https://service-host.example/al/gp/refer";
    public static String OLD_SCAN_PATH = "/app/scan/";
    public static String SCAN_PATH = "/al/gp/scan/";
    public static String WEB_SCAN_PATH = "/owa/snappy/al/";
    public static String SHARE_URL = "https://service-host.example/al/gp/share";

    //Context loaded broadcast
    public static final String CONTEXT_LOADED_EVENT = "Context_Loaded_Event";
    /**
     * SnappyFirebaseMessagingService sends ORDER_UPDATE_EVENT, LINEUP_UPDATE_EVENT and
     * SERVICE_UPDATE_EVENT as LocalBroadcastManager actions, so a receiver must register with the
     * identical string.
     */
    public static final String ORDER_UPDATE_EVENT = "Order_Update_Event";

    public static final String LINEUP_UPDATE_EVENT = "LINEUP_Update_Event";

    public static final String SERVICE_UPDATE_EVENT = "Service_Update_Event";

    public static final String BEACON_TABLE_UPDATE_EVENT = "BeaconTableUpdate";

    public static final String BEACON_STORE_UPDATE_EVENT = "BeaconStoreUpdate";

    /**
     * These must equal the "category" value in push data; SnappyFirebaseMessagingService switches
     * on them, so changing one here silently stops that routing.
     */
    public static final String EVENT_CATEGORY_ORDER_ACCEPT = "ORDER_ACCEPT";
    public static final String EVENT_CATEGORY_ORDER_REJECT = "ORDER_REJECT";

    public static final String EVENT_CATEGORY_DELETE_LINEUP = "DELETE_LINEUP";
    public static final String EVENT_CATEGORY_LINEUP_READY_BE_SEATED = "LINEUP_READY_BE_SEATED";

    public static final String EVENT_CATEGORY_COMPLETE_SERVICE_REQUEST = "COMPLETE_SERVICE_REQUEST";

    public static final String EVENT_CATEGORY_BROADCAST = "BROADCAST";

    public static final String CRASH_REPORT = SERVER_DOMAIN + "/v1/system/crashreport/";

    public static final String IMAGE_BASE_URL = "http://service-host.example/v1";
    public static final String USER_BASE = SERVER_DOMAIN+"/v1/customer/";

    public static final String CP_BASE = SERVER_DOMAIN + "/v1/cp";

    public static final String DEEP_LINK_URL = SERVER_DOMAIN + "/v1/system/deeplink";

    private static final String RT_BASE = SERVER_DOMAIN + "/v1/rt";

    private static final String PAYMENT_BASE = SERVER_DOMAIN + "/v1/payment/";
    public static final String STORE_BASE = SERVER_DOMAIN+"/v1/rt/store/";

    /**
     * The value is in seconds; APIs that take milliseconds need it multiplied by 1000.
     */
    public static final long CONTEXT_EXPIRE_TIME_IN_SECONDS = 7200;//60 * 60 * 2

    /**
     * STORE_BASE ends with "/", so storeId "7" gives SERVER_DOMAIN + "/v1/rt/store/7".
     */
    public static String getStoreURL(String storeId) {
        return STORE_BASE + storeId;
    }

    public static String getAddSubOrderURL(String orderId) {
        // Example: orderId "42" gives SERVER_DOMAIN + "/v1/order/42/subOrderList/", keeping the
        // trailing slash.
        return ORDER_URL + orderId + "/subOrderList/";
    }

    public static String getOrderURL (String orderID) {
        return ORDER_URL + orderID;
    }

    /**
     * Each payment helper puts the order id between PAYMENT_BASE and an action word; "42" here
     * gives SERVER_DOMAIN + "/v1/payment/42/payrequest".
     */
    public static String getOfflinePayURL(String orderId) {
        return PAYMENT_BASE + orderId + "/payrequest";
    }

    public static String getCheckoutURL(String orderId) {
        return PAYMENT_BASE + orderId + "/checkout";
    }

    public static String getPayURL(String orderId) {
        return PAYMENT_BASE + orderId +"/pay";
    }

    public static String getEmailBillURL(String orderId) {
        return PAYMENT_BASE + orderId +"/emailbill";
    }

    public static String getRatingURL(String orderId) {
        return PAYMENT_BASE + orderId +"/rating";
    }

    public static String getLoginUrlWithHash(String hash) {
        // Builds the same prefix as LOGIN_URL, then "/hash/" and the hash, but spells the path out
        // instead of reusing LOGIN_URL.
        return SERVER_DOMAIN + "/v1/customer/login" + "/hash/" + hash;
    }

    public static String getMobileVerificationURL(String customerID) {
        return MOBILE_VERIFICATION_BASE + customerID;
    }

    public static String getActivateMobileURL(String customerID, String activateCode) {
        // customerID "c1" with code "9X" gives SERVER_DOMAIN + "/v1/customer/activate/c1/9X".
        return MOBILE_ACTIVATION_BASE + customerID + "/" + activateCode;
    }

    public static String getUpdateUserURL(String customerID) {
        return USER_BASE + customerID;
    }

    public static String getChangeProfileImageURL(String customerID) {
        // Built on getUpdateUserURL, so it yields USER_BASE + id + "/picture" and follows any
        // change to that method.
        return getUpdateUserURL(customerID) + "/picture";
    }

    public static String addPaymentMethodURL(String customerID) {
        return USER_BASE + customerID + "/paymentmethod";
    }

    public static String getPaymentMethodURL(String customerId) {
        return USER_BASE + customerId + "/paymentmethod";
    }

    public static String getDeletePaymentMethodURL(String customerId, String paymentMethodId) {
        return USER_BASE + customerId + "/paymentmethod/" + paymentMethodId;
    }

    /**
     * Ends in "/profileImage", a different path from the "/picture" that getChangeProfileImageURL
     * builds.
     */
    public static String uploadProfileImageURL(String customerId) {
        return USER_BASE + customerId + "/profileImage";
    }

    public static String resetPasswordEmail(String email) {
        return SERVER_DOMAIN + "/v1/customer/forgotpassword?email=" + Uri.encode(email);
    }

    public static String changePassword(String email) {
        return SERVER_DOMAIN + "/v1/customer/changepassword?email=" + Uri.encode(email);
    }

    public static String customerRewards(String customerId) {
        // Gives SERVER_DOMAIN + "/v1/customer/rewards/{id}/profile", the same prefix as REWARDS,
        // with "rewards/" placed before the id.
        return USER_BASE + "rewards/" + customerId + "/profile";
    }

    public static String redeemPoints(String customerId) {
        return USER_BASE + "rewards/" + customerId + "/conversion";
    }

    public static String userAction() {
        // Returns a bare relative segment with no host, so the caller must join it to a base URL.
        return "userAction/";
    }

    public static String getRefreshUserUrl(String customerId) {
        // Returns the same string as getUpdateUserURL for the same id.
        return USER_BASE + customerId;
    }

    public static String postPaymentURL(String orderId) {
        return PAYMENT_BASE + orderId + "/postpaymentinfo";
    }
}
