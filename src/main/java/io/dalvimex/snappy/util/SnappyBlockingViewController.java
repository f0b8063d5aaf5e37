package io.dalvimex.snappy.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.dalvimex.snappy.R;

/**
 * Class responsible for showing a blocking view in case of a screen depending on Bluetooth or Internet requirements
 */
public class SnappyBlockingViewController
{
    /**
     * The receiver handles this action the same way as the system connectivity broadcast. The
     * filter built in registerReceiver does not include it.
     */
    private static final String CONNECTIVITY_ACTION_LOLLIPOP = "io.snappy.CONNECTIVITY_LOLLIPOP";

    @NonNull
    private SnappyBlockingViewControllerDelegate delegate;

    //A viewGroup where the blocking view gets added on top.
    private ViewGroup rootView;
    private TextView blockingDescription;
    private ImageView blockingIcon;

    private View blockingView;
    private FrameLayout loading;
    private boolean needsBeacon;
    private boolean needsInternet;
    private BroadcastReceiver snappyBroadCastReceiver;

    //
    // INIT
    //

    public SnappyBlockingViewController(boolean needsBeacon, boolean needsInternet, @NonNull SnappyBlockingViewControllerDelegate delegate)
    {
        // These two flags decide which requirement updateBlockingView checks and which broadcasts
        // registerReceiver listens for.
        this.needsBeacon = needsBeacon;
        this.needsInternet = needsInternet;
        this.delegate = delegate;
    }

    /**
     * The view group on top of which the blocking and loading views are added.
     */
    public void setRootView(ViewGroup rootView)
    {
        // This must be set before any blocking or loading view is shown, because adding and
        // removing those views goes through rootView.
        this.rootView = rootView;
    }

    //
    // LISTEN TO CHANGES
    //

    private void onInternetConnectionChange(boolean connected)
    {
        //If the delegate wants to handle the change he can
        if (!delegate.handleOnInternetStatusChange(connected))
        {
            // A false return means the delegate did not consume the change, so the controller
            // recomputes the blocking view itself.
            updateBlockingView();
        }
    }


    /**
     * The broadcast carries the new Bluetooth state, but it is not read here; updateBlockingView
     * queries the current state instead.
     */
    private void onBluetoothStateChange()
    {
        //If the delegate wants to handle the change he can
        if (!delegate.handleOnBluetoothStatusChange())
        {
            updateBlockingView();
        }
    }

    //
    // UPDATE BLOCK VIEW
    //

