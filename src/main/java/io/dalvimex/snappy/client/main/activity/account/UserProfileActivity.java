package io.dalvimex.snappy.client.main.activity.account;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemAccountFragment;
import io.dalvimex.snappy.util.SnappyActivity;

/**
 * The account screen opened from a white-labelled store home. It shows the account tab's fragment
 * with its back buttons, which finish this activity, as does logging out.
 */
public class UserProfileActivity extends SnappyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // The fragment draws its own header with a back button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.user_profile_container, SystemAccountFragment.newInstance(true))
                    .commit();
        }
    }
}
