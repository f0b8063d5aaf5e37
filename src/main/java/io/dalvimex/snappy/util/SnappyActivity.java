/*
 * Base activity that every screen extends to get a shared blocking overlay, font-wrapped context
 * and keyboard dismissal. The overlay lives in a SnappyBlockingViewController, which is built in
 * the constructor and attached to the layout's R.id.snappy_view_root group when setContentView
 * runs. The lifecycle callbacks register the controller's receiver in onCreate and onResume and
 * unregister it in onPause and onDestroy, and they keep the isStopped and isInitialized flags. The
 * activity also acts as the controller's delegate, supplying itself as activity and context and
 * offering no-op or false defaults that subclasses can override.
 */
package io.dalvimex.snappy.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class SnappyActivity extends AppCompatActivity implements SnappyBlockingViewControllerDelegate {
    private SnappyBlockingViewController blockingViewController;

    /**
     * True from onPause until the next onResume, and again after onDestroy.
     */
    protected boolean isStopped = false;

    /** Only true between onCreate() and onDestroy() */
    protected boolean isInitialized = false;

    /**
     * Subclasses can set this to false to keep the keyboard open when the user taps outside the
     * focused field.
     */
    protected boolean dismissKeyboardOnTouchOutside = true;

    /**
     * Constructor with whether to start with the blocking view shown.
     * @param initialStateBlocking If false (default is true) the blocking view will start off as hidden.
     */
    public SnappyActivity(boolean initialStateBlocking) {
        blockingViewController = new SnappyBlockingViewController(false, initialStateBlocking, this);
    }

    public SnappyActivity() {
        this(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so inflated views pick up its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Ensure that the content view layout defines a view group with the ID R.id.snappy_view_root
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View root = findViewById(R.id.snappy_view_root);
        if (root instanceof ViewGroup) {
            blockingViewController.setRootView((ViewGroup) root);
        } else {
            throw new RuntimeException("Activities inheriting SnappyActivity must be a view group with the id R.id.snappy_view_root");
        }
    }

    /**
     * Ensure that the content view layout defines a view group with the ID R.id.snappy_view_root
     */
    @Override
    public void setContentView(View view) {
        // For a supplied view, the root is searched only inside that view's own hierarchy, which
        // may be the view itself.
        super.setContentView(view);

        View root = view.findViewById(R.id.snappy_view_root);
        if (root instanceof ViewGroup) {
            blockingViewController.setRootView((ViewGroup) root);
        } else {
            throw new RuntimeException("Activities inheriting SnappyActivity must be a ViewGroup layout with the id R.id.snappy_view_root");
        }
    }

    /**
     * Ensure that the content view layout defines a view group with the ID R.id.snappy_view_root
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        View root = view.findViewById(R.id.snappy_view_root);
        if (root instanceof ViewGroup) {
            blockingViewController.setRootView((ViewGroup) root);
        } else {
            throw new RuntimeException("Activities inheriting SnappyActivity must have a Relative layout with the id R.id.snappy_view_root");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the framework and subclass
        // setup run.
        isInitialized = true;
        super.onCreate(savedInstanceState);
        // Registered here and again in onResume, while onPause and onDestroy each unregister.
        blockingViewController.registerReceiver();
    }

    @Override
    protected void onResume() {
        isStopped = false;
        super.onResume();
        blockingViewController.registerReceiver();
    }

    @Override
    public void onPause() {
        blockingViewController.unregisterReceiver();
        isStopped = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        isInitialized = false;
        isStopped = true;
        blockingViewController.unregisterReceiver();
        super.onDestroy();
    }

    public void showLoading() {
        blockingViewController.showLoading();
    }

    public final boolean isBlockLoading() {
        return blockingViewController.isLoading();
    }

    public void hideLoading() {
        blockingViewController.hideLoading();
    }

    /**
     * Close the keyboard when touching outside the focused edit text
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Acts only on ACTION_DOWN and only when an EditText has focus. A touch whose raw position
        // falls outside that field's global visible rectangle hides the soft keyboard and clears
        // the focus. The event is always passed on to super afterwards, so the touched view still
        // receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN && dismissKeyboardOnTouchOutside) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    @NonNull
    @Override
    public Activity getDelegateActivity() {
        return this;
    }

    @NonNull
    @Override
    public Activity getDelegateContext() {
        return this;
    }

    /**
     * Empty delegate hook; subclasses override it to react when the overlay appears.
     */
    @Override
    public void onBlockingViewShown() {

    }

    @Override
    public void onBlockingViewHidden() {

    }

    /**
     * Default returns false for the internet status callback; subclasses override it to supply
     * their own result.
     */
    @Override
    public boolean handleOnInternetStatusChange(boolean internetAvailable) {
        return false;
    }

    @Override
    public boolean handleOnBluetoothStatusChange() {
        return false;
    }
}
