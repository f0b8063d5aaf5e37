/*
 * A horizontally scrolling row of buttons built from a ListAdapter, with at most one button
 * selected at a time. setAdapter registers a data set observer and builds the buttons; every
 * change notification rebuilds them and clears the selection. A click, or a call to
 * setSelectedPosition, lets the adapter restyle every button and scrolls the chosen one toward the
 * centre. The observer is unregistered on detach and registered again on attach, where the buttons
 * are rebuilt and the earlier selection is restored.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates a button selector for a list to choose one item.
 * The number chosen is based on the index of the item.
 */
public class SnappyToggleButtonSelector<T> extends HorizontalScrollView {

  LinearLayout container;

  /**
   * Buttons in adapter order: index i matches adapter position i and the position tag on that
   * button.
   */
  List<View> allButtons = new ArrayList<>();

  @Nullable
  SnappyToggleButtonSelectorAdapter adapter;

  private class MyDataSetObserver extends DataSetObserver {
    @Override
    public void onChanged() {
      reloadData();
    }

    @Override
    public void onInvalidated() {
      reloadData();
    }
  }

  SnappyToggleButtonSelector<T>.MyDataSetObserver dataSetObserver = new MyDataSetObserver();

  /**
   * Records whether dataSetObserver is currently registered, so registration and unregistration
   * stay paired across setAdapter, attach and detach.
   */
  private boolean observerRegistered;

  /**
   * -1 means nothing is selected; every rebuild resets it to -1.
   */
  int selectedPosition = -1;

  View.OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // Views without a position tag are ignored.
      final Integer integer = (Integer) v.getTag(R.id.tag_button_position);
      if (integer == null) {
        return;
      }

      setSelectedPosition(integer);
    }
  };

  public SnappyToggleButtonSelector(Context context) {
    super(context);
    init();
  }

  public SnappyToggleButtonSelector(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SnappyToggleButtonSelector(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_button_selector, this);
    this.container = findViewById(R.id.button_selector_container);
  }

  public void setAdapter(@NonNull SnappyToggleButtonSelectorAdapter adapter) {
    // The old adapter is released before switching, so its notifications no longer rebuild this
    // view.
    if (this.adapter != null && observerRegistered) {
      this.adapter.unregisterDataSetObserver(this.dataSetObserver);
    }
    this.adapter = adapter;
    this.adapter.registerDataSetObserver(this.dataSetObserver);
    observerRegistered = true;
    reloadData();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Runs only after a detach, because setAdapter has otherwise already registered the observer.
    // The selection is saved first because reloadData resets it to -1, then it is applied again.
    if (adapter != null && !observerRegistered) {
      adapter.registerDataSetObserver(dataSetObserver);
      observerRegistered = true;
      final int kept = selectedPosition;
      reloadData();
      setSelectedPosition(kept);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (adapter != null && observerRegistered) {
      adapter.unregisterDataSetObserver(dataSetObserver);
      observerRegistered = false;
    }
    super.onDetachedFromWindow();
  }

  private void reloadData() {
    allButtons.clear();
    container.removeAllViews();
    // A rebuild always drops the selection.
    selectedPosition = -1;

    if (adapter == null) {
      return;
    }

    final int basePadding = getContext().getResources().getDimensionPixelSize(R.dimen.padding);
    for (int i = 0; i < adapter.getCount(); i++) {
      // No convertView is passed, so the adapter creates a fresh view for every position.
      final View view = adapter.getView(i, null, SnappyToggleButtonSelector.this);
      view.setTag(R.id.tag_button_position, i);
      view.setTag(R.id.tag_button_data, adapter.getItem(i));
      view.setTag(R.id.tag_button_selected, false);
      view.setOnClickListener(clickListener);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // Every button gets left, top and right margins, but only the last gets a bottom margin;
      // with three items and padding p, the bottom margins are 0, 0 and p.
      params.setMargins(basePadding, basePadding, basePadding, i == adapter.getCount() - 1 ? basePadding : 0);

      allButtons.add(view);
      container.addView(view, params);
    }
  }

  public void setSelectedPosition(int _selectedPosition) {
    // Reset first so that an out-of-range position leaves nothing selected, while every button is
    // still passed to onViewSelected with false.
    selectedPosition = -1;

    for (int i = 0; i < allButtons.size(); i++) {
      final View button = allButtons.get(i);
      if (this.adapter != null) {
        adapter.onViewSelected(button, i == _selectedPosition);
      }

      if (_selectedPosition == i) {
        selectedPosition = _selectedPosition;

        // Automatically scroll to the center of the view population
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            final int left = button.getLeft();
            final int right = button.getRight();
            final int w = getWidth();
            // Offset that centres the button. For example, left 300, right 500 and width 400 give
            // (300+500-400)/2 = 200, which puts the button's midpoint (400) at the view's centre.
            final int offset = (left + right - w) / 2;
            smoothScrollTo(offset, 0);
          }
        });
      }
    }
  }

  @Nullable
  public T getSelectedData() {
    // Returns null when nothing is selected or when the stored position is out of range.
    if (selectedPosition < 0 || selectedPosition >= allButtons.size()) {
      return null;
    }

    // Unchecked cast: the adapter's items must be of type T.
    return (T) allButtons.get(selectedPosition).getTag(R.id.tag_button_data);
  }

  public interface SnappyToggleButtonSelectorAdapter extends ListAdapter {
    /**
     * Called for every button on each selection change, with true only for the selected one, so
     * the adapter can restyle the buttons.
     */
    void onViewSelected(@NonNull View view, boolean selected);
  }
}