    //Use this method to update the full screen blocking view
    private void updateBlockingView()
    {
        //If needs for beacon and bluetooth is not enabled
        if(needsBeacon && !Utils.isBluetoothEnabled())
        {
            //Show a beacon blocking view
            ensureBlockingView();
            // Bluetooth is checked before internet, so when both are missing the Bluetooth message
            // is shown. The internet message only appears on a later update.
            blockingDescription.setText(R.string.no_bluetooth_description);
            blockingIcon.setImageResource(R.drawable.bluetooth);

            //Start the activity that asks the user to turn on the bluetooth if he clicks the image
            UIUtils.setBounceClick(blockingIcon, new AsyncTaskCallback<Boolean>()
            {
                // A new click listener is set on every update and replaces the one already on the
                // reused icon.
                @Override
                public void onCallback(Boolean aBoolean)
                {
                    //Show settings for allowing to turn on bluetooth
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    delegate.getDelegateContext().startActivity(intent);
                }
            });
        }
        //If it needs internet and has the internet off
        else if(needsInternet && !Utils.isInternetAvailable(delegate.getDelegateContext()))
        {
            //Show an internet blocking view
            ensureBlockingView();
            blockingDescription.setText(R.string.no_internet_description);
            blockingIcon.setImageResource(R.drawable.wifi);

            //Start the activity that asks the user to turn on the wifi if he clicks the image
            UIUtils.setBounceClick(blockingIcon, new AsyncTaskCallback<Boolean>()
            {
                @Override
                public void onCallback(Boolean aBoolean)
                {
                    //Show settings for allowing to turn on the wifi
                    delegate.getDelegateContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
        }
        //All restrictions are according to the requirements
        else
        {
            //Hide the blocking view (if it is shown)
            removeBlockingView();
        }
    }

    /**
     * The view is inflated and added only once. Later calls reuse it, so only its text and icon
     * change, and onBlockingViewShown fires only on the first show.
     */
    private void ensureBlockingView()
    {
        //If the blocking view is not shown yet
        if(blockingView == null)
        {
            //Inflate the main blocking view
            blockingView = LayoutInflater.from(delegate.getDelegateContext()).inflate(R.layout.blocking_view, rootView, false);
            //Retrieve UI components from the view
            blockingIcon = blockingView.findViewById(R.id.blocking_image);
            blockingDescription = blockingView.findViewById(R.id.blocking_description);


            // The view was inflated with attachToRoot false, so these match-parent params decide
            // its size inside rootView.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootView.addView(blockingView, params);
            // This keeps the blocking view above siblings that were added to rootView earlier.
            rootView.bringChildToFront(blockingView);
            UIUtils.hideKeyboard(delegate.getDelegateActivity());
            delegate.onBlockingViewShown();
        }
    }

    private void removeBlockingView()
    {

        // This does nothing when no view is shown, so onBlockingViewHidden fires at most once per
        // shown view.
        if (blockingView != null)
        {
            rootView.removeView(blockingView);
            // Clearing all three references makes the next ensureBlockingView inflate a fresh
            // view.
            blockingView = null;
            blockingIcon = null;
            blockingDescription = null;

            delegate.onBlockingViewHidden();
        }
    }

    //
    // LISTEN TO EVENTS
    //

    void registerReceiver()
    {
        //Don't add the connectivity change receiver again
        if(snappyBroadCastReceiver != null)
            return;

        // The receiver is created once until unregisterReceiver clears the field. If both flags
        // are false the filter has no actions and no broadcast reaches it.
        snappyBroadCastReceiver = new SnappyBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();

        if (needsInternet)
        {
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        if (needsBeacon)
        {
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        delegate.getDelegateContext().registerReceiver(snappyBroadCastReceiver, intentFilter);

        //The Bluetooth state broadcast is not sticky, so check the current state once now
        if (needsBeacon)
        {
            onBluetoothStateChange();
        }
    }

    /**
     * Unregisters the receiver if it is registered
     */
    void unregisterReceiver()
    {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The field is cleared only when unregistering succeeds, so after an exception
        // registerReceiver still returns early.
        try
        {
            if (snappyBroadCastReceiver != null)
            {
                delegate.getDelegateContext().unregisterReceiver(snappyBroadCastReceiver);
                snappyBroadCastReceiver = null;
            }
        }
        catch (Exception e)
        {
            Log.e("General", "Error unregistering broadcast receiver", e);
        }
    }

    //
    // DOWNLOADING UI
    //

    public boolean isLoading()
    {
        // This is non-null exactly while the loading overlay is attached to rootView.
        return loading != null;
    }

    public void showLoading()
    {
        if (loading == null)
        {
            UIUtils.hideKeyboard(delegate.getDelegateActivity());
            //Add a loading indicator
            loading = new FrameLayout(delegate.getDelegateContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            loading.setLayoutParams(params);
            LayoutInflater.from(delegate.getDelegateContext()).inflate(R.layout.loading_view, loading);

            // The overlay is added last and brought to front so it covers the blocking view too.
            rootView.addView(loading);

            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(200);
            loading.setAnimation(fadeIn);
            rootView.bringChildToFront(loading);
        }
    }

    public void hideLoading()
    {
        if (loading != null)
        {
            AlphaAnimation fadeIn = new AlphaAnimation(1f, 0f);
            fadeIn.setDuration(200);
            loading.setAnimation(fadeIn);
            rootView.removeView(loading);
            loading = null;
        }
    }

    class SnappyBroadCastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("General", "Network connectivity change");

            //Handle both the different actions in the same way
            switch(intent.getAction())
            {
                case CONNECTIVITY_ACTION_LOLLIPOP:
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // Intents without extras are ignored. The connection state is read from
                    // ConnectivityManager, not from the intent.
                    if (intent.getExtras() != null)
                    {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        // A connecting network is reported as connected.
                        if (ni != null && ni.isConnectedOrConnecting())
                        {
                            Log.i("General", "Network " + ni.getTypeName() + " connected");
                            onInternetConnectionChange(true);
                        }
                        else
                        {
                            Log.d("General", "There's no network connectivity");
                            onInternetConnectionChange(false);
                        }
                    }
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    onBluetoothStateChange();
                    break;
            }

        }
    }
}
