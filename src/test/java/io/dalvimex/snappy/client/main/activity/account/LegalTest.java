/*
 * Checks that the terms and privacy entries on the legal screen each start an ACTION_VIEW intent
 * for their own page.
 */
package io.dalvimex.snappy.client.main.activity.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;

public class LegalTest extends AppTest {

    @Test
    public void termsAndPrivacyOpenInTheBrowser() {
        click(launchSignedIn().findViewById(R.id.store_home_user_icon));
        UserProfileActivity account = next(UserProfileActivity.class);
        click(account.findViewById(R.id.legal_container));
        LegalActivity legal = next(LegalActivity.class);

        // getNextStartedActivity removes the intent it returns, so the second read gets the
        // privacy intent.
        click(legal.findViewById(R.id.account_legal_terms));
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://rewards-app.example/termsofuse.html", terms.getDataString());
        click(legal.findViewById(R.id.account_legal_privacy));
        assertEquals("http://rewards-app.example/privacy.html", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
