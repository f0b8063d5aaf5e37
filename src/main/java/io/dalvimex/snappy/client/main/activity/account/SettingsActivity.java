/*
 * Shows a red or green dot for each of Bluetooth, internet, notifications and location, with a
 * button beside each red row that opens the matching system screen. onCreate wires the Bluetooth,
 * internet and notification buttons once. updateView reads all four states, sets the dots, shows a
 * button only where the state is off, and wires the location button only while that permission is
 * missing. updateView runs from onResume and from the connectivity callbacks.
 */
package io.dalvimex.snappy.client.main.activity.account;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.Utils;

public class SettingsActivity extends SnappyActivity
{
    SnappyActionBarController actionBarController;
    /**
     * Each row pairs a button with an indicator dot, and updateView sets both for every row.
     */
    ImageView bluetoothBtn;
    ImageView bluetoothIndicator;
    ImageView internetBtn;
    ImageView internetIndicator;
    ImageView notificationBtn;
    ImageView notificationIndicator;
    ImageView locationBtn;
    ImageView locationIndicator;

    public SettingsActivity()
    {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        actionBarController = new SnappyActionBarController(this);
        actionBarController.setDoneVisibility(View.VISIBLE);
        actionBarController.setTitle(R.string.account_settings);
        actionBarController.setDoneClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        bluetoothBtn = findViewById(R.id.settings_bluetooth_btn);
        bluetoothIndicator = findViewById(R.id.settings_bluetooth_indicator);
        internetBtn = findViewById(R.id.settings_internet_btn);
        internetIndicator= findViewById(R.id.settings_internet_indicator);
        notificationBtn = findViewById(R.id.settings_notification_btn);
        notificationIndicator = findViewById(R.id.settings_notification_indicator);
        locationBtn = findViewById(R.id.settings_location_btn);
        locationIndicator= findViewById(R.id.settings_location_indicator);

        bluetoothBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The result of the system prompt is not requested back. The row is redrawn by
                // handleOnBluetoothStatusChange, or on return through onResume.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(intent);
            }
        });

        internetBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the Wi-Fi settings screen. The internet indicator itself comes from
                // Utils.isInternetAvailable.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        notificationBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Notifications are switched on from this app's details page in system settings.
                // The page is reached through a package: URI built from the app's own package
                // name.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
                startActivity(intent);
            }
        });
    }

    /**
     * Sets the state each time the screen shows, so a permission granted in system settings is
     * seen on return. Other updates come from the status-change callbacks below.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        updateView();
    }

    /**
     * Each call recomputes all four rows from the current system state, so calling it again only
     * redraws the same result. Buttons are hidden with INVISIBLE rather than GONE, so every row
     * keeps its layout space.
     */
    public void updateView()
    {
        //Check bluetooth and internet connectivity
        if (!Utils.isBluetoothEnabled()) {
            bluetoothIndicator.setImageResource(R.drawable.reddot);
            bluetoothBtn.setVisibility(View.VISIBLE);
        } else {
            bluetoothIndicator.setImageResource(R.drawable.greendot);
            bluetoothBtn.setVisibility(View.INVISIBLE);
        }

        if (!Utils.isInternetAvailable(this)) {
            internetIndicator.setImageResource(R.drawable.reddot);
            internetBtn.setVisibility(View.VISIBLE);
        } else {
            internetIndicator.setImageResource(R.drawable.greendot);
            internetBtn.setVisibility(View.INVISIBLE);
        }

        //Check Notification permission
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if (!manager.areNotificationsEnabled()) {
            notificationIndicator.setImageResource(R.drawable.reddot);
            notificationBtn.setVisibility(View.VISIBLE);

        } else {
            notificationIndicator.setImageResource(R.drawable.greendot);
            notificationBtn.setVisibility(View.INVISIBLE);
        }

        //Check location permission
        if (!Utils.isLocationServicesPermissionGranted(this)) {
            locationIndicator.setImageResource(R.drawable.reddot);
            locationBtn.setVisibility(View.VISIBLE);

            // The listener is set only while permission is missing and is replaced on each such
            // call. Once permission is granted, the button is invisible, so the listener it keeps
            // cannot receive taps.
            locationBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The location permission is granted from this app's own details screen.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
                    startActivity(intent);
                }
            });

        } else {
            locationIndicator.setImageResource(R.drawable.greendot);
            locationBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean handleOnInternetStatusChange(boolean isConnected)
    {
        // Every row is re-read, not just the one that changed. This, together with onResume, is
        // where notification and location state are refreshed.
        updateView();
        return true;
    }

    @Override
    public boolean handleOnBluetoothStatusChange()
    {
        // A Bluetooth change likewise redraws all four rows, not just the Bluetooth row.
        updateView();
        return true;
    }
}
