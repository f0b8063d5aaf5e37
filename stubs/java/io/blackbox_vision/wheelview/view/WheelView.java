// Stand-in for the material-wheel-view library (io.blackbox_vision.wheelview), which no registry
// here serves.
package io.blackbox_vision.wheelview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.blackbox_vision.wheelview.LoopScrollListener;

/**
 * A vertical wheel of text items. The selected item sits in the middle band, drawn larger and
 * darker; the rest fade with their distance from it. Dragging or flinging turns the wheel, which
 * always comes to rest on an item and then reports it through {@link #onSelectionSettled(int)}.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int SNAP_DURATION_MS = 200;

    private final List<String> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final float textSize;
    private final int itemHeight;

    /** Kept as given until items exist, so a position may be set before the items. */
    private int selectedIndex;
    /** The wheel's turn in pixels: item i is centred when scrollOffset == i * itemHeight. */
    private int scrollOffset;
    private boolean userScrolled;
    private LoopScrollListener loopListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        itemHeight = Math.round(textSize * 2.2f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(Color.LTGRAY);
        dividerPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                userScrolled = true;
                scrollOffset = clampOffset(scrollOffset + Math.round(distanceY));
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                userScrolled = true;
                scroller.fling(0, scrollOffset, 0, Math.round(-velocityY), 0, 0, 0, maxOffset());
                // The fling ends on an item rather than between two.
                scroller.setFinalY(clampOffset(Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight));
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setLoopListener(LoopScrollListener loopListener) {
        this.loopListener = loopListener;
    }

    /**
     * Replaces the items. The current position is kept if it fits the new list, or else moved to
     * its last item.
     */
    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        if (!this.items.isEmpty()) {
            selectedIndex = getSelectedItem();
        }
        scroller.forceFinished(true);
        scrollOffset = getSelectedItem() * itemHeight;
        requestLayout();
        invalidate();
    }

    /**
     * Selects a position without telling the listener. It may come before setItems, which then
     * opens on it.
     */
    public void setInitPosition(int position) {
        selectedIndex = position;
        scroller.forceFinished(true);
        scrollOffset = getSelectedItem() * itemHeight;
        invalidate();
    }

    /**
     * The index of the selected item; 0 for an empty wheel.
     */
    public int getSelectedItem() {
        return Math.max(0, Math.min(selectedIndex, items.size() - 1));
    }

    protected List<String> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Called when the wheel comes to rest after the user turned it. Tells the loop listener; a
     * subclass that overrides this should call through to keep that.
     */
    protected void onSelectionSettled(int index) {
        if (loopListener != null) {
            loopListener.onItemSelected(index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        textPaint.setTextSize(textSize * 1.1f);
        for (String item : items) {
            widest = Math.max(widest, textPaint.measureText(item));
        }
        int width = Math.round(widest) + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centreX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float bandTop = centreY - itemHeight / 2f;
        float bandBottom = centreY + itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), bandTop, getWidth() - getPaddingRight(), bandTop, dividerPaint);
        canvas.drawLine(getPaddingLeft(), bandBottom, getWidth() - getPaddingRight(), bandBottom, dividerPaint);

        int centreIndex = Math.round(scrollOffset / (float) itemHeight);
        int reach = VISIBLE_ITEMS / 2 + 1;
        for (int i = Math.max(0, centreIndex - reach); i <= Math.min(items.size() - 1, centreIndex + reach); i++) {
            float distance = Math.abs(i * itemHeight - scrollOffset) / (float) itemHeight;
            float y = centreY + i * itemHeight - scrollOffset;
            boolean centred = distance < 0.5f;
            textPaint.setTextSize(centred ? textSize * 1.1f : textSize);
            textPaint.setFakeBoldText(centred);
            textPaint.setColor(centred ? Color.BLACK : Color.GRAY);
            textPaint.setAlpha(Math.max(40, Math.round(255 * (1 - distance / (reach + 1)))));
            canvas.drawText(items.get(i), centreX, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || items.isEmpty()) {
            return super.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scroller.isFinished()) {
            // No fling under way, so turn to the nearest item.
            snapOrSettle();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            if (scroller.isFinished()) {
                snapOrSettle();
            }
            postInvalidateOnAnimation();
        }
    }

    private void snapOrSettle() {
        int target = clampOffset(Math.round(scrollOffset / (float) itemHeight) * itemHeight);
        if (target != scrollOffset) {
            scroller.startScroll(0, scrollOffset, 0, target - scrollOffset, SNAP_DURATION_MS);
            postInvalidateOnAnimation();
        } else if (userScrolled) {
            userScrolled = false;
            selectedIndex = target / itemHeight;
            onSelectionSettled(selectedIndex);
        }
    }

    private int maxOffset() {
        return Math.max(0, items.size() - 1) * itemHeight;
    }

    private int clampOffset(int offset) {
        return Math.max(0, Math.min(offset, maxOffset()));
    }
}
