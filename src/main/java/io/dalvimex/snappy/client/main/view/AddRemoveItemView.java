/*
 * Renders a stepper box showing a count, with add and remove buttons, and reports presses to a
 * listener without changing the count itself. The owner is expected to handle onAdd or onRemove
 * and then call setCount, which redraws the label and the enable and visibility states through
 * updateView. Each setter stores its value and redraws at once, so settings can be applied in any
 * order. Until the first setter runs, button states are whatever the inflated layout defines,
 * since init does not call updateView.
 */
package io.dalvimex.snappy.client.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.dalvimex.snappy.R;

public class AddRemoveItemView extends ConstraintLayout {
    public interface AddRemoveItemListener {
        void onAdd(@NonNull AddRemoveItemView view);
        void onRemove(@NonNull AddRemoveItemView view);
    }

    private Button addBtn;
    private Button addTextBtn;
    private TextView countLabel;
    private Button removeBtn;
    private View multiAddContainer;

    @Nullable
    private AddRemoveItemListener listener;

    /**
     * Remove stays enabled only while currentCount is strictly above this; with the default 0, a
     * count of 0 disables remove.
     */
    private int minCount = 0; // the remove button is disabled at or below this count
    /**
     * With the default -1 there is no cap; see setMaxCount.
     */
    private int maxCount = -1; // the add button is disabled at or beyond this count

    private boolean hideOnZero = false; // used for cases where you want to display an "Add" kind of state initially
    // (otherwise it's just a box with counts)
    private int currentCount = 0;

    public AddRemoveItemView(Context context) {
        super(context);
        init(context);
    }

    public AddRemoveItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AddRemoveItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setAddRemoveListener(@Nullable AddRemoveItemListener listener) {
        this.listener = listener;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
        updateView();
    }

    public void setMaxCount(int maxCount) { // 0 or negative means no max count
        this.maxCount = maxCount;
        updateView();
    }

    public void setCount(int count) {
        this.currentCount = count;
        updateView();
    }

    public void setHideOnZero(boolean hideOnZero) {
        this.hideOnZero = hideOnZero;
        updateView();
    }

    @SuppressLint("SetTextI18n")
    private void updateView() {
        countLabel.setText(Integer.toString(currentCount));
        removeBtn.setEnabled(currentCount > minCount);
        addBtn.setEnabled(maxCount <= 0 || currentCount < maxCount);

        if(hideOnZero && currentCount <= 0) {
            multiAddContainer.setVisibility(INVISIBLE);
            addTextBtn.setVisibility(VISIBLE);
        }
        else {
            multiAddContainer.setVisibility(VISIBLE);
            addTextBtn.setVisibility(INVISIBLE);
        }
    }

    /**
     * Must run before any setter, because updateView dereferences the views looked up here; every
     * constructor calls it.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_add_remove_item_view, this);
        addBtn = findViewById(R.id.add_remove_item_add_button);
        countLabel = findViewById(R.id.add_remove_item_count_label);
        removeBtn = findViewById(R.id.add_remove_item_remove_button);
        addTextBtn = findViewById(R.id.add_remove_item_add_text_button);
        multiAddContainer = findViewById(R.id.multi_add_container);

        setBackgroundResource(R.drawable.add_remove_border);

        // The plain add button and the add-text button both report onAdd, so the listener cannot
        // tell which one was pressed.
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onAdd(AddRemoveItemView.this);
                }
            }
        });
        addTextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onAdd(AddRemoveItemView.this);
                }
            }
        });
        removeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onRemove(AddRemoveItemView.this);
                }
            }
        });
    }
}
