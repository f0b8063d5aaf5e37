/*
 * Exposes the backend's REST endpoints as static methods that take Android callbacks. Each public
 * method builds a SnappyRequest from a URL, query parameters, a Gson or hand-built JSON body, a
 * store id, a user and a language code. Most then pass it to genericGet, genericPost or
 * genericDelete, often through adapter overloads that turn a success-plus-error callback pair into
 * one SnappyRequestCallback. The core methods attach the headers from buildHeaders and send the
 * call. On a 2xx reply they copy any Authorization header onto the request's user and parse the
 * body into the requested type, and they route other replies through handleResponseFailure. Every
 * request goes through one of the two static clients, so their settings are shared by the whole
 * app.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.CrashReport;
import io.dalvimex.snappy.client.model.DeeplinkCommand;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.GuestTag;
import io.dalvimex.snappy.client.model.UpdateResultREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.lineup.LineupREST;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryResponseREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.rating.StoreRating;
import io.dalvimex.snappy.client.model.reservation.CPReservationUpdateRequest;
import io.dalvimex.snappy.client.model.reservation.ReservationREST;
import io.dalvimex.snappy.client.model.reservation.ReservationTimeSlotsREST;
import io.dalvimex.snappy.client.model.reward.CustomerRewards;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.PostPaymentInfo;
import io.dalvimex.snappy.client.model.reward.RewardTransaction;
import io.dalvimex.snappy.client.model.reward.RewardsOptionREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.shoppingcart.CheckoutREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethod;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.client.model.shoppingcart.RatingREST;
import io.dalvimex.snappy.client.model.store.StoreDynamicInfoREST;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.store.StoreNewsREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.StoreSearch;
import io.dalvimex.snappy.client.model.user.UserQRCode;
import io.dalvimex.snappy.client.model.user.UserREST;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnappyRESTClient {

    private static final String LOG_TAG = SnappyRESTClient.class.getSimpleName();

    /**
     * Header name callers can pass to getHeaderIntValue together with the headers handed to an
     * AsyncHttpTaskCallback or SnappyRequestCallback; nothing in this class reads it itself.
     */
    public static final String HTTP_HEADER_COLLECTION_COUNT = "Response-Size";


    /**
     * Shared asynchronous client used by every method here unless it passes syncClient explicitly,
     * so the timeout set in the static block below applies to all of those calls at once.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Blocking client: a request sent through it has completed, and its response handler has run,
     * before the get or post call returns. It must therefore not be used from the main thread,
     * where Android forbids network access. No timeout is set on it here, so it keeps the library
     * default.
     */
    private static SyncHttpClient syncClient;

    static {
        // 60000 ms, that is 60 seconds, applied to the shared async client only; syncClient is
        // created right after without any timeout call.
        client.setTimeout(60000);
        syncClient = new SyncHttpClient();
    }

    /**
     * Calls the library client directly instead of genericGet, so none of the headers from
     * buildHeaders are sent and failures bypass handleResponseFailure. Success expects the reply
     * body to be a JSON array of ids.
     */
    public static void getAllStoreIds(final Context context, final AsyncTaskCallback<String[]> successCallback, final AsyncTaskCallback<String> errorCallback) {
        client.get(context, "https://api.tablehop.example/v1/dt/store/ids", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                // The result array is sized from the JSON array up front, so an element that
                // throws while being read leaves a null at its index instead of shortening the
                // result. For example, a three-element reply always yields three slots.
                String[] ids = new String[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    try {
                        ids[i] = response.getString(i);
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                successCallback.onCallback(ids);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // The cause goes only to the log; the caller receives a fixed localized message,
                // with neither the status code nor the server's body.
                Log.e(LOG_TAG, "Unable to retrieve store list", e);
                errorCallback.onCallback(context.getResources().getString(R.string.stores_error_get_store_list));
            }
        });
    }

    /**
     * With async true the request is queued on the shared client and getStore returns at once.
     * With async false it runs on syncClient, so one of the two callbacks has already finished
     * before getStore returns, and the caller's thread is blocked for the whole network call.
     */
    public static void getStore(final Context context, boolean async, final String storeId, final AsyncTaskCallback<StoreREST> successCallback, final AsyncTaskCallback<ErrorREST> errorCallback) {

        if (async) {
            genericGet(context,
                    new SnappyRequest.Builder(AppConstants.getStoreURL(storeId)).storeId(storeId).build(),
                    (StoreREST result) -> {
                        if (result != null) {
                            // onPostLoad runs before the success callback on both paths, so a
                            // non-null store always reaches callers already post-processed. A null
                            // result, as Gson gives for an empty body, skips it and is passed on
                            // as null.
                            result.onPostLoad();
                        }

                        successCallback.onCallback(result);
                    },
                    errorCallback, StoreREST.class);

        } else {
            SnappyRequest request = new SnappyRequest.Builder(AppConstants.getStoreURL(storeId)).storeId(storeId).build();
            genericGet(syncClient, context, request,
                    new SnappyRequestCallback<StoreREST>() {
                        @Override
                        public void onSuccess(@Nullable StoreREST result, Header[] headers, int statusCode) {

                            if (result != null) {
                                result.onPostLoad();
                            }

                            successCallback.onCallback(result);
                        }

                        @Override
                        public void onError(@NonNull ErrorREST error) {
                            errorCallback.onCallback(error);
                        }
                    }, StoreREST.class);
        }
    }

    /**
     * path is appended verbatim to the versioned base URL, so it must bring its own leading slash:
     * path "/p" gives base + "/p". checkMenuExpired builds its URL from the same kind of path.
     */
    public static void getStoreMenu(@NonNull Context context, @NonNull String storeId, @NonNull String path,
                                    @Nullable String languageCode,
                                    AsyncTaskCallback<StoreMenuREST> successCallback,
                                    AsyncTaskCallback<ErrorREST> errorCallback) {

        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1" + path)
                        .storeId(storeId)
                        .languageCode(languageCode)
                        .build(),
                successCallback, errorCallback, StoreMenuREST.class);
    }

    /**
     * Asks for the user's orders in UNPAID status at this store. The user rides on the request, so
     * its token and id go into the headers, and a new Authorization value in the reply is written
     * back onto it.
     */
    public static void getUserOrder(final Context context, final String storeId, final UserREST user, final AsyncTaskCallback<OrderREST> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        RequestParams params = new RequestParams();
        params.put("customerId", user.getId());
        params.put("status", OrderREST.ORDER_STATUS.UNPAID.toString());
        params.put("storeId", storeId);

        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/order/").storeId(storeId).params(params).user(user).build(),
                (OrderREST[] orders) -> {
                    // The server answers with an array, of which only the first element is used. A
                    // null or empty array is reported through the success callback as null rather
                    // than as an error. For example, a two-order reply yields the first order.
                    if (orders == null || orders.length == 0) {
                        callback.onCallback(null);
                    } else {
                        callback.onCallback(orders[0]);
                    }
                }, errorCallback, OrderREST[].class);
    }

    /**
     * The order id travels as a query parameter. No user or store id is given to the builder here.
     */
    public static void getUserOrderById(final Context context, @NonNull final String orderId, final AsyncTaskCallback<OrderREST> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        RequestParams params = new RequestParams();
        params.put("orderId", orderId);
        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/order/details")
                        .params(params)
                        .build(),
                callback, errorCallback, OrderREST.class);
    }

    /**
     * A null storeId becomes an empty string before it reaches the builder; buildHeaders adds the
     * storeID header whenever the request's store id is non-null.
     */
    public static void getLatestUserOrderHistory(Context context, @Nullable String storeId, AsyncHttpTaskCallback<OrderHistoryREST> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/order/latest")
                        .storeId(storeId == null ? "" : storeId)
                        .build(),
                callback, errorCallback, OrderHistoryREST.class);
    }

    /**
     * size and page are passed through unchanged as query parameters. The header-carrying callback
     * gives the caller the reply headers and status along with the parsed page.
     */
    public static void getUserOrderHistory(Context context, @Nullable String storeId, int size, int page, AsyncHttpTaskCallback<OrderHistoryResponseREST> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        RequestParams params = new RequestParams();
        params.put("size", size);
        params.put("page", page);
        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/order/latest/list")
                        .storeId(storeId == null ? "" : storeId)
                        .params(params)
                        .build(),
                callback, errorCallback, OrderHistoryResponseREST.class);
    }

    /**
     * Posts the whole order as Gson JSON and parses the reply into an OrderREST. Accept-Language
     * comes from the language SnappySingleton picks for the order's store.
     */
    public static void getShoppingCartView(final Context context, final OrderREST order, final AsyncTaskCallback<OrderREST> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        Gson gson = new Gson();
        String json = gson.toJson(order);
        String languageCode = SnappySingleton.getLanguageCodeForStore(context, order.getStoreId(), true);

        genericPost(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/cp/shoppingCart").body(json).languageCode(languageCode).build(), callback, errorCallback, OrderREST.class);
    }

    public static void updateOrderFromServer(final Context context, final UserREST user, final OrderREST order, final AsyncTaskCallback<OrderREST> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        // The order id only shapes the URL. The user is attached so its token authenticates the
        // call and is replaced if the reply carries a new Authorization header.
        genericGet(context, new SnappyRequest.Builder(AppConstants.getOrderURL(order.getOrderId())).user(user).build(), callback, errorCallback, OrderREST.class);
    }

    /**
     * Uses the raw SnappyRequestCallback, so the caller handles success, with headers and status,
     * and errors in one object instead of two callbacks.
     */
    public static void getBillView(final Context context, final OrderREST order, final SnappyRequestCallback<CheckoutREST> callback) {
        Gson gson = new Gson();
        String json = gson.toJson(order);
        String languageCode = SnappySingleton.getLanguageCodeForStore(context, order.getStoreId(), true);
        genericPost(client,
                context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/cp/bill/view").body(json).languageCode(languageCode).build(),
                callback, CheckoutREST.class);
    }

    public static void submitDineInOrder(final Context context, final OrderREST order, final AsyncTaskCallback<OrderREST> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        String languageCode = SnappySingleton.getLanguageCodeForStore(context, order.getStoreId(), true);
        // Takes the add-sub-order route only when the order has an id and already holds more than
        // one sub-order, and then posts just the active sub-order. For example, id "A" with 2
        // sub-orders posts the active one to the add URL, while an empty id, or an id with 1
        // sub-order, posts the full order to the create endpoint. Short-circuiting means the
        // sub-order list is read only when the id is non-empty.
        if (!TextUtils.isEmpty(order.getOrderId()) && order.getSubOrderList().size() > 1) {
            Gson gson = new Gson();
            String json = gson.toJson(order.getActiveSubOrder());
            genericPost(context, new SnappyRequest.Builder(AppConstants.getAddSubOrderURL(order.getOrderId())).body(json).languageCode
                    (languageCode).build(), callback, errorCallback, OrderREST.class);
        } else {
            Gson gson = new Gson();
            String json = gson.toJson(order);
            genericPost(context,
                    new SnappyRequest.Builder("https://api.tablehop.example/v1/cp/order").body(json).languageCode(languageCode).build(), callback, errorCallback, OrderREST.class);
        }
    }

    public static void payOrder(final Context context, final PayREST payRequest, final SnappyRequestCallback<PayResponseREST> callback) {
        Gson gson = new Gson();
        String json = gson.toJson(payRequest);
        // The payment request goes out as JSON with no store id or user set on the builder. Status
        // and headers reach the caller through the raw callback.
        SnappyRequest request = new SnappyRequest.Builder("https://api.tablehop.example/v1/cp/payment/order").body(json).build();
        genericPost(client, context, request, callback, PayResponseREST.class);
    }

    public static void search(final Context context, final String queryString, final String storeId, final int maxRecords, final AsyncTaskCallback<String[]> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        RequestParams params = new RequestParams();
        params.put("queryString", queryString);
        params.put("storeId", storeId);
        // maxRecords is sent as a decimal string. storeId goes out as a query parameter, is also
        // given to the builder for the storeID header, and selects the Accept-Language value.
        params.put("maxRecords", Integer.toString(maxRecords));

        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/rt/store/query")
                        .storeId(storeId)
                        .languageCode(SnappySingleton.getLanguageCodeForStore(context, storeId, true))
                        .params(params).build(),
                callback, errorCallback, String[].class);
    }

    /**
     * Credentials are sent as a Basic Authorization header on the login POST, which goes through
     * the shared client with the default headers.
     */
    public static void loginWithUserPass(final Context context, String username, String password, final AsyncTaskCallback<UserREST> callback1, final AsyncTaskCallback<ErrorREST> callback2) {
        // NO_WRAP keeps the Base64 text on a single line, since a line break would end the header
        // value. For example, user "ann" with password "pw" encodes "ann:pw" to "YW5uOnB3".
        // getBytes uses the platform default charset.
        String credentials = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        genericPost(context, new SnappyRequest.Builder("https://api.tablehop.example/v1/customer/login").addHeader("Authorization", "Basic " + credentials).build(),
                (result, headers, statusCode) -> {
                    if (headers != null) {
                        for (Header header : headers) {
                            if ("Authorization".equalsIgnoreCase(header.getName())) {
                                result.setAccessToken(context, header.getValue());
                                break;
                            }
                        }
                    }

                    callback1.onCallback(result);
                },
                callback2, UserREST.class);
    }

    public static void loginWithAuthToken(final Context context, String authToken, final AsyncTaskCallback<UserREST> callback1, final AsyncTaskCallback<ErrorREST> callback2) {
        // A temporary user holds the token only so that buildHeaders sends it as the Authorization
        // header of this GET.
        final UserREST userToLogin = new UserREST();
        userToLogin.setAccessToken(context, authToken);

        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/customer/token")
                        .user(userToLogin)
                        .build(),
                (UserREST result) -> {
                    // genericGet has already copied any new Authorization value from the reply
                    // into userToLogin before this lambda runs. This line therefore carries over
                    // the refreshed token, or the original one if none came back.
                    result.setAccessToken(context, userToLogin.getAccessToken());
                    callback1.onCallback(result);
                },
                callback2, UserREST.class);
    }

    public static void loginWithExternalAction(final Context context, String accessToken, String accountType, final AsyncTaskCallback<UserREST> callback1, final AsyncTaskCallback<ErrorREST> callback2) {
        // The body is built with JSONObject so both values are escaped. If a put throws, the error
        // is only logged and the request still goes out with whatever fields were added so far.
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("accessToken", accessToken);
            requestBody.put("accountType", accountType);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error forming request for facebook", e);
        }

        genericPost(context, new SnappyRequest.Builder("https://api.tablehop.example/v1/cp/customer/login/external").body(requestBody.toString()).build(),
                (result, headers, statusCode) -> {
                    if (headers != null) {
                        for (Header header : headers) {
                            if ("Authorization".equalsIgnoreCase(header.getName())) {
                                result.setAccessToken(context, header.getValue());
                                break;
                            }
                        }
                    }

                    callback1.onCallback(result);
                },
                callback2, UserREST.class);
    }

    public static void loginWithHash(final Context context, String hash, final AsyncTaskCallback<UserREST> callback1, final AsyncTaskCallback<ErrorREST> callback2) {
        // A POST with no body: requestBody stays null, so genericPost sends no entity. The hash
        // only shapes the URL.
        genericPost(context,
                new SnappyRequest.Builder(AppConstants.getLoginUrlWithHash(hash)).build(),
                (result, headers, statusCode) -> {
                    if (headers != null) {
                        for (Header header : headers) {
                            if ("Authorization".equalsIgnoreCase(header.getName())) {
                                result.setAccessToken(context, header.getValue());
                                break;
                            }
                        }
                    }

                    callback1.onCallback(result);
                }, callback2, UserREST.class);
    }

    public static void createOrUpdateUser(final Context context, UserREST user, final AsyncHttpTaskCallback<UserREST> callback1, final AsyncTaskCallback<ErrorREST> callback2) {
        Gson gson = new Gson();
        String json = gson.toJson(user);

        // A null or empty id selects the create endpoint, and any other id the update URL for that
        // user. For example, id "" creates a user and id "42" updates user 42.
        String url = user.getId() == null || user.getId().isEmpty() ? "https://api.tablehop.example/v1/customer/" : AppConstants.getUpdateUserURL(user.getId());

        // The user is attached, so its current token is sent and genericPost refreshes it from the
        // reply. The lambda then also writes the same header value onto the returned user, skipped
        // when either headers or result is null.
        genericPost(context,
                new SnappyRequest.Builder(url).body(json).user(user).build(),
                (result1, headers, statusCode) -> {
                    if (headers != null && result1 != null) {
                        for (Header header : headers) {
                            if ("Authorization".equalsIgnoreCase(header.getName())) {
                                result1.setAccessToken(context, header.getValue());
                                break;
                            }
                        }
                    }

                    // Headers and status are forwarded unchanged with the parsed user.
                    callback1.onCallback(result1, headers, statusCode);
                }, callback2, UserREST.class);
    }

    public static void sendMobileVerification(@NonNull final Context context, @NonNull final String mobileNumber, @Nullable UserREST user, final
    @NonNull AsyncTaskCallback<Object> callback, @NonNull final AsyncTaskCallback<ErrorREST> errorCallback) {
        // With no class given, the reply body is not parsed and the success callback receives
        // null. Only which callback runs tells the outcome.
        genericPost(context,
                new SnappyRequest.Builder(AppConstants.getMobileVerificationURL(mobileNumber)).user(user).build(),
                callback, errorCallback, null);
    }

    public static void sendMobileActivation(Context context, UserREST user, String activationCode, final AsyncTaskCallback<UserREST> callback1, final AsyncTaskCallback<ErrorREST> callback2) {
        genericPost(context,
                new SnappyRequest.Builder(AppConstants.getActivateMobileURL(user.getId(), activationCode)).user(user).build(),
                (result, headers, statusCode) -> {
                    if (headers != null) {
                        for (Header header : headers) {
                            if ("Authorization".equalsIgnoreCase(header.getName())) {
                                result.setAccessToken(context, header.getValue());
                                break;
                            }
                        }
                    }

                    callback1.onCallback(result);
                },
                callback2, UserREST.class);
    }


    public static void sendEmailBill(Context context, String orderId, Map<String, String> fields, final AsyncTaskCallback<Object> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        Gson gson = new Gson();
        // The map becomes a flat JSON object, e.g. an entry k to v gives {"k":"v"}. The reply body
        // is ignored because no class is passed.
        String json = gson.toJson(fields);
        genericPost(context, new SnappyRequest.Builder(AppConstants.getEmailBillURL(orderId)).body(json).build(), callback, errorCallback, null);
    }

    public static void sendRating(Context context, String storeId, RatingREST rating, final AsyncTaskCallback<Object> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        Gson gson = new Gson();
        String json = gson.toJson(rating);
        // The rating goes to a URL built from the store id. No storeID header is set and the reply
        // body is not parsed.
        genericPost(context, new SnappyRequest.Builder(AppConstants.getRatingURL(storeId)).body(json).build(), callback, errorCallback, null);
    }

    public static void addPaymentMethod(Context context, UserREST user, PaymentMethod paymentMethod, final AsyncTaskCallback<Object> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        Gson gson = new Gson();
        String json = gson.toJson(paymentMethod);

        // The user supplies both the id in the URL and the auth headers. The reply body is
        // dropped, so the success callback gets null.
        genericPost(context,
                new SnappyRequest.Builder(AppConstants.addPaymentMethodURL(user.getId()))
                        .body(json)
                        .user(user)
                        .build(),
                callback, errorCallback, null);
    }

    public static void getPaymentMethod(Context context, UserREST user, final AsyncTaskCallback<PaymentMethodPreview[]> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        // The reply is parsed as a JSON array into PaymentMethodPreview elements. An empty array
        // gives a zero-length result, not null.
        genericGet(context,
                new SnappyRequest.Builder(AppConstants.getPaymentMethodURL(user.getId()))
                        .user(user)
                        .build(),
                callback, errorCallback, PaymentMethodPreview[].class);
    }

    public static void deletePaymentMethod(Context context, UserREST user, String paymentMethodId, SnappyRequestCallback<String> callback) {
        // genericDelete hands back the raw reply text, not a parsed object.
        genericDelete(context, new SnappyRequest.Builder(AppConstants.getDeletePaymentMethodURL(user.getId(), paymentMethodId)).user(user).build(), callback);
    }

    public static void uploadProfileImage(Context context, UserREST user, Bitmap bitmap, final AsyncTaskCallback<UserREST> callback1, final AsyncTaskCallback<ErrorREST> callback2) {
        // compress the image

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is compressed to JPEG at quality 40 out of 100, which trades image detail for
        // a shorter Base64 string in the request body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        // Base64.DEFAULT breaks its output into lines of 76 characters. Gson escapes those line
        // breaks inside the JSON string value.
        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        // The raw Map serializes to a single-field object of the form {"image":"..."}.
        Map profileImageMap = new HashMap();
        profileImageMap.put("image", encodedImage);
        Gson gson = new Gson();
        String json = gson.toJson(profileImageMap);


        // No user goes on this request, so the user's id reaches the server only through the URL.
        // The lambda copies a returned token onto the result, skipping that step when headers or
        // result is null.
        genericPost(context,
                new SnappyRequest.Builder(AppConstants.uploadProfileImageURL(user.getId())).body(json).build(),
                (result, headers, statusCode) -> {
                    if (headers != null && result != null) {
                        for (Header header : headers) {
                            if ("Authorization".equalsIgnoreCase(header.getName())) {
                                result.setAccessToken(context, header.getValue());
                                break;
                            }
                        }
                    }

                    callback1.onCallback(result);
                }, callback2, UserREST.class);
    }

    public static void resetPasswordEmail(Context context, String email, final AsyncTaskCallback<Boolean> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        // Gson reads the reply as a Boolean, so a body of true or false maps directly. An empty
        // body becomes null.
        genericPost(context, new SnappyRequest.Builder(AppConstants.resetPasswordEmail(email)).build(), callback, errorCallback, Boolean.class);
    }

    public static void resetPassword(Context context, UserREST user, String id, String password, final AsyncTaskCallback<Object> callback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        // The new password travels as a request header named password, not in a body. Object.class
        // makes Gson turn the reply JSON into maps, lists, strings, doubles or booleans, so any
        // valid JSON succeeds.
        genericPost(context, new SnappyRequest.Builder(AppConstants.changePassword(id)).addHeader("password", password).user(user).build(), callback, errorCallback, Object.class);
    }

    public static void getStoreDynamicInfo(Context context, String storeId, AsyncTaskCallback<StoreDynamicInfoREST> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        // storeId is concatenated into the query string as is, without URL encoding, and is also
        // given to the builder for the storeID header.
        String url = "https://api.tablehop.example/v1/rt/store/dynamicinfo?storeId=" + storeId;
        genericGet(context,
                new SnappyRequest.Builder(url).storeId(storeId).build(),
                callback, errorCallback, StoreDynamicInfoREST.class);
    }

    public static void addToLine(Context context, LineupREST lineup, String storeId, AsyncTaskCallback<LineupResultREST> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        Gson gson = new Gson();
        String json = gson.toJson(lineup);

        // The lineup is posted to the waiting-list endpoint. The store id reaches the server only
        // through the storeID header, not the body or URL.
        String url = "https://api.tablehop.example/v1/waitinglist/";
        genericPost(context, new SnappyRequest.Builder(url).storeId(storeId).body(json).build(), callback, errorCallback, LineupResultREST.class);
    }

    public static void getLineInfo(Context context, String uuId, String storeId, AsyncTaskCallback<LineupResultREST> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        // uuId is concatenated into the query without encoding. This lookup and the one by lineup
        // code parse the same LineupResultREST shape.
        String url = "https://api.tablehop.example/v1/waitinglist/?myUuId=" + uuId;
        genericGet(context, new SnappyRequest.Builder(url).storeId(storeId).build(), callback, errorCallback, LineupResultREST.class);
    }

    public static void getLineInfoByCode(Context context, String lineupCode, String storeId, AsyncTaskCallback<LineupResultREST> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        // Same as getLineInfo, but the entry is located by its lineup code rather than by the
        // uuId.
        String url = "https://api.tablehop.example/v1/waitinglist/?myLineupCode=" + lineupCode;
        genericGet(context, new SnappyRequest.Builder(url).storeId(storeId).build(), callback, errorCallback, LineupResultREST.class);
    }

    public static void getDeepLinkCommand(Context context, AsyncTaskCallback<DeeplinkCommand> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        // Neither a store id nor a user is set. The reply is parsed into a DeeplinkCommand.
        String url = "https://api.tablehop.example/v1/system/deeplink";
        genericGet(context, new SnappyRequest.Builder(url).build(), callback, errorCallback, DeeplinkCommand.class);
    }

    public static void removeFromLine(Context context, String uuId, String storeId, SnappyRequestCallback<String> callback) {
        // Cancelling is a DELETE with action=cancel in the query string. The reply text comes back
        // unparsed through the raw callback.
        String url = "https://api.tablehop.example/v1/waitinglist/?action=cancel&myUuId=" + uuId;
        genericDelete(context, new SnappyRequest.Builder(url).storeId(storeId).build(), callback);
    }

    public static void checkMenuExpired(final Context context, String path, long lastUpdateDate, String storeId, final AsyncTaskCallback<Boolean> successCallback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        // Built as base + path + "/ischanged/?lastUpdateDate=" + the long value. For example, path
        // "/m" and 1000 give .../m/ischanged/?lastUpdateDate=1000.
        String url = "https://api.tablehop.example/v1" + path + "/ischanged/?lastUpdateDate=" + lastUpdateDate;
        genericGet(context,
                new SnappyRequest.Builder(url).storeId(storeId).build(),
                new AsyncHttpTaskCallback<Void>() {
                    @Override
                    public void onCallback(Void result, Header[] headers, int statusCode) {
                        // Only an exact 200 counts as changed. Any other 2xx, such as 204, reports
                        // false, while non-2xx replies go to errorCallback through
                        // handleResponseFailure and never reach this method.
                        if (statusCode == 200) {
                            successCallback.onCallback(true);
                        } else {
                            successCallback.onCallback(false);
                        }
                    }
                },
                errorCallback, null);
    }

    public static void getPostPaymentInfo(Context context, String orderId, String storeId, AsyncTaskCallback<PostPaymentInfo> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        // The URL comes from the order id alone. The store id is sent only as the storeID header.
        String url = AppConstants.postPaymentURL(orderId);
        genericGet(context, new SnappyRequest.Builder(url).storeId(storeId).build(), callback, errorCallback, PostPaymentInfo.class);
    }

    public static void getCustomerRewardsProfileForAllStores(final Context context, String whiteLabelGroupId, SnappyRequestCallback<CustomerStoreRewardsREST[]> callback) {
        RequestParams params = new RequestParams();
        // whiteLabelGroupId is sent as a query parameter. The reply is parsed as an array of
        // CustomerStoreRewardsREST through the raw callback.
        params.put("whiteLabelGroupId", whiteLabelGroupId);

        SnappyRequest request = new SnappyRequest.Builder("https://api.tablehop.example/v1/customer/rewards/profile/all")
                .params(params)
                .build();

        genericGet(client, context, request, callback, CustomerStoreRewardsREST[].class);
    }

    public static void getCustomerRewardsProfileForStore(final Context context, String storeId, SnappyRequestCallback<CustomerStoreRewardsREST> callback) {

        // The store is named only by the storeID header. The raw callback receives the single
        // parsed profile or the error.
        SnappyRequest request = new SnappyRequest.Builder("https://api.tablehop.example/v1/customer/rewards/profile/store")
                .storeId(storeId)
                .build();

        genericGet(client, context, request, callback, CustomerStoreRewardsREST.class);
    }

    @Deprecated
    public static void getCustomerRewards(final Context context, String storeId, AsyncTaskCallback<CustomerRewards> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/customer/rewards/profile")
                        .storeId(storeId)
                        .build(),
                callback, errorCallback, CustomerRewards.class);
    }

    public static void getStoreRewardOptions(final Context context, String storeId, AsyncTaskCallback<StoreRewardOption[]> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        // This GET hits the same URL as getRewardOptions further down, but its reply is parsed
        // into StoreRewardOption elements.
        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/rewards/options")
                        .storeId(storeId)
                        .build(),
                callback, errorCallback, StoreRewardOption[].class);
    }

    public static void getRewardsHistory(final Context context, String storeId, int size, int page, AsyncHttpTaskCallback<RewardTransaction[]> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        RequestParams params = new RequestParams();
        // Paging values pass through unchanged. The header-carrying callback lets the caller read
        // reply headers alongside each page of transactions.
        params.put("size", size);
        params.put("page", page);

        genericGet(context,
                new SnappyRequest.Builder("https://api.tablehop.example/v1/customer/rewards/allTransactions")
                        .params(params)
                        .storeId(storeId)
                        .build(),
                callback, errorCallback, RewardTransaction[].class);
    }

    public static void redeemPoints(final Context context, String storeId, int points, AsyncTaskCallback<CustomerRewards> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.redeemPoints(storeId);

        // A raw map, so Gson writes points as a JSON number: 150 gives {"points":150}. The reply
        // is parsed into the updated CustomerRewards.
        Map requestMap = new HashMap();
        requestMap.put("points", points);

        Gson gson = new Gson();
        String json = gson.toJson(requestMap);

        genericPost(context, new SnappyRequest.Builder(url).body(json).build(), callback, errorCallback, CustomerRewards.class);
    }

    /**
     * Both callbacks are empty. A failed crash upload produces no retry and no further callback.
     * The upload is synchronous, since the caller ends the process as soon as this returns.
     */
    public static void reportCrash(final Context context, CrashReport crashReport) {

        final Gson gson = new Gson();
        // The whole report is serialized by Gson. Neither a user nor a store id is set on the
        // request.
        final String json = gson.toJson(crashReport);

        final SnappyRequest request = new SnappyRequest.Builder("https://api.tablehop.example/v1/system/crashreport/")
                .body(json)
                .build();

        // Passing syncClient explicitly means the empty handlers below have run before this call
        // returns, including when the Boolean reply fails to parse.
        genericPost(syncClient, context, request, new SnappyRequestCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable Boolean result, @Nullable Header[] headers, int statusCode) {
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
            }
        }, Boolean.class);

    }

    public static void refreshUser(final Context context, final String userId, AsyncTaskCallback<UserREST> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        // The user id only shapes the URL. With no user attached, genericGet has no object on
        // which to store a refreshed token.
        String refreshUserUrl = AppConstants.getRefreshUserUrl(userId);
        genericGet(context, new SnappyRequest.Builder(refreshUserUrl).build(), callback, errorCallback, UserREST.class);
    }

    public static void logUserActions(final Context context, String storeId, AsyncTaskCallback<Object> callback, AsyncTaskCallback<ErrorREST> errorCallback) {

        String url = AppConstants.userAction();

        // The reply is parsed loosely as Object, so any valid JSON body counts as success. The
        // storeID header is the only store context sent.
        genericGet(context, new SnappyRequest.Builder(url).storeId(storeId).build(), callback, errorCallback, Object.class);
    }


    public static void checkForUpdate(final Context context, AsyncTaskCallback<UpdateResultREST> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.tablehop.example/v1/system/checkAPIVersion";

        // No store id or user is set. The reply is parsed into an UpdateResultREST.
        genericGet(context, new SnappyRequest.Builder(url).build(), callback, errorCallback, UpdateResultREST.class);
    }

    public static void getLineupForUser(final Context context, String storeId, AsyncTaskCallback<LineupResultREST[]> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.tablehop.example/v1/cp/lineup";

        // The store is named only by the storeID header. The reply is parsed as an array, one
        // LineupResultREST per element.
        genericGet(context, new SnappyRequest.Builder(url).storeId(storeId).build(), callback, errorCallback, LineupResultREST[].class);
    }

    public static void getReservationForUser(final Context context, String storeId, AsyncTaskCallback<ReservationREST[]> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.tablehop.example/v1/cp/reservation";

        // Same pattern as getLineupForUser, but the reply is parsed into ReservationREST elements.
        genericGet(context, new SnappyRequest.Builder(url).storeId(storeId).build(), callback, errorCallback, ReservationREST[].class);
    }

    public static void getCouponsForUser(final Context context, String storeId, SnappyRequestCallback<StoreCouponREST[]> callback) {
        String url = "https://api.tablehop.example/v1/cp/coupon";

        // Uses the raw callback, so the caller receives the parsed coupon array together with
        // headers and status, or a single ErrorREST.
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();

        genericGet(client, context, request, callback, StoreCouponREST[].class);
    }

    /**
     * The search criteria travel in the POST body. The header-carrying callback lets the caller
     * read reply headers, e.g. with getHeaderIntValue and HTTP_HEADER_COLLECTION_COUNT.
     */
    public static void searchForStore(final Context context, @NonNull StoreSearch searchBean, AsyncHttpTaskCallback<StoreREST[]> callback,
                                      AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.tablehop.example/v1/cp/store/search";
        Gson gson = new Gson();
        String json = gson.toJson(searchBean);

        genericPost(context, new SnappyRequest.Builder(url).body(json).build(), callback, errorCallback, StoreREST[].class);
    }

    public static void getAvailableReservations(@NonNull Context context, @NonNull String date, int numberOfGuests, @Nullable String uuId,
                                                @NonNull String storeId,
                                                @NonNull AsyncTaskCallback<ReservationTimeSlotsREST> callback, @NonNull AsyncTaskCallback<ErrorREST> errorCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("reservedDate", date);
        requestParams.put("numberOfGuests", numberOfGuests);
        // uuId is optional and is left out of the query entirely when null.
        if (uuId != null) {
            requestParams.put("uuId", uuId);
        }

        String url = "https://api.tablehop.example/v1/reservation/timeslots";

        genericGet(context,
                new SnappyRequest.Builder(url)
                        .storeId(storeId)
                        .params(requestParams)
                        .build(), callback, errorCallback, ReservationTimeSlotsREST.class);
    }

    public static void addReservation(final Context context, @NonNull ReservationREST reservation,
                                      @NonNull String storeId,
                                      AsyncTaskCallback<ReservationREST> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.tablehop.example/v1/reservation/";
        Gson gson = new Gson();
        String json = gson.toJson(reservation);

        // The reservation is posted whole, with the store id given to the builder for the storeID
        // header, and the stored reservation is parsed from the reply.
        genericPost(context, new SnappyRequest.Builder(url).body(json).storeId(storeId).build(),
                callback, errorCallback, ReservationREST.class);
    }

    public static void updateReservation(@NonNull final Context context, @NonNull CPReservationUpdateRequest updateRequest,
                                         @NonNull String storeId,
                                         @NonNull AsyncTaskCallback<Void> callback, @NonNull AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.tablehop.example/v1/cp/reservation/update";
        Gson gson = new Gson();
        String json = gson.toJson(updateRequest);

        // With no class given, the reply body is dropped and the Void callback receives null.
        genericPost(context, new SnappyRequest.Builder(url).body(json).storeId(storeId).build(), callback, errorCallback, null);
    }

    public static void cancelReservation(final Context context, @NonNull String uuId, String storeId, SnappyRequestCallback<String> callback) {
        // Unlike removeFromLine, these values go through RequestParams, so the library builds and
        // encodes the query string.
        RequestParams params = new RequestParams();
        params.put("uuId", uuId);
        params.put("action", "cancel");

        String url = "https://api.tablehop.example/v1/reservation/";

        genericDelete(context,
                new SnappyRequest.Builder(url)
                        .storeId(storeId)
                        .params(params).build(),
                callback
        );
    }


    public static void getSearchHint(@NonNull Context context, @NonNull String queryString,
                                     AsyncTaskCallback<String[]> callback, AsyncTaskCallback<ErrorREST> errorCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("queryString", queryString);
        // At most ten hints are requested. storeId is given as an empty string rather than left
        // unset.
        requestParams.put("topK", 10);

        String url = "https://api.tablehop.example/v1/rt/store/searchhints/";

        genericGet(context, new SnappyRequest.Builder(url).storeId("").params(requestParams).build(),
                callback, errorCallback, String[].class);
    }

    public static void joinLineupAsGuest(@NonNull Context context, @NonNull String lineupCode,
                                         @NonNull String storeId,
                                         @NonNull AsyncTaskCallback<Boolean> callback, @NonNull AsyncTaskCallback<ErrorREST> errorCallback) {

        // JSONObject.quote wraps each value in double quotes and escapes quotes and backslashes
        // inside it, so the hand-built body stays valid JSON whatever the two ids contain.
        String json = "{\"storeId\":" + JSONObject.quote(storeId) + ",\"lineupCode\":" + JSONObject.quote(lineupCode) + "}";

        String url = "https://api.tablehop.example/v1/waitinglist/join";

        genericPost(context, new SnappyRequest.Builder(url).body(json).storeId(storeId).build(),
                callback, errorCallback, null);
    }

    public static void getStoreNews(@NonNull Context context, int from, int to, @NonNull String storeId,
                                    @Nullable String groupId,
                                    @NonNull AsyncHttpTaskCallback<StoreNewsREST[]> callback,
                                    @NonNull AsyncTaskCallback<ErrorREST> errorCallback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("from", from);
        requestParams.put("to", to);

        // TextUtils.isEmpty treats null and "" alike, so either one leaves groupId out of the
        // query.
        if (!TextUtils.isEmpty(groupId)) {
            requestParams.put("groupId", groupId);
        }

        String url = "https://api.tablehop.example/v1/rt/store/news";

        genericGet(context,
                new SnappyRequest.Builder(url).storeId(storeId).params(requestParams).build(),
                callback, errorCallback, StoreNewsREST[].class);

    }

    public static void loginWithMobile(@NonNull Context context, @NonNull String mobileNumber,
                                       @Nullable String referCode,
                                       @NonNull AsyncTaskCallback<Void> callback, @NonNull AsyncTaskCallback<ErrorREST> errorCallback) {
        StringBuilder stringBuilder = new StringBuilder();
        // Hand-built body: mobile "555" with refer code "AB" gives
        // {"mobileNumber":"555","referCode":"AB"}, and with no refer code just
        // {"mobileNumber":"555"}.
        stringBuilder.append("{\"mobileNumber\":").append(JSONObject.quote(mobileNumber));

        // The refer code field is added only when it is non-null and non-empty; the closing brace
        // is appended afterwards in both cases.
        if (!TextUtils.isEmpty(referCode)) {
            stringBuilder.append(",\"referCode\":").append(JSONObject.quote(referCode));
        }

        stringBuilder.append("}");

        String url = "https://api.tablehop.example/v1/cp/customer/login/request";

        genericPost(context, new SnappyRequest.Builder(url).body(stringBuilder.toString()).build(), callback, errorCallback, null);
    }

    public static void loginWithMobileAndVerificationCode(@NonNull Context context, @NonNull String mobileNumber, @NonNull String validationCode,
                                                          @NonNull AsyncTaskCallback<UserREST> callback1, @NonNull AsyncTaskCallback<ErrorREST> callback2) {

        // Both values are escaped with JSONObject.quote. No user is attached, so the token reaches
        // the result only through the lambda below.
        String json = "{\"mobileNumber\":" + JSONObject.quote(mobileNumber) + ",\"validationCode\":" + JSONObject.quote(validationCode) + "}";

        String url = "https://api.tablehop.example/v1/cp/customer/login/validate";

        genericPost(context, new SnappyRequest.Builder(url).body(json).build(),
                (result, headers, statusCode) -> {
                    // The first Authorization header of the reply, matched regardless of case,
                    // becomes the returned user's token. Nothing is copied when either the result
                    // or the headers are null.
                    if (result != null && headers != null) {
                        for (Header header : headers) {
                            if ("Authorization".equalsIgnoreCase(header.getName())) {
                                result.setAccessToken(context, header.getValue());
                                break;
                            }
                        }
                    }

                    callback1.onCallback(result);
                }, callback2, UserREST.class);
    }

    public static void callForService(@NonNull Context context, int tableNo,
                                      @NonNull AsyncTaskCallback<Boolean> callback, @NonNull AsyncTaskCallback<ErrorREST> errorCallback) {

        // tableNo is written as a JSON string, not a number: 7 becomes {"tableNo":"7"}.
        String json = "{\"tableNo\":\"" + tableNo + "\"}";
        String url = "https://api.tablehop.example/v1/order/servicerequest";

        genericPost(context, new SnappyRequest.Builder(url).body(json).build(), callback, errorCallback, null);
    }

    public static void hasCalledForService(@NonNull Context context,
                                           @NonNull AsyncTaskCallback<Boolean> callback, @NonNull AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.tablehop.example/v1/order/servicerequest";

        // No class is given, so the Boolean callback receives null on any 2xx reply. The outcome
        // shows only in which of the two callbacks runs.
        genericGet(context, new SnappyRequest.Builder(url).build(), callback, errorCallback, null);
    }


    public static void cancelCalledForService(@NonNull Context context, @NonNull final SnappyRequestCallback<String> callback) {
        String url = "https://api.tablehop.example/v1/order/servicerequest";

        // DELETE on the same URL as the two methods above. The raw reply text goes to the
        // callback.
        genericDelete(context, new SnappyRequest.Builder(url).build(), callback);
    }

    public static void getRewardOptions(@NonNull Context context, String storeId, @NonNull AsyncTaskCallback<RewardsOptionREST[]> callback,
                                        @NonNull AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.tablehop.example/v1/rewards/options";

        // Same URL as getStoreRewardOptions; the same kind of reply is parsed into
        // RewardsOptionREST elements instead.
        genericGet(context, new SnappyRequest.Builder(url).storeId(storeId).build(), callback, errorCallback, RewardsOptionREST[].class);
    }

    public static void getUserQRCode(@NonNull Context context, @NonNull AsyncTaskCallback<UserQRCode> callback,
                                     @NonNull AsyncTaskCallback<ErrorREST> errorCallback) {

        String url = "https://api.tablehop.example/v1/customer/qrcode";

        // No store id or user is set. The reply is parsed into a UserQRCode.
        genericGet(context, new SnappyRequest.Builder(url).build(), callback, errorCallback, UserQRCode.class);
    }

    public static void getStoreGroup(final Context context, String groupId, SnappyRequestCallback<StoreGroup> callback) {

        // groupId is appended to the path without encoding, and no store id or user is set.
        SnappyRequest request = new SnappyRequest.Builder("https://api.tablehop.example/v1/cp/store/group/" + groupId).build();
        genericGet(client, context, request, callback, StoreGroup.class);
    }

    public static void getStoreRatings(final Context context, String storeId, SnappyRequestCallback<StoreRating> callback) {

        String url = "https://api.tablehop.example/v1/cp/store/ratingtypes/";

        // The store is named only by the storeID header. The raw callback receives the parsed
        // StoreRating.
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(client, context, request, callback, StoreRating.class);
    }

    public static void link3PPAccount(@NonNull final Context context, String accessToken, String accountType, @NonNull SnappyRequestCallback<UserREST>
            callback) {

        // Both values are escaped and quoted by JSONObject.quote before being joined into the
        // body.
        String json = "{\"accessToken\":" + JSONObject.quote(accessToken) + ",\"accountType\":" + JSONObject.quote(accountType) + "}";
        String url = "https://api.tablehop.example/v1/cp/customer/linkExternal";

        SnappyRequest request = new SnappyRequest.Builder(url).body(json).build();

        genericPost(client, context, request, new SnappyRequestCallback<UserREST>() {
            @Override
            public void onSuccess(@Nullable UserREST result, @Nullable Header[] headers, int statusCode) {
                if (result != null) {
                    // Prefers the token from the reply's Authorization header. Otherwise it falls
                    // back to the token of a user on the request, if the builder attached one.
                    String token = getHeaderValue(headers, "Authorization");
                    if (token != null) {
                        result.setAccessToken(context, token);
                    } else if (request.user != null) {
                        result.setAccessToken(context, request.user.getAccessToken());
                    }
                    // The linked user is stored in SnappySingleton before the caller's callback
                    // runs, so the callback already sees it as the current user. A null result
                    // skips both the token step and the store.
                    SnappySingleton.getInstance().setUser(context, result);
                }

                callback.onSuccess(result, headers, statusCode);
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
                callback.onError(error);
            }
        }, UserREST.class);


    }

    public static void getGuestTags(@NonNull Context context, String storeId, @NonNull SnappyRequestCallback<GuestTag[]> callback) {
        String url = "https://api.tablehop.example/v1/cp/store/guest_tags/";

        // The store is named only by the storeID header. The reply is parsed as an array of
        // GuestTag elements.
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(client, context, request, callback, GuestTag[].class);
    }

    /**
     * Adapter for callbacks that want headers and status. Overload resolution sends three-argument
     * lambdas here and one-argument lambdas to the next overload. Both adapters send on the shared
     * async client.
     */
    private static <T> void genericGet(@NonNull Context context, @NonNull SnappyRequest request, @NonNull final AsyncHttpTaskCallback<T> successCallback,
                                       @NonNull final AsyncTaskCallback<ErrorREST> errorCallback, @Nullable Object clazz) {
        genericGet(client, context, request, new SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(@Nullable T result, @Nullable Header[] headers, int statusCode) {
                successCallback.onCallback(result, headers, statusCode);
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
                errorCallback.onCallback(error);
            }
        }, clazz);
    }


    /**
     * Adapter for callbacks that only want the parsed result; headers and status are dropped
     * before the success callback runs.
     */
    private static <T> void genericGet(@NonNull Context context, @NonNull SnappyRequest request, @NonNull final AsyncTaskCallback<T> successCallback,
                                       @NonNull final AsyncTaskCallback<ErrorREST> errorCallback, @Nullable Object clazz) {
        genericGet(client, context, request, new SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(@Nullable T result, @Nullable Header[] headers, int statusCode) {
                successCallback.onCallback(result);
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
                errorCallback.onCallback(error);
            }
        }, clazz);
    }

    /**
     * POST counterpart of the header-carrying adapter. clazz is a Class here, unlike genericGet,
     * so a reflective Type cannot be used to parse a POST reply.
     */
    private static <T> void genericPost(Context context, SnappyRequest request, final @NonNull AsyncHttpTaskCallback<T> successCallback,
                                        final @NonNull AsyncTaskCallback<ErrorREST> errorCallback, @Nullable Class<T> clazz) {
        genericPost(client, context, request, new SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(@Nullable T result, @Nullable Header[] headers, int statusCode) {
                successCallback.onCallback(result, headers, statusCode);
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
                errorCallback.onCallback(error);
            }
        }, clazz);
    }

    /**
     * Result-only POST adapter. Errors reach errorCallback exactly as in the other adapters.
     */
    private static <T> void genericPost(Context context, SnappyRequest request, @NonNull final AsyncTaskCallback<T> successCallback,
                                        @NonNull final AsyncTaskCallback<ErrorREST> errorCallback, @Nullable Class<T> clazz) {
        genericPost(client, context, request, new SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(@Nullable T result, @Nullable Header[] headers, int statusCode) {
                successCallback.onCallback(result);
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
                errorCallback.onCallback(error);
            }
        }, clazz);
    }

    /**
     * clazz is typed Object so it can be either a Class or a reflective Type, such as a
     * parameterized list type. Any other kind of object yields a null result, and a null clazz
     * skips parsing entirely.
     */
    private static <T> void genericGet(@NonNull AsyncHttpClient client, @NonNull final Context context, @NonNull final SnappyRequest request, final
    @NonNull SnappyRequestCallback<T> callback, @Nullable Object clazz) {
        BasicHeader[] headers = buildHeaders(context, request);
        // The library appends requestParams to the URL as the query string. The headers come from
        // buildHeaders, computed once before sending.
        client.get(context, request.url, headers, request.requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleResponseFailure(context, statusCode, "GET", request.url, headers, responseString, throwable, callback);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // Finds the first Authorization header, case-insensitively, and stores its value
                // on the request's user. When no user is attached the value is dropped. The scan
                // stops at the first match either way.
                if (headers != null) {
                    for (Header header : headers) {
                        if ("Authorization".equalsIgnoreCase(header.getName())) {
                            if (request.user != null) {
                                request.user.setAccessToken(context, header.getValue());
                            }
                            break;
                        }
                    }
                }

                if (clazz == null) {
                    callback.onSuccess(null, headers, statusCode);
                } else {
                    Gson gson = new Gson();
                    try {
                        final T result;

                        if (clazz instanceof Class) {
                            Class realClass = (Class) clazz;
                            // Unchecked cast: the caller's T must match the class passed in, or a
                            // ClassCastException surfaces later in the callback's code.
                            result = (T) gson.fromJson(responseString, realClass);
                        } else if (clazz instanceof Type) {
                            Type type = (Type) clazz;
                            result = (T) gson.fromJson(responseString, type);
                        } else {
                            result = null;
                        }

                        callback.onSuccess(result, headers, statusCode);
                    } catch (JsonSyntaxException e) {
                        // A 2xx reply whose body does not parse becomes an error that still
                        // carries the 2xx status code, so callers see onError even though the
                        // server reported success.
                        ErrorREST error = new ErrorREST(null, "Unable to parse json", statusCode);
                        callback.onError(error);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static <T> void genericPost(AsyncHttpClient client, Context context, SnappyRequest request, SnappyRequestCallback<T> callback,
                                        @Nullable Class<T> clazz) {
        // A null body, as in loginWithHash, leaves the entity null, so the POST carries no
        // content.
        StringEntity requestBody = null;
        if (request.requestBody != null) {
            try {
                // The charset-taking StringEntity constructor can throw for an unsupported
                // charset. That error is only logged and the POST goes out with no body.
                requestBody = new StringEntity(request.requestBody, "UTF-8");
            } catch (Exception e) {
                Log.e(LOG_TAG, "body contains non-http charset", e);
            }
        }

        // Every POST declares its content as JSON in UTF-8, hand-built bodies included.
        client.post(context, request.url, buildHeaders(context, request), requestBody, "application/json; charset=UTF-8", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleResponseFailure(context, statusCode, "POST", request.url, headers, responseString, throwable, callback);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Unlike the GET handler, this one checks for a user before scanning. The first
                // Authorization header, in any letter case, replaces the user's token.
                if (headers != null && request.user != null) {
                    for (Header header : headers) {
                        if ("authorization".equalsIgnoreCase(header.getName())) {
                            request.user.setAccessToken(context, header.getValue());
                            break;
                        }
                    }
                }

                if (clazz == null) {
                    callback.onSuccess(null, headers, statusCode);
                } else {
                    Gson gson = new Gson();
                    try {
                        // Gson returns null for an empty body, so a 2xx reply with no content
                        // reaches onSuccess as null rather than as a parse error.
                        T result = gson.fromJson(responseString, clazz);
                        callback.onSuccess(result, headers, statusCode);
                    } catch (JsonSyntaxException e) {
                        ErrorREST error = new ErrorREST(null, "Unable to parse json", statusCode);
                        callback.onError(error);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Turns a non-2xx or failed request into a single ErrorREST for the callback. A non-empty body
     * is read as the server's error JSON, while a body that is not valid JSON, or no body at all,
     * yields the localized general error text with the status code.
     */
    private static void handleResponseFailure(Context context, int statusCode, String method, String url, Header[] headers, String responseString, Throwable throwable, @NonNull SnappyRequestCallback<?> callback) {
        Gson gson = new Gson();
        if (responseString != null && !responseString.isEmpty()) {
            try {
                ErrorREST error = gson.fromJson(responseString, ErrorREST.class);
                // The status code comes from the HTTP reply and overrides any value the body held.
                error.statusCode = statusCode;

                // For this one server error code the stored user is cleared first, so the callback
                // already sees no current user.
                if ("USR_ERR_0030".equals(error.errorCode)) {
                    SnappySingleton.getInstance().setUser(context, null);
                }
                callback.onError(error);
                // Logging comes after the callback, so the log line is written only once the
                // callback has returned.
                Log.e(LOG_TAG, String.format("Error invoking %1$s on %2$s with status %3$s due to %4$s : %5$s", method, url, statusCode, error.errorCode,
                        error.getMessage()), throwable);
            } catch (JsonSyntaxException e) {
                ErrorREST error = new ErrorREST(null, context.getString(R.string.general_error), statusCode);
                error.statusCode = statusCode;

                callback.onError(error);
                Log.e(LOG_TAG, String.format("Error invoking %1$s on %2$s with status %3$s", method, url, statusCode), throwable);
            }
        } else {
            // An empty or null body, as when no reply arrived at all, gets the general message and
            // is not logged.
            ErrorREST error = new ErrorREST(null, context.getString(R.string.general_error), statusCode);
            error.statusCode = statusCode;
            callback.onError(error);
        }
    }

    /**
     * DELETE always goes through the shared async client and never parses the reply. The raw body
     * string, possibly null, is the result.
     */
    private static void genericDelete(@NonNull final Context context, @NonNull final SnappyRequest request, final @NonNull SnappyRequestCallback<String>
            callback) {
        client.delete(context, request.url, buildHeaders(context, request), request.requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleResponseFailure(context, statusCode, "DELETE", request.url, headers, responseString, throwable, callback);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (headers != null) {
                    for (Header header : headers) {
                        if ("Authorization".equalsIgnoreCase(header.getName())) {
                            if (request.user != null) {
                                request.user.setAccessToken(context, header.getValue());
                            }
                            break;
                        }
                    }
                }

                // The status code and headers are forwarded along with the raw text, the same way
                // the GET and POST paths do for parsed results.
                callback.onSuccess(responseString, headers, statusCode);
            }
        });
    }

    /**
     * Builds the header set for every request sent through the generic methods. The order is: auth
     * token, store id, user id, language, device and app details, push token, the request's own
     * headers, then the white-label group.
     */
    @NonNull
    private static BasicHeader[] buildHeaders(Context context, SnappyRequest request) {
        List<BasicHeader> headerList = new ArrayList<>();
        // Authorization carries the user's token exactly as stored, and only when it is non-empty.
        if (request.user != null && !Utils.isEmpty(request.user.getAccessToken())) {
            headerList.add(new BasicHeader("Authorization", request.user.getAccessToken()));
        }

        // Sent whenever the store id is non-null, even when it is an empty string.
        if (request.storeId != null) {
            headerList.add(new BasicHeader("storeID", request.storeId));
        }

        if (request.user != null && !Utils.isEmpty(request.user.getId())) {
            headerList.add(new BasicHeader("userId", request.user.getId()));
        }

        // Added on every request with whatever languageCode the request holds, whether or not the
        // caller set one.
        headerList.add(new BasicHeader("Accept-Language", request.languageCode));
        headerList.add(new BasicHeader("time-zone", TimeZone.getDefault().getID()));
        headerList.add(new BasicHeader("os-type", "Android"));
        headerList.add(new BasicHeader("os-version", Build.VERSION.RELEASE));
        headerList.add(new BasicHeader("sdk-version", String.valueOf(Build.VERSION.SDK_INT))); //API level
        headerList.add(new BasicHeader("device-model", getModel()));
        // The device id and app version are looked up again for every request rather than cached.
        headerList.add(new BasicHeader("device-id", getDeviceId(context)));
        headerList.add(new BasicHeader("app-name", "CP"));
        headerList.add(new BasicHeader("app-version", getVersion(context)));

        // The push token is added only once SnappySingleton holds a non-empty one.
        String token = SnappySingleton.getInstance().getGcmToken();
        if (!TextUtils.isEmpty(token)) {
            headerList.add(new BasicHeader("device-token", token));
        }

        // The request's own headers are appended after the defaults, not merged, so one sharing a
        // default's name is sent in addition to it. request.headers is iterated without a null
        // check.
        for (Map.Entry<String, String> entry : request.headers.entrySet()) {
            headerList.add(new BasicHeader(entry.getKey(), entry.getValue()));
        }

        // The group header is added only for white-labeled builds, with the id that Utils reports
        // for this context.
        if (Utils.isWhiteLabeledApp(context)) {
            headerList.add(new BasicHeader("white-label-group-id", Utils.getWhiteLabelGroupId(context)));
        }

        return headerList.toArray(new BasicHeader[]{});
    }

    private static String getDeviceId(Context context) {
        // Reads the Settings.Secure ANDROID_ID string through the application context, so the
        // caller's context type does not matter.
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker's name. Manufacturer "Acme" with model "Acme X1" gives "Acme
        // X1", and with model "X1" gives "Acme X1". startsWith is case-sensitive, so model "acme
        // x1" gives "Acme acme x1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private static String getVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Couldn't find package name", e);
        }

        // "-1" is returned when the package lookup fails; otherwise versionName is used exactly as
        // reported.
        return packageInfo == null ? "-1" : packageInfo.versionName;
    }

    @Nullable
    private static String getHeaderValue(@Nullable Header[] headers, @NonNull String headername) {
        // A null header array, as a handler may pass, is treated as having no headers.
        if (headers == null) {
            return null;
        }

        // The name match ignores case, and the first match wins if a header appears more than
        // once.
        for (Header header : headers) {
            if (headername.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }

        return null;
    }

    /**
     * A missing header or one whose value is not a plain integer gives defaultValue. For example,
     * "25" gives 25, while "abc" or " 25" (leading space) give the default.
     */
    public static int getHeaderIntValue(@Nullable Header[] headers, @NonNull String headername, int defaultValue) {
        String value = getHeaderValue(headers, headername);
        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }
}
