/*
 * Shows a horizontally swipeable deck of cards from an adapter, holding up to three child views:
 * the current card centred, the previous card laid out one view width to the left and the next
 * card one width to the right. Touches that land on the current card drag and tilt it and slide
 * its neighbours. A horizontal fling detected by the GestureDetector animates the deck one step,
 * then shifts the three card references and asks the adapter for a new neighbour. An upward drag
 * past a fifth of the view height reports an up swipe to the adapter, and a tap asks it for item
 * detail. The locked flag is held for the length of a swipe animation, and both touch handlers
 * ignore input while it is set, so the card references cannot change mid-animation.
 */
package io.dalvimex.snappy.util.card_roulette;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An AdapterView that uses a different view for prev/current/next "cards", meant to mimic a tinder cart menu.
 */

public class SnappyRouletteCardView extends AdapterView<MenuCardAdapter> {
    /**
     * Value held in mActivePointerId while no finger is tracked; it is set on release and when the
     * detector ends a gesture on ACTION_UP.
     */
    public static final int INVALID_POINTER_ID = -1;

    /**
     * Current (top) card view.
     */
    private View mCurrentCard;

    /**
     * Previous card view.
     */
    private View mPrevCard;

    /**
     * Next card view.
     */
    private View mNextCard;

    /**
     * Touch callback gesture detector.
     */
    private GestureDetector mGestureDetector;

    /**
     * The pixel distance someone needs to finger down, before we start dragging.
     */
    private int mTouchSlop;

    /**
     * The velocity distance needs to be greater than we start using fling, instead of translating.
     */
    private int mFlingSlop;

    /**
     * The pointer id corresponding to the top card.
     */
    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * The position of the current card relative to the full set.
     */
    private int mCurrentPosition = 0;

    /**
     * A reusble rectangle, used for general rect calculations.
     */
    private final Rect boundsRect = new Rect();

    /**
     * A reusable rectangle, used to cache the card view rect.
     */
    private final Rect childRect = new Rect();

    /**
     * The last observed touch position on the X axis.
     */
    private float mLastTouchX;

    /**
     * The last observed touch position on the Y axis.
     */
    private float mLastTouchY;

    /**
     * A reusable matrix.
     */
    private final Matrix mMatrix = new Matrix();

    /**
     * When this view is locked, don't intercept touch events.
     */
    private boolean locked = false;

    /**
     * True when we are dragging the cards.
     */
    private boolean mDragging;

    /**
     * The adapter supplying the card views.
     */
    private MenuCardAdapter mMenuAdapter;

    /**
     * An observer adapter that resets the view when underlying data changes.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // Any data change throws away all three cards and restarts at position 0, so the
            // position the user had reached is not kept.
            clearDeck();
            loadCardAt(0);
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // Invalidated data leaves the view empty, and with no current card both touch handlers
            // decline events until the next onChanged or setAdapter.
            clearDeck();
        }
    };

    /**
     * Touch coordinates at ACTION_DOWN; initialY is compared with later Y values to measure total
     * upward travel for the up-swipe threshold.
     */
    private float initialX;
    private float initialY;
    /**
     * Records that greyoutCard was called with false during a drag, so the release and fling paths
     * call it again with true.
     */
    private boolean greyscaleApplied = false;

