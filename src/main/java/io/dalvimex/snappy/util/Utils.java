/*
 * Static helpers used across the app: null-safe emptiness and equality checks, JSON encoding, date
 * and time parsing and display with java.text and Joda-Time, unit conversions, device state
 * queries (foreground, connectivity, Bluetooth, location, Play services, camera) and QR image
 * composition. Most methods keep no state; the store and user helpers read the current store and
 * user from SnappySingleton. loadStoreAndMenusAndChangeContext chains checkForContextSwitch, a
 * store fetch, setStore and menu loading through nested callbacks and reports one boolean at the
 * end. The display helpers pair the formatter constants below with the device's 12- or 24-hour
 * setting.
 */
package io.dalvimex.snappy.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.zxing.EncodeHintType;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderItemAttribute;
import io.dalvimex.snappy.client.model.order.OrderItemAttributeValue;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.glxn.qrgen.android.QRCode;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Utils {

    /**
     * Joda formatters are immutable, so these shared static instances can serve every caller. The
     * FULL_ and HALF_ time patterns are chosen by timeToString and dateTimeToString according to
     * the device's 24-hour setting.
     */
    public static final DateTimeFormatter DAY_OF_THE_WEEK_DATE_FORMATTER = DateTimeFormat.forPattern("EEEE");
    public static final DateTimeFormatter FULL_DATE_FORMATTER = DateTimeFormat.forPattern("EEE, MMM dd");
    public static final DateTimeFormatter FULL_DAY_TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");
    public static final DateTimeFormatter HALF_DAY_TIME_FORMATTER = DateTimeFormat.forPattern("h:mm a");
    public static final DateTimeFormatter FULL_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
    public static final DateTimeFormatter HALF_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy h:mm a");

    private static final String COMPAT_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final char ISO8601_TZ_INFO_IS_JUST_Z = 'Z';
    private static final char COLON = ':';
    private static final int ISO8601_COLON_INDEX = 26;

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || (array).length == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmpty(String string) {
        return (string == null) || string.isEmpty();
    }

    public static boolean isEqual(Object o1, Object o2) {
        // The identity check covers two nulls, so isEqual(null, null) is true; after it, a single
        // null means the values differ.
        if (o1 == o2) { return true; }
        if ((o1 == null) || (o2 == null)) { return false; }
        return o1.equals(o2);
    }

    public static <T> String toJson(T jsonObject) {
        // A null input and any exception thrown by Gson both yield null, so callers cannot tell
        // these two cases apart.
        if (jsonObject != null) {
            try {
                return new Gson().toJson(jsonObject);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static String parseDateTime(String timeInput) {
        // The input must end in a literal 'Z' and is read as UTC. Output uses a new
        // SimpleDateFormat in the device's default zone, so the displayed time is shifted to local
        // time.
        final SimpleDateFormat inputParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        inputParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date result;
        try {
            result = inputParser.parse(timeInput);
        } catch(ParseException e) {
            // On a parse failure the raw input is returned unchanged, so callers always get
            // something to display.
            return timeInput;
        }
        return new SimpleDateFormat("HH:mm:ss dd MMM").format(result);
    }

    public static boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above KITKAT_WATCH the check scans running processes for a foreground one that lists
        // this package. Older releases instead compare the package of the top activity in the most
        // recent task.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for(String activeProcess : processInfo.pkgList) {
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground=false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    public static boolean isAppIsRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first task's top activity is compared, case-insensitively, with this app's
        // package name.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        String r = taskInfo.get(0).topActivity.getPackageName().toString();
        if (r.equalsIgnoreCase(context.getPackageName().toString())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkPlayServices(Context context) {
        // Any result code other than SUCCESS, including ones the user could resolve by updating,
        // is reported as false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static Date converterISO8601StringToDate(@NonNull String input) throws ParseException {
        // Every 'Z' is replaced by an explicit +00:00 offset so that both forms reach the same
        // colon-stripping step. For example, "2020-01-02T03:04:05Z" becomes
        // "2020-01-02T03:04:05+00:00", which is 25 characters long.
        String formatted = input.replace("Z", "+00:00");

        // Drop the colon from the time zone offset
        try {
            // Index 22 is the colon inside the offset only when the text has no fractional
            // seconds. The example becomes "2020-01-02T03:04:05+0000", which the colon-less 'Z'
            // pattern below can read. Input shorter than 23 characters is turned into a
            // ParseException.
            formatted = formatted.substring(0,22) + formatted.substring(23);
        } catch (IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }

        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return parser.parse(formatted);
    }

    public static String converterDateToISO8601String(Date date) {
        // The result is formatted without milliseconds and carries the offset of the device's
        // default time zone.
        return ISO8601Utils.format(date, false, TimeZone.getDefault());
    }

    @NonNull
    public static String convertDateTimeToISO8601String(@NonNull DateTime dateTime) {
        // The pattern letter 'Z' prints the offset without a colon, such as +0200, in the
        // DateTime's own zone.
        final DateTimeFormatter ISO8601FormatWithTimeZoneOffset = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        return ISO8601FormatWithTimeZoneOffset.print(dateTime);
    }

    @NonNull
    public static LocalDateTime convertISO8601StringToLocalDateTime(@NonNull String input) throws IllegalArgumentException {
        final DateTimeFormatter ISO8601Format = ISODateTimeFormat.dateTimeParser();
        // parseLocalDateTime keeps the local fields written in the text and discards any offset,
        // so no zone shift takes place. Malformed text throws IllegalArgumentException.
        return ISO8601Format.parseLocalDateTime(input);
    }

    @NonNull
    public static DateTime convertISO8601StringToDateTime(@NonNull String input) throws IllegalArgumentException {
        final DateTimeFormatter ISO8601Format = ISODateTimeFormat.dateTimeParser();
        // Unlike the LocalDateTime variant, any offset in the text fixes the instant. Malformed
        // text throws IllegalArgumentException.
        return ISO8601Format.parseDateTime(input);
    }

    public static String StringJoin(String pattern, String[] dataList) {
        StringBuilder sb = new StringBuilder();
        // The separator starts empty and becomes pattern plus a space after the first element, so
        // StringJoin(",", {"a", "b"}) gives "a, b". An empty array gives "".
        String seperator = "";
        for(String data : dataList) {
            sb.append(seperator).append(data);
            seperator = pattern + " ";
        }

        return sb.toString();
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // applyDimension returns a float that the cast truncates toward zero, whereas pxToDp
        // rounds.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static int spToPx(Context context, int sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
    }

    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Rounded to the nearest dp: at density 2.0, 3 px is 1.5 and becomes 2.
        return Math.round(px / displayMetrics.density);
    }

    public static String formatMillis(long millis) {
        // The span is split into days, hours, minutes and seconds by subtracting each whole unit
        // in turn. Only one granularity is printed, chosen from the total: 100,000,000 ms gives "1
        // day", 9,000,000 ms gives "2 hour" and 90,000 ms gives "01:30".
        long remaining = millis;
        long days = TimeUnit.MILLISECONDS.toDays(remaining);
        remaining -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(remaining);
        remaining -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
        remaining -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(remaining);
        if (millis > (1000 * 60 * 60 * 24)) {
            return String.format("%d day", days);
        } else if (millis > (1000 * 60 * 60)) {
            return String.format("%d hour", hours);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    public static Locale getLocaleFromString(String localeString) {

        if (localeString == null) {
            return null;
        }
        localeString = localeString.trim();
        // "default" is matched without regard to case and maps to the device locale.
        if (localeString.toLowerCase().equals("default")) {
            return Locale.getDefault();
        }

        // Extract language
        int languageIndex = localeString.indexOf('_');
        // Splitting on underscores: "en" gives Locale("en", ""), "en_US" gives Locale("en", "US"),
        // and "a_b_c" takes everything after the second underscore as the variant "c".
        if (languageIndex == -1) {
            // No further "_" so is "{language}" only
            return new Locale(localeString, "");
        }
        String language = localeString.substring(0, languageIndex);

        // Extract country
        int countryIndex = localeString.indexOf('_', languageIndex + 1);
        if (countryIndex == -1) {
            // No further "_" so is "{language}_{country}"
            String country = localeString.substring(languageIndex + 1);
            return new Locale(language, country);
        } else {
            // Assume all remaining is the variant so is "{language}_{country}_{variant}"
            String country = localeString.substring(languageIndex + 1, countryIndex);
            String variant = localeString.substring(countryIndex + 1);
            return new Locale(language, country, variant);
        }
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which is treated as
        // disabled.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available, as well as a connected one.
        return network != null && network.isConnectedOrConnecting();
    }

    public static boolean isLocationServicesEnabled(Activity activity) {
        String locService = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // The setting holds a list of allowed location providers, and any non-empty value means at
        // least one is on.
        return locService != null && !locService.isEmpty();
    }

    public static boolean isLocationServicesPermissionGranted(Activity activity) {
        // Below Android M, permissions are granted at install time, so the check passes without
        // asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static String toString(List<?> list) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // A comma follows every element, including the last, so ["a", "b"] gives "[a,b,]" and an
        // empty list gives "[]".
        for (Object o : list) {
            sb.append(o.toString()).append(',');
        }
        sb.append(']');
        return sb.toString();
    }

    public static String dateToString(@NonNull Context context, @NonNull LocalDate date, boolean allowDayOfWeek) {
        // Difference in calendar days from today, negative for past dates. 0 gives "today", 1
        // gives "tomorrow", and 2 to 6 give the weekday name when allowDayOfWeek is set. Every
        // other case, past dates included, uses the "EEE, MMM dd" form.
        Days daysBetween = Days.daysBetween(new LocalDate(), date);
        int difference = daysBetween.getDays();
        if (difference == 0) {
            return context.getString(R.string.today);
        } else if (difference == 1) {
            return context.getString(R.string.tomorrow);
        } else if (allowDayOfWeek && difference > 1 && difference < 7) {
            return Utils.DAY_OF_THE_WEEK_DATE_FORMATTER.print(date);
        }
        return Utils.FULL_DATE_FORMATTER.print(date);
    }

    public static String timeToString(@NonNull Context context, double time) {
        // The fractional hours value is first turned into a LocalTime by doubleToTime and then
        // formatted like any other time.
        return timeToString(context, Utils.doubleToTime(time));
    }

    public static String timeToString(@NonNull Context context, @NonNull LocalTime localTime) {
        DateTimeFormatter timeFormatter = DateFormat.is24HourFormat(context) ?
                Utils.FULL_DAY_TIME_FORMATTER : Utils.HALF_DAY_TIME_FORMATTER;
        return timeFormatter.print(localTime);
    }

    public static String dateTimeToString(@NonNull Context context, @NonNull DateTime dateTime) {
        DateTimeFormatter dateTimeFormatter = DateFormat.is24HourFormat(context) ?
                Utils.FULL_DATE_TIME_FORMATTER : Utils.HALF_DATE_TIME_FORMATTER;
        return dateTimeFormatter.print(dateTime);
    }

    public static LocalTime doubleToTime(double time) {
        // The whole hours come from floor and the fraction becomes truncated minutes: 13.5 gives
        // 13:30 and 9.99 gives 9:59. An hour outside 0 to 23 is reset to 0 while its fraction is
        // kept, so 25.25 gives 00:15 and -0.5 gives 00:30.
        int wholeHours = (int) Math.floor(time);
        int hour = wholeHours;
        if (hour < 0 || hour >= 24) {
            hour = 0;
        }
        return new LocalTime(hour, (int) ((time - wholeHours) * 60));
    }

    public static double timeToDouble(@NonNull LocalTime localTime) {
        // The inverse of doubleToTime at minute precision, with seconds dropped: 13:30 gives 13.5.
        return (double)(localTime.getHourOfDay()) + ((double)localTime.getMinuteOfHour()) / 60.0;
    }

    public static void checkForContextSwitch(Activity activity, @NonNull String storeId, AsyncTaskCallback<Boolean> callback) {
        StoreREST store = SnappySingleton.getStore();
        // With no current store, or the same store, the callback fires at once on the calling
        // thread. No dialog is shown in that case.
        if (store == null || storeId.equals(store.getStoreId())) {
            callback.onCallback(true);
        } else {
            // When the current context allows switching, no confirmation is asked. Otherwise the
            // user's Yes or No answer becomes the callback value.
            if (SnappySingleton.getSnappyContext().canSwitch()) {
                callback.onCallback(true);
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.change_store_title)
                        .setMessage(R.string.change_store_body)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                callback.onCallback(false);
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                callback.onCallback(true);
                            }
                        })
                        .show();
            }
        }
    }

    public static void loadStoreAndMenusAndChangeContext(@NonNull final Activity activity, @NonNull final String storeId, final AsyncTaskCallback<Boolean> callback) {
        checkForContextSwitch(activity, storeId, new AsyncTaskCallback<Boolean>() {
            @Override
            public void onCallback(@Nullable Boolean result) {
                // Only an explicit TRUE goes on; false or null is passed back as false.
                if (Boolean.TRUE == result) {
                    SnappySingleton.getInstance().getStoreFromStoreId(activity, true, storeId, new AsyncTaskCallback<StoreREST>() {
                        @Override
                        public void onCallback(@Nullable final StoreREST result) {
                            // A null store from the fetch means loading failed. The user sees a
                            // toast and the chain ends with false.
                            if (result == null) {
                                Toast.makeText(activity, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
                                callback.onCallback(false);
                            } else {
                                SnappySingleton.getInstance().setStore(activity, result, new AsyncTaskCallback<Boolean>() {
                                    @Override
                                    public void onCallback(@Nullable Boolean storeSet) {
                                        // Menus are loaded only after setStore reports back, so
                                        // they belong to the new store. Final success is reported
                                        // no matter what storeSet or the menu result hold.
                                        result.loadMenus(activity, new AsyncTaskCallback<StoreMenuREST>() {
                                            @Override
                                            public void onCallback(@Nullable StoreMenuREST menu) {
                                                callback.onCallback(true);
                                            }
                                        }, false);
                                    }
                                } );
                            }
                        }
                    });
                } else {
                    callback.onCallback(false);
                }
            }
        });
    }

    @Nullable
    public static String getLanguageCodeForStore(@NonNull Context context, @NonNull StoreREST store) {
        // A language saved in preferences for this store takes priority over the store's own
        // default.
        String storeLangCode = PreferenceUtils.getLanguageForStore(context, store.getStoreId());
        if (storeLangCode != null) { return storeLangCode; }
        return store.getDefaultLanguageCode(true);
    }

    @NonNull
    public static String getUnformattedPhoneNumber(@NonNull String phone) {
        // Every non-digit character is removed, so "(12) 34-56" becomes "123456".
        return phone.replaceAll("\\D", "");
    }

    public static boolean isMember(@NonNull Context context) {
        StoreREST store = SnappySingleton.getStore();
        UserREST user = SnappySingleton.getUser();
        // Both a current user and a current store must exist before membership at that store is
        // checked.
        return user != null && store != null && user.isMemberAt(context, store.getStoreId());
    }

    public static boolean isOrderItemStillValid(@NonNull OrderItem orderItem, @NonNull StoreREST store) {
        // An order item stays valid only if its code, each attribute code and each attribute value
        // code still exist in the store's current menu. The same check is applied recursively to
        // every child item, and the first missing piece returns false.
        MenuItem menuItem = store.getItemByCode(orderItem.getCode());
        if (menuItem == null) { return false; }
        for (OrderItemAttribute orderItemAttribute : orderItem.getItemAttributeList()) {
            MenuAttribute menuAttribute = menuItem.getAttributeByCode(orderItemAttribute.code);
            if (menuAttribute == null) { return false; }
            for (OrderItemAttributeValue orderItemAttributeValue: orderItemAttribute.attrValueList) {
                if (menuAttribute.getAttributeValueByCode(orderItemAttributeValue.getCode()) == null) {
                    return false;
                }
            }
        }
        for (OrderItem childOrderItem : orderItem.getChildItemList()) {
            if (!isOrderItemStillValid(childOrderItem, store)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isWhiteLabeledApp(@NonNull Context context) {
        // Any group id resource value other than "MAIN" marks a white-labeled build.
        return !"MAIN".equals(context.getString(R.string.white_label_group_id));
    }

    public static String getWhiteLabelGroupId(@NonNull Context context) {
        String groupId = context.getString(R.string.white_label_group_id);
        // The main build maps to an empty group id, so callers receive "" rather than the marker
        // value.
        return "MAIN".equals(groupId) ? "" : groupId;
    }

    @NonNull
    public static List<String> getWhiteLabelScanId(@NonNull Context context) {
        List<String> scanIdList = new ArrayList<>();
        try {
            // A missing array resource is treated as no scan ids, and the method returns an empty
            // list rather than failing.
            Collections.addAll(scanIdList, context.getResources().getStringArray(R.array.white_label_scan_id));
        } catch (Resources.NotFoundException e) {
        }
        return scanIdList;
    }

    @Nullable
    public static Bitmap generateQRCodeOverBitmap(@NonNull Context context, @NonNull String bitmapAssetFile, @NonNull String qrContent, double qrRatio, double xcenter, double ycenter) {
        Bitmap backgroundBitmap = ImageLoader.loadImageIntoBitMap(context, bitmapAssetFile);
        if (backgroundBitmap != null) {
            int backgroundBitmapWidth = backgroundBitmap.getWidth();
            int backgroundBitmapHeight = backgroundBitmap.getHeight();
            // The QR side is a fraction of the shorter background edge: 800x600 with qrRatio 0.5
            // gives 300 px.
            int qrSize = (int)((Math.min(backgroundBitmapWidth, backgroundBitmapHeight)) * qrRatio);
            Bitmap qrBitmap = QRCode.from(qrContent)
                    .withSize(qrSize, qrSize)
                    .withHint(EncodeHintType.MARGIN, 2)
                    .bitmap();

            // A new bitmap with the background's size and config is drawn on, so the loaded
            // background bitmap is not modified.
            Bitmap qrOverlayBitmap = Bitmap.createBitmap(backgroundBitmapWidth, backgroundBitmapHeight, backgroundBitmap.getConfig());

            Canvas canvas = new Canvas(qrOverlayBitmap);
            canvas.drawBitmap(backgroundBitmap, new Matrix(), null);
            // A non-negative xcenter or ycenter is a fraction of the width or height used as the
            // QR's top-left corner. A negative value centers the QR on that axis: (800 - 300) / 2
            // gives x = 250, and (600 - 300) / 2 gives y = 150.
            float x = xcenter >= 0.0 ? (float)(backgroundBitmapWidth * xcenter) : (float)(0.5 * (double) (backgroundBitmapWidth - qrSize));
            float y = ycenter >= 0.0 ? (float)(backgroundBitmapHeight * ycenter) : (float)(0.5 * (double) (backgroundBitmapHeight - qrSize));
            canvas.drawBitmap(qrBitmap, x, y, null);

            return qrOverlayBitmap;
        }
        // Null is returned when the asset could not be loaded into a bitmap.
        return null;
    }

    public static byte[] bitmapToByteArray(@NonNull Bitmap bitmap, boolean isRecycled) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] byteArray = bos.toByteArray();
        // Recycling comes after compress because compress still needs the pixels; the caller must
        // not use the bitmap afterwards when isRecycled is true.
        if (isRecycled) {
            bitmap.recycle();
        }
        try {
            bos.close();
        } catch (Exception ignored) {
        }
        return byteArray;
    }

    public static int getBackFacingCameraId() {
        // Returns the first back-facing camera index. If no camera faces back, the loop ends on
        // the last index, so that camera is returned. With zero cameras the result stays -1.
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            cameraId = i;
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        return cameraId;
    }
}
