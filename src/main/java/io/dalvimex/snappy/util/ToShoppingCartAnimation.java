/*
 * Flies a bitmap snapshot of a target view toward a destination view while shrinking it to
 * nothing, as an overlay added to the activity window's decor view. Callers chain attachActivity,
 * setTargetView, setDestView and optionally setAnimationListener, then call startAnimation.
 * attachActivity must come first, because prepare() reads the weak reference. The target and
 * destination sizes are read when the setters run, so both views must already be laid out. After a
 * 10 ms step, a 650 ms animator set moves and scales the overlay. When it ends, the overlay is
 * removed and the bitmap recycled.
 */
package io.dalvimex.snappy.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Approach involves passing a specific target and dest view.
 * A snapshot of the target view is animated towards the dest view.
 */
public class ToShoppingCartAnimation
{
    private Bitmap mBitmap;
    private View mTarget;
    private float originWidth, originHeight;

    private View mDest;
    private float destWidth, destHeight;
    private ImageView mImageView;
    private Animator.AnimatorListener mAnimationListener;

    private static final int DEFAULT_DURATION = 650;
    /**
     * Weak, so a pending animation does not keep a finished activity alive; prepare() returns
     * false once it has been collected.
     */
    private WeakReference<Activity> mContextReference;

    public ToShoppingCartAnimation attachActivity(Activity activity)
    {
        mContextReference = new WeakReference<>(activity);
        return this;
    }

    /**
     * Width and height are captured now; a view that is not yet laid out gives 0.
     */
    public ToShoppingCartAnimation setTargetView(View target)
    {
        mTarget = target;
        setOriginRect(mTarget.getWidth(), mTarget.getHeight());
        return this;
    }

    private ToShoppingCartAnimation setOriginRect(float width, float height)
    {
        originWidth = width;
        originHeight = height;
        return this;
    }

    private ToShoppingCartAnimation setDestRect(float width, float height)
    {
        destWidth = width;
        destHeight = height;
        return this;
    }

    public ToShoppingCartAnimation setDestView(View dest)
    {
        mDest = dest;
        setDestRect(mDest.getWidth(), mDest.getHeight());
        return this;
    }

    /**
     * Snapshots the target and places an ImageView over it at the target's screen position. The
     * ImageView is reused if it exists and added only when it has no parent, so a second start
     * while one is running does not add it twice.
     */
    private boolean prepare()
    {
        if (mContextReference.get() != null)
        {
            ViewGroup rootView = (ViewGroup) mContextReference.get().getWindow().getDecorView();

            // Bitmap.createBitmap throws for a width or height of 0, so the target must have been
            // measured.
            mBitmap = drawViewToBitmap(mTarget, mTarget.getWidth(), mTarget.getHeight());
            if (mImageView == null)
            {
                mImageView = new ImageView(mContextReference.get());
            }
            mImageView.setImageBitmap(mBitmap);

            int[] location = new int[2];
            mTarget.getLocationOnScreen(location);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mTarget.getWidth(),
                    mTarget.getHeight());
            params.setMargins(location[0], location[1], 0, 0);

            if(mImageView.getParent() == null)
                rootView.addView(mImageView, params);
            return true;
        }
        return false;
    }


    public void startAnimation()
    {
        if (prepare())
        {
            Animator animatorB = animateFromTargetToDest();
            animatorB.start();
        }
    }

    /**
     * Returns an unstarted 10 ms animator that keeps SCALE_Y at 1.0, which only serves as a delay.
     * The real motion is built in its onAnimationEnd, so positions are read after the overlay just
     * added has had a frame to lay out.
     */
    private Animator animateFromTargetToDest()
    {
        Animator animatorA = ObjectAnimator.ofFloat(mImageView, View.SCALE_Y, 1.0f, 1.0f);
        animatorA.setDuration(10);
        animatorA.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(mImageView, View.SCALE_Y,
                        1.0f, 0.0f);
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(mImageView, View.SCALE_X,
                        1.0f, 0.0f);

                int[] location = new int[2];
                int[] destLocation = new int[2];
                mImageView.getLocationOnScreen(location);
                mDest.getLocationOnScreen(destLocation);
                // End position: for the dest at x=300, width 40, and origin width 100, the
                // overlay's left goes to 300-50+20=270, putting its centre at 320, the dest's
                // centre. Scaling shrinks around the centre by default, so the snapshot vanishes
                // onto the middle of the dest.
                float toValRight = destLocation[0];
                float toValBottom = destLocation[1];
                // Current Y of the overlay, used as the start of the Y animator below.
                float fromValRight = mImageView.getY();
                // Current X of the overlay, used as the start of the X animator below.
                float fromValBottom = mImageView.getX();
                Animator animator3 = ObjectAnimator.ofFloat(mImageView, View.X, fromValBottom,
                        toValRight - originWidth / 2 + destWidth / 2);
                animator3.setInterpolator(new TimeInterpolator()
                {
                    @Override
                    public float getInterpolation(float input)
                    {
                        // Ease-out curve 1-(1-t)^2: at t=0.5 X has already covered 0.75 of its
                        // distance. Y stays linear, so the overlay follows a curved path.
                        return (float) (-Math.pow(input - 1, 2) + 1);
                    }
                });
                Animator animator4 = ObjectAnimator.ofFloat(mImageView, View.Y, fromValRight,
                        toValBottom - originHeight / 2 + destHeight / 2);
                animator4.setInterpolator(new LinearInterpolator());

                AnimatorSet animatorSet = new AnimatorSet();
                // Set on the AnimatorSet, this duration applies to all four child animators.
                animatorSet.setDuration(DEFAULT_DURATION);
                animatorSet.playTogether(animator2, animator1, animator3, animator4);
                animatorSet.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        if (mAnimationListener != null)
                        {
                            mAnimationListener.onAnimationStart(animation);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // The caller's end callback runs before reset(), while the overlay is
                        // still attached.
                        if (mAnimationListener != null)
                        {
                            mAnimationListener.onAnimationEnd(animation);
                        }
                        reset();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        return animatorA;
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of the given size; view.draw paints onto the
     * canvas without attaching anything.
     */
    static Bitmap drawViewToBitmap(View view, int width, int height)
    {
        final Drawable background = new BitmapDrawable();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.setBounds(new Rect(0, 0, width, height));
        background.draw(canvas);

        view.draw(canvas);
        return bitmap;
    }

    /**
     * Undoes prepare(): recycles the snapshot, detaches the overlay and drops it, so the next
     * start creates a fresh ImageView.
     */
    private void reset()
    {
        if (mBitmap != null)
        {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mImageView != null && mImageView.getParent() != null)
        {
            ((ViewGroup) mImageView.getParent()).removeView(mImageView);
        }

        mImageView = null;
    }

    public ToShoppingCartAnimation setAnimationListener(Animator.AnimatorListener listener)
    {
        mAnimationListener = listener;
        return this;
    }
}
