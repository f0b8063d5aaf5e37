/*
 * Compact card that shows a party's lineup code and how many parties are ahead of it, and opens
 * the lineup detail screen when tapped. setData stores the data and refreshes the labels; a tap
 * before setData does nothing.
 */
package io.dalvimex.snappy.client.main.activity.lineup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;

public class CheckedInView extends RelativeLayout {
    private TextView code;
    private TextView position;
    private TextView positionLabel;

    /**
     * Stays null until setData, and while it is null the click handler returns at once.
     */
    @Nullable private LineupResultREST lineupInfo;
    @Nullable private StoreREST store;

    public CheckedInView(Context context) {
        super(context);
        init();
    }

    public CheckedInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setData(@NonNull StoreREST store, @NonNull LineupResultREST lineupInfo) {
        this.store = store;
        this.lineupInfo = lineupInfo;

        updateView(lineupInfo);
    }

    private void init() {
        inflate(getContext(), R.layout.lineup_checkedin_view, this);
        code = findViewById(R.id.lineup_code);
        position = findViewById(R.id.lineup_position);
        positionLabel = findViewById(R.id.lineup_position_label);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verify data
                if (lineupInfo == null) {
                    return;
                }

                // Verify VIEW data
                if (getContext() instanceof Activity) {
                    Log.i("Lineup", "Lineup detail view requested");
                    // The hosting activity gets the result back under the lineup detail request
                    // code.
                    Intent intent = new Intent(getContext(), LineupDetailActivity.class);
                    intent.putExtra(LineupDetailActivity.INTENT_LINEUP_INFO, lineupInfo);
                    ((Activity) getContext()).startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_LINEUP_DETAIL);
                }
            }
        });
    }

    private void updateView(@NonNull LineupResultREST info) {
        // Position 1 means nobody is ahead, so the count is hidden and only the first-in-line
        // label shows.
        if (info.position == 1) {
            positionLabel.setText(R.string.first_in_line);
            position.setVisibility(View.GONE);
        } else {
            positionLabel.setText(R.string.parties_ahead);
            position.setVisibility(View.VISIBLE);
        }

        code.setText(info.code);
        // Parties ahead is position minus one, so position 4 shows 3. The text is set even when
        // the view is hidden.
        position.setText(Integer.toString(info.position - 1));
    }

}
