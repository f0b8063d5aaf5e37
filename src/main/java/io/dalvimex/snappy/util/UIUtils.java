package io.dalvimex.snappy.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.store.StoreGPSCoordinate;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helpers for views, dialogs, animations and price text.
 */
public class UIUtils {

    /**
     * Length of each half of the bounce (shrink, then grow back), in milliseconds.
     */
    private static final int BOUNCE_DURATION = 100;
    private static final float BOUNCE_SCALE = 0.85f;

    //
    // MESSAGES
    //

    /**
     * Toasts the error's message, or the fallback when there is no error or it carries no message.
     */
    public static void showToastError(@NonNull Context context, @Nullable ErrorREST error, @StringRes int fallback) {
        showToastError(context, error, context.getString(fallback));
    }

    public static void showToastError(@NonNull Context context, @Nullable ErrorREST error, @NonNull String fallback) {
        String message = error == null ? null : error.getMessage();
        Toast.makeText(context, Utils.isEmpty(message) ? fallback : message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A dialog with the message and a single button that closes it.
     */
    public static void showErrorMessage(@NonNull Context context, @Nullable String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * A two-button dialog. Each listener is responsible for dismissing the dialog.
     */
    public static void showConfirmation(@NonNull Context context, @Nullable String title, @Nullable String message,
                                        @NonNull String positiveText, @Nullable DialogInterface.OnClickListener positiveListener,
                                        @NonNull String negativeText, @Nullable DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    //
    // PRICES
    //

    /**
     * Formats an amount as currency for the locale, e.g. 12.5 with Locale.CANADA gives "$12.50".
     * A null locale uses the device default.
     */
    @NonNull
    public static String getPriceString(double price, @Nullable Locale locale) {
        return NumberFormat.getCurrencyInstance(locale == null ? Locale.getDefault() : locale).format(price);
    }

    /**
     * Same as above for a locale string as stores carry it, e.g. "en_CA".
     */
    @NonNull
    public static String getPriceString(double price, @Nullable String localeString) {
        return getPriceString(price, Utils.getLocaleFromString(localeString));
    }

    /**
     * Builds prefix + price for a {default, promotional} pair as MenuItem.getPrice returns it. With
     * a promotional price the default is shown struck through before it, e.g. "Soup - $6.00 $4.50".
     * Prices are formatted in the current store's locale.
     */
    @NonNull
    public static Spannable getFormattedPriceString(@Nullable String prefix, @NonNull Double[] prices) {
        StoreREST store = SnappySingleton.getStore();
        Locale locale = store == null ? null : Utils.getLocaleFromString(store.locale);
        Double defaultPrice = prices.length > 0 ? prices[0] : null;
        Double promoPrice = prices.length > 1 ? prices[1] : null;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (prefix != null) {
            builder.append(prefix);
        }
        if (defaultPrice != null) {
            int start = builder.length();
            builder.append(getPriceString(defaultPrice, locale));
            if (promoPrice != null) {
                builder.setSpan(new StrikethroughSpan(), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(' ');
            }
        }
        if (promoPrice != null) {
            builder.append(getPriceString(promoPrice, locale));
        }
        return builder;
    }

    //
    // ACTIVITY AND WINDOW
    //

    public static void setActionBarStyles(@NonNull Activity activity, @NonNull ActionBar actionBar) {
        setActionBarStyles(activity, actionBar, true);
    }

    /**
     * Gives the action bar the app's colours, with a status bar a shade darker.
     * @param showShadow false for a bar that flows into the content below it, with no elevation.
     */
    public static void setActionBarStyles(@NonNull Activity activity, @NonNull ActionBar actionBar, boolean showShadow) {
        int background = ContextCompat.getColor(activity, R.color.action_bar_background);
        actionBar.setBackgroundDrawable(new ColorDrawable(background));
        actionBar.setElevation(showShadow ? Utils.dpToPx(activity, 4) : 0);
        activity.getWindow().setStatusBarColor(darken(background, 0.8));
    }

    /**
     * False once the activity is gone or going, so late callbacks can skip touching its views.
     */
    public static boolean isActivityStillValid(@Nullable Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void hideKeyboard(@NonNull Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Full screen: status and navigation bars hidden until the user swipes them in.
     */
    public static void setImmersiveMode(@NonNull Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isPortaitMode(@NonNull Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The system status bar height in pixels, or 0 when the platform does not define it.
     */
    public static int getStatusBarHeight(@NonNull Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    @NonNull
    public static DisplayMetrics getScreenSize(@NonNull Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Opens the coordinate in a maps app, labelled with the address.
     */
    public static void showMap(@NonNull Context context, @NonNull StoreGPSCoordinate coordinate, @Nullable String address) {
        String latLng = String.format(Locale.US, "%f,%f", coordinate.getLatitude(), coordinate.getLongitude());
        String query = latLng + (Utils.isEmpty(address) ? "" : "(" + address + ")");
        Uri uri = Uri.parse("geo:" + latLng + "?q=" + Uri.encode(query));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    //
    // ANIMATIONS
    //

    /**
     * Makes the view bounce on every click; the callback gets true once the bounce has ended.
     */
    public static void setBounceClick(@NonNull View view, @NonNull AsyncTaskCallback<Boolean> callback) {
        view.setOnClickListener(v -> bounceView(v, callback));
    }

    /**
     * Shrinks the view a little and lets it grow back, then calls the callback with true.
     */
    public static void bounceView(@NonNull View view, @Nullable AsyncTaskCallback<Boolean> callback) {
        AnimatorSet shrink = new AnimatorSet();
        shrink.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, BOUNCE_SCALE),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, BOUNCE_SCALE));
        AnimatorSet grow = new AnimatorSet();
        grow.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, BOUNCE_SCALE, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, BOUNCE_SCALE, 1f));
        AnimatorSet bounce = new AnimatorSet();
        bounce.setDuration(BOUNCE_DURATION);
        bounce.playSequentially(shrink, grow);
        bounce.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onCallback(true);
                }
            }
        });
        bounce.start();
    }

    /**
     * Shows the view and animates its height from 0 to its wrapped height.
     */
    public static void expand(@NonNull final View view) {
        View parent = (View) view.getParent();
        int widthSpec = parent == null
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Starts from 1 px rather than 0, which some layouts treat as "no size given".
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(1, Math.max(1, targetHeight));
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.setDuration(heightAnimationDuration(view, targetHeight));
        animator.start();
    }

    /**
     * Animates the view's height down to 0, then hides it (GONE) and restores its wrapped height.
     */
    public static void collapse(@NonNull final View view) {
        final int initialHeight = view.getMeasuredHeight();
        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.setDuration(heightAnimationDuration(view, initialHeight));
        animator.start();
    }

    /**
     * One millisecond per dp of travel, so tall and short views move at the same speed.
     */
    private static long heightAnimationDuration(@NonNull View view, int heightPx) {
        return (long) (heightPx / view.getResources().getDisplayMetrics().density);
    }

    //
    // COLOURS AND BITMAPS
    //

    /**
     * Scales the red, green and blue channels by factor and keeps alpha: 0.7 gives a colour at 70%
     * brightness.
     */
    public static int darken(int color, double factor) {
        return Color.argb(Color.alpha(color),
                (int) Math.max(0, Math.min(255, Color.red(color) * factor)),
                (int) Math.max(0, Math.min(255, Color.green(color) * factor)),
                (int) Math.max(0, Math.min(255, Color.blue(color) * factor)));
    }

    /**
     * A copy of the bitmap scaled to fit within width x height, keeping its aspect ratio (the
     * image view centres it). No filtering, so hard edges such as a QR code's stay sharp. A size
     * that is not positive (a view not laid out yet) returns the bitmap as it is.
     */
    @NonNull
    public static Bitmap BITMAP_RESIZER(@NonNull Bitmap bitmap, int newWidth, int newHeight) {
        if (newWidth <= 0 || newHeight <= 0) {
            return bitmap;
        }
        float scale = Math.min(newWidth / (float) bitmap.getWidth(), newHeight / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), false);
    }
}
