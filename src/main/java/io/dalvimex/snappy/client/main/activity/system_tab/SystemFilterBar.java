/*
 * Shows a horizontally scrolling row of toggle buttons, one per search filter, and reports any
 * change through a single listener. setFilters rebuilds the buttons and the data list together,
 * turns each button on, and hides the bar when there are no filters. The bar listens to every
 * button it creates, so toggles and deletes come back here before the outer listener is notified.
 * getSelectedFilters reads toggle state from data, so data and filterContainer must hold the same
 * buttons.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.view.FilterBarButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SystemFilterBar extends HorizontalScrollView implements FilterBarButton.FilterBarButtonListener {

    @Nullable
    SystemFilterBarListener listener;
    @NonNull
    List<FilterBarButton> data = new ArrayList<>();

    LinearLayout filterContainer;

    public SystemFilterBar(Context context) {
        super(context);
        init(context);
    }

    public SystemFilterBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SystemFilterBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor runs this, so filterContainer is found before any call to setFilters or
     * onDeleted.
     */
    private void init(Context context) {
        inflate(context, R.layout.search_filter_bar, this);
        setBackgroundColor(ContextCompat.getColor(context, R.color.action_bar_background));
        filterContainer = findViewById(R.id.filter_bar_filter_container);
    }

    public void setFilters(@NonNull Collection<StoreSearchCriteria.StoreSearchFilter> filters) {
        // Clearing both lists before rebuilding keeps them in step, so a repeat call replaces the
        // buttons rather than adding to them.
        filterContainer.removeAllViews();
        data.clear();

        if (filters.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        // The padding dimension in pixels, used as the right margin after each button.
        int density = getResources().getDimensionPixelSize(R.dimen.padding);
        for (StoreSearchCriteria.StoreSearchFilter filter : filters) {
            FilterBarButton filterButton = new FilterBarButton(getContext());
            filterButton.setFilter(filter);
            filterButton.setListener(this);
            filterButton.setToggled(true); // default everything to on

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, density, 0);
            filterContainer.addView(filterButton, layoutParams);
            data.add(filterButton);
        }
    }

    public void setListener(@NonNull SystemFilterBarListener listener) {
        this.listener = listener;
    }

    @NonNull
    public List<StoreSearchCriteria.StoreSearchFilter> getSelectedFilters() {
        List<StoreSearchCriteria.StoreSearchFilter> selectedFilters = new ArrayList<>();
        for (FilterBarButton button : data) {
            // A button with no filter is skipped even when it is toggled on.
            if (button.isToggled() && button.getFilter() != null) {
                selectedFilters.add(button.getFilter());
            }
        }
        return selectedFilters;
    }

    @Override
    public void onToggled(@NonNull FilterBarButton button, boolean isToggle) {
        if (listener != null) {
            listener.onFilterBarChanged();
        }
    }

    @Override
    public void onDeleted(@NonNull FilterBarButton button) {
        filterContainer.removeView(button);
        data.remove(button);
        // Deleting the last button hides the bar, as the empty case in setFilters does, and the
        // listener is still notified.
        if (data.isEmpty()) {
            setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onFilterBarChanged();
        }
    }

    public interface SystemFilterBarListener {
        void onFilterBarChanged();
    }

}