    public SnappyRouletteCardView(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Minimum fling velocity in pixels per second; onFling requires the horizontal velocity to
        // exceed three times this.
        mFlingSlop = configuration.getScaledMinimumFlingVelocity();
        // Distance in pixels a pointer must move between recorded events before a drag starts or
        // the parent intercepts.
        mTouchSlop = configuration.getScaledTouchSlop();
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @SuppressWarnings("unchecked")
    @Override
    public MenuCardAdapter getAdapter() {
        return mMenuAdapter;
    }

    @Override
    public void setAdapter(MenuCardAdapter adapter) {
        // Detaching the observer from the old adapter stops its data changes from rebuilding this
        // deck.
        if (this.mMenuAdapter != null) {
            this.mMenuAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        clearDeck();

        mCurrentCard = null;
        mMenuAdapter = adapter;
        mCurrentPosition = 0;
        // The adapter must be non-null, since it is dereferenced here and again inside loadCardAt.
        adapter.registerDataSetObserver(mDataSetObserver);
        loadCardAt(0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mCurrentCard;
    }

    @Override
    public void setSelection(int position) {
        // loadCardAt ignores out-of-range positions, so an invalid selection leaves the deck
        // unchanged.
        loadCardAt(position);
    }

    public void onRefresh() {
        // refreshViewAt updates the current card's existing view in place instead of rebuilding
        // the deck.
        if (getCurrentPosition() >= 0 && mCurrentCard != null) {
            mMenuAdapter.refreshViewAt(getCurrentPosition(), mCurrentCard);
        }
    }

    /**
     * Load three cards at the given position, and make the middle one current.
     *
     * @param position The position to display.
     */
    private void loadCardAt(int position) {
        final int itemCount = mMenuAdapter.getCount();
        // An empty adapter or an out-of-range position returns before any state changes; for
        // example, position 5 with 5 items keeps the current card as it is.
        if (itemCount <= 0 || position >= itemCount || position < 0) {
            return;
        }
        mCurrentPosition = position;

        // Clear existing
        if (mCurrentCard != null) {
            // Views from an earlier load are detached without a layout pass each time; the single
            // requestLayout at the end covers all the changes.
            removeViewInLayout(mCurrentCard);
        }
        if (mNextCard != null) {
            removeViewInLayout(mNextCard);
        }
        if (mPrevCard != null) {
            removeViewInLayout(mPrevCard);
        }

        // Add current
        final View view = mMenuAdapter.getView(position, null, this);
        // No convertView is offered, so every load asks the adapter for a view built for this
        // position.
        setNewCurrentCard(view);
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each card is inserted at child index 0; the bringChildToFront below makes the current
        // card draw above its neighbours whatever the insertion order.
        addViewInLayout(mCurrentCard, 0, params, false);

        // Add left card
        mPrevCard = getPrevCard(position);
        if (mPrevCard != null) {
            final ViewGroup.LayoutParams leftParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            addViewInLayout(mPrevCard, 0, leftParams, false);
        }

        // Add right card
        mNextCard = getNextCard(position);
        if (mNextCard != null) {
            addViewInLayout(mNextCard, 0, params, false);
        }
        bringChildToFront(mCurrentCard);
        requestLayout();
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Gives whether there is a next card that exists given the current position.
     *
     * @param pos The position to check relative to.
     * @return True if there is a next view, false otherwise.
     */
    private boolean hasNext(int pos) {
        final int size = mMenuAdapter.getCount();
        // With more than two items this is true for every position, so the deck wraps. With one or
        // two items, only the last position has no next card: 2 items at pos 1 gives false, pos 0
        // gives true, and 1 item at pos 0 gives false. When it is true at the last index,
        // getNextCard asks the adapter for position getCount().
        return size > 2 || pos != size - 1;
    }

    @Nullable
    private View getNextCard(int pos) {
        return hasNext(pos) ? mMenuAdapter.getView(pos + 1, null, this) : null;
    }

    /**
     * Gives whether there is a prev card that exists given the current position.
     *
     * @param pos The position to check relative to.
     * @return True if there is a prev view, false otherwise.
     */
    private boolean hasPrevious(int pos) {
        // Mirror of hasNext. With one or two items only position 0 lacks a previous card; with
        // more, getPrevCard at position 0 asks the adapter for position -1.
        return mMenuAdapter.getCount() > 2 || !(pos == 0);
    }

    private View getPrevCard(int pos) {
        return hasPrevious(pos) ? mMenuAdapter.getView(pos - 1, null, this) : null;
    }

    private void setNewCurrentCard(View newCard) {
        // Both branches store the argument, so a null view simply leaves the deck with no current
        // card.
        if (newCard == null) {
            this.mCurrentCard = null;
            return;
        }
        this.mCurrentCard = newCard;
    }

    private void swipeUp() {
        if (mCurrentCard != null) {
            // Only notifies the adapter. The card is not moved here; the release code that follows
            // animates it back to rest.
            mMenuAdapter.onUp(mCurrentPosition, mCurrentCard);
        }
    }

    private void swipeLeft(final float vx, final float vy) {
        // The check plus the immediate lock stop a second fling from starting another animation
        // before onAnimationEnd has shifted the card references.
        if (!locked && mCurrentCard != null) {
            locked = true;
            final AnimatorSet set = new AnimatorSet();
            final List<Animator> anims = new ArrayList<>();
            // The next card, laid out one width to the right, slides left by a full width into the
            // centre, while the previous card returns to its resting slot on the left.
            if (mNextCard != null) {
                anims.add(ObjectAnimator.ofFloat(mNextCard, "translationX", -getWidth()));
            }

            if (mPrevCard != null) {
                anims.add(ObjectAnimator.ofFloat(mPrevCard, "translationX", 0f));
            }

            float currX = mCurrentCard.getX();
            float currY = mCurrentCard.getY();
            long length = 0;
            final int offscreen = 100;
            // The flight area is the view widened on every side by the card's size plus 100 px, so
            // the card counts as gone only once it is fully off-screen.
            boundsRect.set(0 - mCurrentCard.getWidth() - offscreen, 0 - mCurrentCard.getHeight() - offscreen,
                    getWidth() + offscreen, getHeight() + offscreen);
            // Simulates the flight in 100 ms steps, each moving vx/10 and vy/10 pixels (a tenth of
            // a second at the fling velocity in px/s). onFling only calls this with a non-zero vx,
            // so every step moves the point. Example: card width 400, x = 100, vx = -3000, vy = 0
            // gives a left bound of -500; x runs 100, -200, -500 (still inside, since Rect
            // includes its left edge), -800, so three steps and a 300 ms duration.
            while (boundsRect.contains((int) currX, (int) currY)) {
                final float fx = vx / 10;
                final float fy = vy / 10;
                currX += fx;
                currY += fy;
                length += 100;
            }

            // The computed end point becomes the card's translation target, and playTogether gives
            // the neighbours' slides the same duration and interpolator.
            anims.add(ObjectAnimator.ofPropertyValuesHolder(mCurrentCard, PropertyValuesHolder.ofFloat("translationX", currX),
                    PropertyValuesHolder.ofFloat("translationY", currY)));
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.setDuration(length);
            set.playTogether(anims);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    locked = false;
                    // Clears the departing card's tilt and moves its pivot back to the centre so
                    // it rests upright as the new previous card; sanitizeCards below zeroes its
                    // translation.
                    mCurrentCard.setTranslationX(-getWidth());
                    mCurrentCard.setTranslationY(0);
                    mCurrentCard.setRotation(0f);
                    mCurrentCard.setPivotX(mCurrentCard.getWidth() / 2);
                    mCurrentCard.setPivotY(mCurrentCard.getHeight() / 2);
                    if (mPrevCard != null) {
                        // The old previous card drops out, keeping the deck at three cards.
                        removeViewInLayout(mPrevCard);
                    }
                    // Wraps forward: with 5 items, position 4 becomes 0.
                    mCurrentPosition = (mCurrentPosition + 1) % mMenuAdapter.getCount();
                    // References shift one step left: the old current card becomes previous, the
                    // old next card becomes current, and a new next card is fetched for the new
                    // position.
                    mPrevCard = mCurrentCard;
                    mCurrentCard = mNextCard;
                    mNextCard = getNextCard(mCurrentPosition);
                    if (mNextCard != null) {
                        final ViewGroup.LayoutParams leftParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Added at index 0 so it draws beneath the others until the current card
                        // is brought to front.
                        addViewInLayout(mNextCard, 0, leftParams, false);
                    }
                    bringChildToFront(mCurrentCard);
                    // Zeroes all three translations so only onLayout's slots place the cards
                    // (centre, one width left, one width right), undoing the slides the animation
                    // applied.
                    sanitizeCards();
                    requestLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }
    }

    private void swipeRight(final float vx, final float vy) {
        // Mirror of swipeLeft: the previous card slides right into the centre, the next card
        // returns to its slot, and on completion the references shift the other way.
        if (!locked && mCurrentCard != null) {
            locked = true;
            final AnimatorSet set = new AnimatorSet();
            final List<Animator> anims = new ArrayList<>();
            if (mNextCard != null) {
                anims.add(ObjectAnimator.ofFloat(mNextCard, "translationX", 0f));
            }
            if (mPrevCard != null) {
                anims.add(ObjectAnimator.ofFloat(mPrevCard, "translationX", (float) getWidth()));
            }
            float currX = mCurrentCard.getX();
            float currY = mCurrentCard.getY();
            long length = 0;
            final int offscreen = 100;
            boundsRect.set(0 - mCurrentCard.getWidth() - offscreen, 0 - mCurrentCard.getHeight() - offscreen,
                    getWidth() + offscreen, getHeight() + offscreen);
            while (boundsRect.contains((int) currX, (int) currY)) {
                final float fx = vx / 10;
                final float fy = vy / 10;
                currX += fx;
                currY += fy;
                length += 100;
            }
            anims.add(ObjectAnimator.ofPropertyValuesHolder(mCurrentCard, PropertyValuesHolder.ofFloat("translationX", currX),
                    PropertyValuesHolder.ofFloat("translationY", currY)));
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.setDuration(length);
            set.playTogether(anims);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    locked = false;
                    // The departing card becomes the new next card; its tilt and pivot are reset,
                    // and its translation is zeroed by sanitizeCards below.
                    mCurrentCard.setTranslationX(getWidth());
                    mCurrentCard.setTranslationY(0);
                    mCurrentCard.setRotation(0f);
                    mCurrentCard.setPivotX(mCurrentCard.getWidth() / 2);
                    mCurrentCard.setPivotY(mCurrentCard.getHeight() / 2);
                    if (mNextCard != null) {
                        // The old next card drops out, keeping the deck at three cards.
                        removeViewInLayout(mNextCard);
                    }
                    // Wraps backward. Adding the count before the modulo keeps the result
                    // non-negative, so with 5 items position 0 becomes 4 rather than -1.
                    mCurrentPosition = (mCurrentPosition - 1 + mMenuAdapter.getCount()) % mMenuAdapter.getCount();
                    // References shift one step right: the old current card becomes next, the old
                    // previous card becomes current, and a new previous card is fetched.
                    mNextCard = mCurrentCard;
                    mCurrentCard = mPrevCard;
                    mPrevCard = getPrevCard(mCurrentPosition);
                    if (mPrevCard != null) {
                        final ViewGroup.LayoutParams leftParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        addViewInLayout(mPrevCard, 0, leftParams, false);
                    }
                    bringChildToFront(mCurrentCard);
                    sanitizeCards();
                    requestLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }
    }

    /**
     * Clear all views, and set position to 0 and current index to 0.
     */
    private void clearDeck() {
        // Removes every child, including the previous and next cards, but resets only the
        // current-card reference; the other two fields are replaced by the next loadCardAt.
        removeAllViewsInLayout();
        mCurrentPosition = 0;
        mCurrentCard = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure fixes this view's size. Each card is then measured AT_MOST the
        // padded content size, so it can be smaller but never larger; for example, a 1080 px width
        // with 16 px padding on each side caps cards at 1048 px.
        final int measuredWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int measuredHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();


        final int widthMode = MeasureSpec.AT_MOST;
        final int heightMode = MeasureSpec.AT_MOST;

        final int widthSize = measuredWidth;
        final int heightSize = measuredHeight;

        int childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);


        final int size = getChildCount();
        for (int i = 0; i < size; i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    private void sanitizeCards() {
        if (mCurrentCard != null) {
            mCurrentCard.setTranslationX(0f);
        }
        if (mPrevCard != null) {
            mPrevCard.setTranslationX(0f);
        }
        if (mNextCard != null) {
            mNextCard.setTranslationX(0f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int width = getWidth();
        final int height = getHeight();
        // The container is the whole view with padding ignored. boundsRect is shared scratch
        // space, and the swipe methods overwrite it with the widened flight area.
        boundsRect.set(0, 0, width, height);
        if (mCurrentCard != null) {
            final int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            final int layoutDirection = getLayoutDirection();
            final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
            final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Centres the current card on both axes; for example, a 400x600 card in a 1080x1920
            // view lands at left 340, top 660.
            Gravity.apply(absoluteGravity | verticalGravity,
                    mCurrentCard.getMeasuredWidth(),
                    mCurrentCard.getMeasuredHeight(), boundsRect, childRect);
            mCurrentCard.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }

        if (mPrevCard != null) {
            final int pw = mPrevCard.getMeasuredWidth();
            final int ph = mPrevCard.getMeasuredHeight();
            final Rect rect = new Rect();
            final int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            final int layoutDirection = getLayoutDirection();
            final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
            final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            Gravity.apply(absoluteGravity | verticalGravity, pw, ph, boundsRect, rect);
            // The previous card gets the same centred slot shifted left by one view width (left
            // 340 becomes -740 in a 1080 px view), so it sits just off-screen until translated in.
            mPrevCard.layout(rect.left - getWidth(), rect.top, rect.right - getWidth(), rect.bottom);
        }

        if (mNextCard != null) {
            final int nw = mNextCard.getMeasuredWidth();
            final int nh = mNextCard.getMeasuredHeight();
            final Rect rect = new Rect();
            final int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            final int layoutDirection = getLayoutDirection();
            final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
            final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            Gravity.apply(absoluteGravity | verticalGravity, nw, nh, boundsRect, rect);
            // The next card's centred slot is shifted right by one view width, placing it just
            // off-screen on the right.
            mNextCard.layout(rect.left + getWidth(), rect.top, rect.right + getWidth(), rect.bottom);
        }
    }

    private void showTopOverlay() {
        if (mCurrentCard == null) {
            return;
        }
        // The add overlay appears only for positions the adapter allows to go up, and the card
        // layout must contain a view with this id.
        if (mMenuAdapter.canUp(mCurrentPosition)) {
            mCurrentCard.findViewById(R.id.menu_item_add_overlay).setVisibility(VISIBLE);
        }
    }

    private void hideTopOverlay() {
        if (mCurrentCard == null) {
            return;
        }
        // Hiding needs no adapter check, so it runs on every drag move below the threshold and on
        // each release.
        mCurrentCard.findViewById(R.id.menu_item_add_overlay).setVisibility(GONE);
    }

    private int getYSwipeBound() {
        // A fifth of the view height; for example, a 1920 px view needs 384 px of upward travel.
        return (int) (getHeight() * 0.2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // While a swipe animation runs or no card is shown, events are declined.
        if (locked) return false;
        else if (mCurrentCard == null) return false;
        else if (mGestureDetector.onTouchEvent(ev)) {
            // The detector reported a tap-up or an accepted fling. Clearing the drag state here
            // means the release branch below, with its snap-back animation, is skipped for this
            // gesture.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                mDragging = false;
                mActivePointerId = INVALID_POINTER_ID;
            }
            return true;
        }

        int pointerIndex, pointerId;
        Log.d("Touch Event", ev.toString());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the current card's hit rect returns false, so the rest of this
                // gesture is not delivered here.
                mCurrentCard.getHitRect(childRect);
                pointerIndex = ev.getActionIndex();
                pointerId = ev.getPointerId(pointerIndex);
                final float touchX = ev.getX(pointerIndex);
                final float touchY = ev.getY(pointerIndex);
                if (!childRect.contains((int) touchX, (int) touchY)) {
                    return false;
                }
                mLastTouchX = touchX;
                mLastTouchY = touchY;
                mActivePointerId = pointerId;
                initialX = mLastTouchX;
                initialY = mLastTouchY;
                //Set the axis to rotate along.
                float[] axis = new float[2];
                // Sets the pivot to the finger's point in the card's own untransformed
                // coordinates. Subtracting the card's layout origin gives the point in its frame,
                // and the inverted card matrix undoes any translation or rotation still applied,
                // so the tilt turns around the finger.
                axis[0] = touchX - mCurrentCard.getLeft();
                axis[1] = touchY - mCurrentCard.getTop();
                mCurrentCard.getMatrix().invert(mMatrix);
                mMatrix.mapPoints(axis);
                mCurrentCard.setPivotX(axis[0]);
                mCurrentCard.setPivotY(axis[1]);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Additional fingers are ignored; only the active pointer drives the drag until it
                // lifts.
                break;

            case MotionEvent.ACTION_MOVE:
                // The active pointer is looked up by id because its index can change as other
                // fingers go down or up.
                pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float ax = ev.getX(pointerIndex);
                final float ay = ev.getY(pointerIndex);
                // Deltas are taken from the last recorded touch, not from the previous event.
                final float dx = ax - mLastTouchX;
                final float dy = ay - mLastTouchY;

                final float totalX = ax - initialX;
                final float totalY = ay - initialY;

                // The drag starts only when the offset from the last recorded touch exceeds touch
                // slop on either axis; it stays on until release, cancel or a detected gesture.
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) mDragging = true;
                // Returning before the last touch is updated keeps the offset measured from the
                // down point, so slow movement still crosses the slop eventually.
                if (!mDragging) return true;

                // Cards the adapter cannot send up are greyed while dragged, and the flag makes
                // release restore them.
                if (!mMenuAdapter.canUp(mCurrentPosition)) {
                    mMenuAdapter.greyoutCard(mCurrentCard, false);
                    greyscaleApplied = true;
                }
                //if y is going up, and it exceeds a threshold, show the overlay.
                float total_up = -totalY;
                // Upward travel is measured from the down point; it is negated because screen Y
                // grows downward.
                if (total_up > getYSwipeBound()) showTopOverlay();
                else hideTopOverlay();

                //Logic to translate the cards..
                mCurrentCard.setTranslationX(mCurrentCard.getTranslationX() + dx);
                // The card follows the finger on both axes, while each neighbour moves 1.5 times
                // the horizontal delta truncated to whole pixels (dx 3 gives 4, dx -3 gives -4).
                mCurrentCard.setTranslationY(mCurrentCard.getTranslationY() + dy);
                if (mNextCard != null)
                    mNextCard.setTranslationX(mNextCard.getTranslationX() + (int) (dx * 1.5));
                if (mPrevCard != null)
                    mPrevCard.setTranslationX(mPrevCard.getTranslationX() + (int) (dx * 1.5));

                // Tilt grows linearly with horizontal offset and is not clamped: 30 degrees at
                // half the view width, so translationX 270 in a 1080 px view gives 15 degrees.
                mCurrentCard.setRotation(30f * mCurrentCard.getTranslationX() / ((float) getWidth() / 2));
                // Updated only after a real drag move, so the next delta is relative to this
                // event.
                mLastTouchX = ax;
                mLastTouchY = ay;
                break;

            case MotionEvent.ACTION_UP:
                // A press without a drag needs no snap-back; taps are handled by the gesture
                // detector.
                if (!mDragging) break;
                // The up distance spans the whole gesture; if it reaches the 20% bound and the
                // adapter allows it, the adapter is told about the up swipe.
                float finalY = ev.getY(ev.findPointerIndex(mActivePointerId));
                float totalUp = -(finalY - initialY);
                //Huzzah, we swipped cards up
                if (totalUp >= getYSwipeBound() && mMenuAdapter.canUp(mCurrentPosition)) swipeUp();
            // ACTION_UP falls through with no break, so after an up swipe the card still animates
            // back, just as a cancelled gesture does.
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) break;
                if (greyscaleApplied) {
                    // Lifts the grey look applied during the drag.
                    mMenuAdapter.greyoutCard(mCurrentCard, true);
                }
                hideTopOverlay();
                mDragging = false;
                mActivePointerId = INVALID_POINTER_ID;
                // Snaps back over 250 ms: the card loses its translation and tilt, its pivot
                // returns to the centre, and the neighbours return to their off-screen slots.
                final AnimatorSet set = new AnimatorSet();
                final List<Animator> anims = new ArrayList<>();
                final ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(mCurrentCard,
                        PropertyValuesHolder.ofFloat("translationX", 0),
                        PropertyValuesHolder.ofFloat("translationY", 0),
                        PropertyValuesHolder.ofFloat("rotation", 0f),
                        PropertyValuesHolder.ofFloat("pivotX", mCurrentCard.getWidth() / 2f),
                        PropertyValuesHolder.ofFloat("pivotY", mCurrentCard.getHeight() / 2f)
                );
                set.setDuration(250);
                anims.add(anim);
                if (mNextCard != null) {
                    anims.add(ObjectAnimator.ofFloat(mNextCard, "translationX", 0f));
                }
                if (mPrevCard != null) {
                    anims.add(ObjectAnimator.ofFloat(mPrevCard, "translationX", 0f));
                }
                set.setInterpolator(new AccelerateInterpolator());
                set.playTogether(anims);
                set.start();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = ev.getActionIndex();
                pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // Hands tracking to pointer index 1 if index 0 lifted, otherwise to index 0,
                    // and restarts deltas from that finger's position so the card does not jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;

            default:
                break;
        }
        return true;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int pointerIndex, pointerId;

        // Children keep the gesture until a move on the current card exceeds touch slop; returning
        // true then routes the rest of the gesture to onTouchEvent. The detector is also fed here
        // so flings and taps are seen either way.
        if (locked) return false;
        else if (mCurrentCard == null) return false;
        else if (mGestureDetector.onTouchEvent(ev)) return true;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentCard.getHitRect(childRect);
                pointerIndex = ev.getActionIndex();
                pointerId = ev.getPointerId(pointerIndex);
                final float touchX = ev.getX(pointerIndex);
                final float touchY = ev.getY(pointerIndex);
                // Presses outside the current card are left to the children.
                if (!childRect.contains((int) touchX, (int) touchY)) {
                    return false;
                }
                mLastTouchX = touchX;
                mLastTouchY = touchY;
                mActivePointerId = pointerId;
                initialX = touchX;
                initialY = touchY;
                break;

            case MotionEvent.ACTION_MOVE:
                pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float ax = ev.getX(pointerIndex);
                final float ay = ev.getY(pointerIndex);
                final float dx = ax - mLastTouchX;
                final float dy = ay - mLastTouchY;
                // On interception the pivot is set at the finger's current point, using the same
                // inverse-matrix mapping as in onTouchEvent's ACTION_DOWN, because a down consumed
                // by a child never reaches onTouchEvent.
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    float[] axis = new float[2];
                    axis[0] = ax - mCurrentCard.getLeft();
                    axis[1] = ay - mCurrentCard.getTop();
                    mCurrentCard.getMatrix().invert(mMatrix);
                    mMatrix.mapPoints(axis);
                    mCurrentCard.setPivotX(axis[0]);
                    mCurrentCard.setPivotY(axis[1]);
                    return true;
                }
                break;
        }
        return false;
    }

    //Private Classes
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returning true makes onTouchEvent treat the tap's ACTION_UP as handled, so no drag
            // release runs.
            mMenuAdapter.onMenuItemDetail(mCurrentPosition, mCurrentCard);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            // Declines flings during a swipe animation or with no card shown, leaving the event to
            // onTouchEvent's release path.
            if (locked) return false;
            else if (mCurrentCard == null) return false;
            Log.d("Fling", "Fling with " + vx + ", " + vy);
            hideTopOverlay();
            // The distance spans the whole gesture, from the first down to the final event.
            final float dx = e2.getX() - e1.getX();
            final float dy = e2.getY() - e1.getY();

            // Accepted only when the fling travelled beyond touch slop, is more horizontal than
            // vertical, and is faster than three times the minimum fling velocity; for example, a
            // 50 px/s minimum means |vx| must exceed 150 px/s.
            if (Math.abs(dx) > mTouchSlop && Math.abs(vx) > Math.abs(vy) && Math.abs(vx) > mFlingSlop * 3) {
                // A leftward (negative) fling advances to the next card and a rightward one goes
                // to the previous card; with no neighbour on that side, control reaches the final
                // return false.
                if (vx < 0 && hasNext(mCurrentPosition)) {
                    //Snap to next
                    swipeLeft(vx, vy);
                    // mCurrentCard still refers to the departing card, because references shift
                    // only when the animation ends, so this lifts the grey look from the card
                    // being flung away.
                    if (greyscaleApplied) {
                        mMenuAdapter.greyoutCard(mCurrentCard, true);
                    }
                    return true;
                } else if (vx > 0 && hasPrevious(mCurrentPosition)) {
                    //Snap to prev
                    swipeRight(vx, vy);
                    if (greyscaleApplied) {
                        mMenuAdapter.greyoutCard(mCurrentCard, true);
                    }
                    return true;
                }
            }
            // Returning false lets onTouchEvent run its ACTION_UP path, which snaps the card back.
            return false;
        }
    }
}
