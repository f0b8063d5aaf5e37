/*
 * Shows a welcome line built from the current user's name and the current store's name with the
 * action bar hidden, then finishes itself three seconds later on the main looper.
 */
package io.dalvimex.snappy.client.main.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;

/**
 * Activity to display splash screen welcoming user upon successfully logged in
 */
public class HomeSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_splash);

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        UserREST user = SnappySingleton.getUser();
        StoreREST storeREST = SnappySingleton.getStore();

        // Personalise store entering message
        TextView welcomeTextView = findViewById(R.id.home_splash_line1);
        // Builds "First Last" when both names are non-empty, or either name alone, or the empty
        // string when there is no user or no name. For example, a null first name with the last
        // name "Tan" gives "Tan".
        String userFullName = "";
        String storeName = "";
        if (user != null) {
            if (user.getFirstName()!= null && !user.getFirstName().isEmpty()) {
                userFullName += user.getFirstName();
                if (user.getLastName()!= null && !user.getLastName().isEmpty()) {
                    userFullName += " " + user.getLastName();
                }
            } else if(user.getLastName()!= null && !user.getLastName().isEmpty()) {
                userFullName += user.getLastName();
            }
        }

        // The store name stays empty when there is no store or it has no name.
        if (storeREST != null && storeREST.getName() != null) {
            storeName = storeREST.getName();
        }

        // The format string receives the user name first and the store name second.
        welcomeTextView.setText(String.format(getResources().getString(R.string.welcome_splash_message), userFullName, storeName));

        // Exit activity after 3 seconds
        Handler delayedHandler = new Handler(Looper.getMainLooper());
        // Posted on the main looper, so finish runs on the UI thread after 3000 ms.
        delayedHandler.postDelayed(new Runnable() {
            public void run() {
                HomeSplashActivity.this.finish();
            }
        }, 3000L);
    }
}
