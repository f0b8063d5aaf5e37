package io.dalvimex.snappy.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The mirror of ToShoppingCartAnimation: a snapshot of the target view grows out of the origin
 * view (the shopping cart) and flies back onto the target.
 */
public class FromShoppingCartAnimation
{
    /**
     * Duration of the flight from the origin, in milliseconds, the same as the flight to the cart.
     */
    private static final int DEFAULT_DURATION = 650;

    private WeakReference<Activity> mContextReference;
    private View mTarget;
    private View mOrigin;
    private Animator.AnimatorListener mAnimationListener;

    public FromShoppingCartAnimation attachActivity(Activity activity)
    {
        mContextReference = new WeakReference<>(activity);
        return this;
    }

    public FromShoppingCartAnimation setTargetView(View target)
    {
        mTarget = target;
        return this;
    }

    public FromShoppingCartAnimation setOriginView(View origin)
    {
        mOrigin = origin;
        return this;
    }

    public FromShoppingCartAnimation setAnimationListener(Animator.AnimatorListener listener)
    {
        mAnimationListener = listener;
        return this;
    }

    /**
     * The snapshot is placed on the decor view at the target's screen position, then translated
     * so that it starts centred on the origin at scale 0 and ends on the target at scale 1. The
     * overlay is removed and the bitmap recycled when it ends. Nothing runs once the activity is
     * gone.
     */
    public void startAnimation()
    {
        final Activity activity = mContextReference == null ? null : mContextReference.get();
        if (activity == null)
        {
            return;
        }
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        int width = mTarget.getWidth();
        int height = mTarget.getHeight();

        final Bitmap bitmap = ToShoppingCartAnimation.drawViewToBitmap(mTarget, width, height);
        final ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(bitmap);

        int[] targetLocation = new int[2];
        int[] originLocation = new int[2];
        mTarget.getLocationOnScreen(targetLocation);
        mOrigin.getLocationOnScreen(originLocation);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Screen coordinates are used as margins inside the decor view, as in
        // ToShoppingCartAnimation.
        params.setMargins(targetLocation[0], targetLocation[1], 0, 0);
        rootView.addView(imageView, params);

        // Offsets from the target's centre to the origin's centre. Scaling pivots on the centre.
        float fromX = originLocation[0] + mOrigin.getWidth() / 2f - (targetLocation[0] + width / 2f);
        float fromY = originLocation[1] + mOrigin.getHeight() / 2f - (targetLocation[1] + height / 2f);

        Animator animatorX = ObjectAnimator.ofFloat(imageView, View.TRANSLATION_X, fromX, 0f);
        // Ease-in t^2, the reverse of the ease-out used on the way to the cart, so the copy
        // retraces the same curved path backwards.
        animatorX.setInterpolator(input -> input * input);
        Animator animatorY = ObjectAnimator.ofFloat(imageView, View.TRANSLATION_Y, fromY, 0f);
        animatorY.setInterpolator(new LinearInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(DEFAULT_DURATION);
        animatorSet.playTogether(animatorX, animatorY,
                ObjectAnimator.ofFloat(imageView, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(imageView, View.SCALE_Y, 0f, 1f));
        animatorSet.addListener(new AnimatorListenerAdapter()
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
                if (mAnimationListener != null)
                {
                    mAnimationListener.onAnimationEnd(animation);
                }
                if (imageView.getParent() != null)
                {
                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                }
                bitmap.recycle();
            }
        });
        animatorSet.start();
    }
}
