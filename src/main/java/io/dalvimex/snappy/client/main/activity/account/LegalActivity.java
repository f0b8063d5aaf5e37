/*
 * Shows two links, one to the terms of use and one to the privacy policy, and opens each in an
 * external viewer through ACTION_VIEW when tapped. Done closes the screen.
 */
package io.dalvimex.snappy.client.main.activity.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.UIUtils;

public class LegalActivity extends SnappyActivity
{
    SnappyActionBarController actionBarController;
    TextView terms;
    TextView privacy;

    public LegalActivity()
    {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_legal);

        actionBarController = new SnappyActionBarController(this);
        // Of the action bar buttons only Done is shown, and it just finishes with no result set.
        actionBarController.setPreviousVisibility(View.GONE);
        actionBarController.setNextVisibility(View.GONE);
        actionBarController.setCancelVisibility(View.GONE);
        actionBarController.setDoneVisibility(View.VISIBLE);
        actionBarController.setTitle(R.string.account_legal);
        actionBarController.setDoneClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        terms = findViewById(R.id.account_legal_terms);
        privacy = findViewById(R.id.account_legal_privacy);

        // setBounceClick takes a callback rather than a click listener. The Boolean it passes is
        // not read, and the page opens every time the callback fires.
        UIUtils.setBounceClick(privacy, new AsyncTaskCallback<Boolean>()
        {
            @Override
            public void onCallback(Boolean result)
            {
                // Each link is a fixed web page built into the code, so changing a target means
                // editing this string.
                Uri uri = Uri.parse("http://rewards-app.example/privacy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        UIUtils.setBounceClick(terms, new AsyncTaskCallback<Boolean>()
        {
            @Override
            public void onCallback(Boolean result)
            {
                Uri uri = Uri.parse("http://rewards-app.example/termsofuse.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
