/*
 * Shows a store's lineup status when the user is not in line. It shows either a single disabled
 * status button (seating available, closed, or server error) or a card with per-table-category
 * line counts and a join prompt. setData builds one column of labels per table category.
 * updateView then checks whether the store is open, fetches its dynamic info, and fills the counts
 * into those labels by index. The label list and the store's category array must stay in the same
 * order for that index lookup to line up.
 */
package io.dalvimex.snappy.client.main.activity.lineup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.view.StoreActionButton;
import io.dalvimex.snappy.client.model.store.StoreDynamicInfoREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.TableCategorySetting;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class NotCheckedInView extends LinearLayout {

    /**
     * Status button shown when there is no line or the state can't be read. The card below is
     * shown otherwise, and the two are always toggled as a pair.
     */
    StoreActionButton no_line_view;
    CardView has_line_view;

    LinearLayout tableContainer;
    @Nullable
    StoreREST store;

    TextView tapBtn;

    View tableSizeLabel;

    /**
     * Holds one count label per table category, in the order of the store's category settings. The
     * labels are filled by index in updateView(StoreDynamicInfoREST).
     */
    List<TextView> lineCountLabels = new ArrayList<>();

    public NotCheckedInView(Context context) {
        super(context);
        init();
    }

    public NotCheckedInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setData(@NonNull StoreREST store) {
        this.store = store;
        updateTables(this.store);
    }

    private void init() {
        inflate(getContext(), R.layout.lineup_notcheckedin_view, this);

        no_line_view = findViewById(R.id.not_checkedin_no_line);
        no_line_view.setTitle(getResources().getString(R.string.seating_available));
        no_line_view.setIcon(R.drawable.lineup);
        no_line_view.setToggleable(false);
        no_line_view.setEnabled(false);

        //Change default color
        int normalColor = ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeTertiary);
        no_line_view.setNormalColor(normalColor);
        // The pressed color is the tertiary color darkened by the factor 0.7 through
        // UIUtils.darken.
        no_line_view.setHighlightColor(UIUtils.darken(normalColor, 0.7));

        has_line_view = findViewById(R.id.not_checkedin_has_line);
        tableContainer = findViewById(R.id.lineup_table_size_container);

        tapBtn = findViewById(R.id.lineup_tap_button);

        tableSizeLabel = findViewById(R.id.lineup_table_size_label);
    }

    private void updateTables(@NonNull StoreREST store) {
        TableCategorySetting[] settings = store.getTableCategorySetting();
        LayoutParams labelParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // labelParams is one instance shared by both TextViews of every column built below.
        labelParams.gravity = Gravity.CENTER_HORIZONTAL;

        // A null or empty settings array adds no columns. The count list then stays empty, so no
        // counts are filled later.
        if (settings != null && settings.length > 0) {
            for (TableCategorySetting setting : settings) {
                LinearLayout layer = new LinearLayout(getContext());
                layer.setOrientation(VERTICAL);

                TextView label = new TextView(getContext());
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.label_font_size));
                label.setTextColor(ContextCompat.getColor(getContext(), R.color.normal_label));
                label.setText(setting.getDisplayString());
                label.setLayoutParams(labelParams);
                label.setGravity(Gravity.CENTER);


                TextView lineCountLabel = new TextView(getContext());
                lineCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.impact_label_font_size));
                lineCountLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.impact_label));
                lineCountLabel.setLayoutParams(labelParams);
                lineCountLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                // Labels are added in loop order, which matches the settings array index used when
                // counts are filled.
                lineCountLabels.add(lineCountLabel);

                layer.addView(label);
                layer.addView(lineCountLabel);

                // Weight 1 on every column splits the container width evenly; for example, three
                // categories each get a third.
                LayoutParams layerParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        1
                );
                layer.setLayoutParams(layerParams);
                tableContainer.addView(layer);
            }
        }

    }



    public void updateView() {
        if (store == null) return;

        // A closed store skips the network call and shows the closed title directly.
        if (store.isOpen()) {
            SnappyRESTClient.getStoreDynamicInfo(
                    getContext(),
                    store.getStoreId(),
                    result -> {
                        updateView(result);
                    },
                    error -> {
                        // On failure the status button shows the server error title and the counts
                        // card is hidden, in addition to the toast.
                        no_line_view.setTitle(getResources().getString(R.string.error_contacting_server));
                        no_line_view.setVisibility(VISIBLE);
                        has_line_view.setVisibility(GONE);
                        UIUtils.showToastError(getContext(), error, R.string.error_loading_store);

                    }
            );
        } else {
            no_line_view.setTitle(getResources().getString(R.string.store_closed));
            no_line_view.setVisibility(VISIBLE);
            has_line_view.setVisibility(GONE);
        }


    }

    private void updateView(@Nullable StoreDynamicInfoREST result) {
        if (result == null || store == null) return;
        // Any positive overall line size shows the counts card. Zero or less falls back to the
        // seating-available title.
        if(result.lineSize > 0) {
            no_line_view.setVisibility(GONE);
            has_line_view.setVisibility(VISIBLE);
            // canLineup decides the prompt: the join text when allowed, otherwise the
            // not-in-vicinity text with lineupDistance from the party settings formatted into it.
            if (store.canLineup()) {
                tapBtn.setText(R.string.tap_to_join);
            } else {
                tapBtn.setText(getContext().getString(R.string.not_in_vicinity, store.getPartySettings().lineupDistance));
            }

            for (int i = 0; i < lineCountLabels.size(); i++) {
                // The count is looked up by the category code at the same index as the label. A
                // category missing from tableLineup shows 0.
                Integer lineCount = result.tableLineup.get(store.getTableCategorySetting()[i].code);

                lineCountLabels.get(i).setText(lineCount == null ? "0" : lineCount.toString());
            }


        } else {
            no_line_view.setTitle(getResources().getString(R.string.seating_available));
            no_line_view.setVisibility(VISIBLE);
            has_line_view.setVisibility(GONE);
        }

    }

}
