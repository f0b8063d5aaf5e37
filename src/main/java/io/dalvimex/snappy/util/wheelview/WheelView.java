package io.dalvimex.snappy.util.wheelview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The wheel picker under the names this app uses: an initial position, a selected index, and a
 * listener told both the item and the index when the wheel comes to rest after the user turned it.
 */
public class WheelView extends io.blackbox_vision.wheelview.view.WheelView {
    @Nullable private OnLoopScrollListener onLoopScrollListener;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Selects a position without telling the listener; may be set before the items.
     */
    public void setInitialPosition(int position) {
        setInitPosition(position);
    }

    /**
     * The selected index; 0 for an empty wheel.
     */
    public int getSelectedIndex() {
        return getSelectedItem();
    }

    public void setOnLoopScrollListener(@Nullable OnLoopScrollListener onLoopScrollListener) {
        this.onLoopScrollListener = onLoopScrollListener;
    }

    @Override
    protected void onSelectionSettled(int index) {
        super.onSelectionSettled(index);
        if (onLoopScrollListener != null) {
            onLoopScrollListener.onLoopScrollFinish(getItems().get(index), index);
        }
    }

    public interface OnLoopScrollListener {
        void onLoopScrollFinish(@NonNull Object item, int index);
    }
}
