package io.dalvimex.snappy.client.main.activity.shoppingcart;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;

/**
 * Dialog-style notice that a first order earned a free bonus item. The "name" extra holds the
 * formatted value of the bonus and "description" the item's description, which may be absent.
 * OK returns RESULT_OK; the cart goes on whatever the result.
 */
public class BonusActivity extends AppCompatActivity {

    public static final String INTENT_NAME = "name";
    public static final String INTENT_DESCRIPTION = "description";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus);

        ((TextView) findViewById(R.id.bonus_name)).setText(getString(R.string.s_bonus_value, getIntent().getStringExtra(INTENT_NAME)));

        TextView description = findViewById(R.id.bonus_description);
        String descriptionText = getIntent().getStringExtra(INTENT_DESCRIPTION);
        if (TextUtils.isEmpty(descriptionText)) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(descriptionText);
        }

        findViewById(R.id.bonus_ok).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
