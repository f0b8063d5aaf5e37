/*
 * Displays a single search filter as a rounded card chip that toggles its highlight when tapped
 * and offers a close icon for removing it. Taps are reported to the listener: a title tap flips
 * the state first and then reports the new value, while a close tap only reports the deletion and
 * leaves removing the chip to the listener. setFilter stores the filter and shows its display text
 * on the title. Every chip starts toggled on, because init ends with setToggled(true).
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.StoreSearchCriteria;

public class FilterBarButton extends CardView {
    public interface FilterBarButtonListener {
        void onToggled(@NonNull FilterBarButton button, boolean toggleState);
        void onDeleted(@NonNull FilterBarButton button);
    }

    @Nullable FilterBarButtonListener listener;

    Button title;
    ImageButton close;

    /**
     * Mirrors the colours last applied by setToggled; isToggled returns it.
     */
    boolean toggled = true;
    @Nullable StoreSearchCriteria.StoreSearchFilter filter;

    /**
     * The four colours are read from resources once in init, before setToggled first uses them.
     */
    @ColorInt
    int toggledBgColor;
    @ColorInt
    int toggledForegroundColor;
    @ColorInt
    int normalBgColor;
    @ColorInt
    int normalForegroundColor;

    public FilterBarButton(Context context) {
        super(context);
        init();
    }

    public FilterBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterBarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        toggledBgColor = ContextCompat.getColor(getContext(), R.color.new_primary_color);
        toggledForegroundColor = ContextCompat.getColor(getContext(), R.color.white);
        normalBgColor = ContextCompat.getColor(getContext(), R.color.white);
        normalForegroundColor = ContextCompat.getColor(getContext(), R.color.black);

        // The layout is inflated before title and close are looked up, since findViewById needs
        // the inflated children.
        inflate(getContext(), R.layout.view_filter_button, this);
        setRadius(getResources().getDimensionPixelSize(R.dimen.card_radius));

        title = findViewById(R.id.filter_button_title);
        close = findViewById(R.id.filter_button_close);

        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // State flips before the listener runs, so the value passed in onToggled is the
                // new state, e.g. true after tapping an off chip.
                setToggled(!toggled);

                if(listener != null) {
                    listener.onToggled(FilterBarButton.this, toggled);
                }
            }
        });

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onDeleted(FilterBarButton.this);
                }
            }
        });

        // Runs last because setToggled styles title and close, which must already be found.
        setToggled(true);
    }

    public void setListener(@NonNull FilterBarButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Applies the card background to the chip and tints both the title text and the close icon
     * with the same foreground colour.
     */
    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        if(toggled) {
            setCardBackgroundColor(toggledBgColor);
            title.setTextColor(toggledForegroundColor);
            close.setColorFilter(toggledForegroundColor);
        }
        else {
            setCardBackgroundColor(Color.WHITE);
            title.setTextColor(normalForegroundColor);
            close.setColorFilter(normalForegroundColor);
        }
    }

    public void setFilter(@NonNull StoreSearchCriteria.StoreSearchFilter filter) {
        this.filter = filter;
        title.setText(filter.getDisplayString(getContext()));
    }

    public boolean isToggled() {
        return toggled;
    }

    @Nullable
    public StoreSearchCriteria.StoreSearchFilter getFilter() {
        return filter;
    }
}
