package io.dalvimex.snappy.client.main.activity.system_tab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.util.ImageLoader;

/**
 * Vertical list of lineup cards. It stays hidden until setLineups gets at least one lineup.
 */
public class LineupListView extends LinearLayout {

    LinearLayout listView;

    /**
     * The callback interface for listening to a card being clicked
     */
    public interface OnCardClickedListener {
        void onCardClicked(@NonNull LineupResultREST lineup);
    }

    @Nullable
    OnCardClickedListener cardClickListener;

    public LineupListView(Context context) {
        super(context);
        init(context);
    }

    public LineupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LineupListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_lineup_listview, this);

        setOrientation(VERTICAL);

        listView = findViewById(R.id.lineup_listview);

        int padding = getResources().getDimensionPixelSize(R.dimen.padding);
        setPadding(padding, padding, padding, padding);

        // Starts hidden; setLineups makes it visible only when there is something to show.
        setVisibility(GONE);
    }

    /**
     * Sets the callback for receiving click events on the cards
     * @param listener the callback
     */
    public void setOnCardClickedListener(OnCardClickedListener listener) {
        cardClickListener = listener;
    }

    /**
     * Sets the lineups into the list view, this will remove all the lineups currently
     * shown in the listview
     * @param lineups null or an empty array will hide the list view
     */
    public void setLineups(@Nullable LineupResultREST[] lineups) {
        // Cleared first so repeated calls replace the cards rather than append, and a null or
        // empty call leaves nothing behind.
        listView.removeAllViews();

        if (lineups == null || lineups.length == 0) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        //add each lineup into the list view, it is laid out one by one vertically
        for(LineupResultREST lineup : lineups) {
            View card = getView(lineup);
            card.setTag(lineup);

            View cardContainer = card.findViewById(R.id.lineup_card_container);
            // The lineup is tagged on the clickable container so the click handler reads it from
            // the clicked view.
            cardContainer.setTag(lineup);
            cardContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks made before a listener is set are dropped.
                    if (cardClickListener != null) {
                        cardClickListener.onCardClicked((LineupResultREST) v.getTag());
                    }
                }
            });

            int padding = getResources().getDimensionPixelSize(R.dimen.padding);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(padding, padding, padding, 0);
            listView.addView(card, params);
        }
    }

    /**
     * Creates the card view for the {@link LineupResultREST}
     * @param lineup the lineup shown on the card
     * @return the card view
     */
    @SuppressLint("SetTextI18n")
    @NonNull
    private View getView(@NonNull LineupResultREST lineup) {
        View card = LayoutInflater.from(getContext()).inflate(R.layout.view_lineup_card, listView, false);

        ImageView icon = card.findViewById(R.id.lineup_card_icon);
        // Without a logo URL the default restaurant icon is set directly; the same icon is also
        // passed to the loader.
        if (lineup.storeLogoUrl != null) {
            ImageLoader.loadImage(getContext(), icon, lineup.storeLogoUrl, R.drawable.restaurant_40);
        } else {
            icon.setImageResource(R.drawable.restaurant_40);
        }

        TextView storeLabel = card.findViewById(R.id.lineup_card_store_label);
        storeLabel.setText(lineup.storeName);

        TextView code = card.findViewById(R.id.lineup_card_code);
        code.setText(lineup.code);

        TextView position = card.findViewById(R.id.lineup_card_position);
        View positionLabel = card.findViewById(R.id.lineup_card_position_label);
        // Position 1 shows the first-in-line text and hides the label. Any other position shows
        // position minus one, so position 4 shows 3.
        if (lineup.position == 1) {
            position.setText(R.string.first_in_line);
            positionLabel.setVisibility(View.GONE);
        } else {
            position.setText(Integer.toString(lineup.position - 1));
            positionLabel.setVisibility(View.VISIBLE);
        }
        return card;
    }
}
