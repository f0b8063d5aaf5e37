// Stand-in for androidx.percentlayout (PercentRelativeLayout), which no registry here serves.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children may take a fraction of its width, set in code through
 * {@code ((LayoutParams) lp).getPercentLayoutInfo().widthPercent}. A negative fraction (the
 * default) leaves the child's own width.
 */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Sets each percent child's width from this layout's width before measuring, and puts the
     * child's own width back afterwards, so the next pass starts from it again.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean resolved = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (resolved) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!(child.getLayoutParams() instanceof LayoutParams)) continue;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                PercentLayoutInfo info = lp.getPercentLayoutInfo();
                if (info.widthPercent >= 0) {
                    info.ownWidth = lp.width;
                    lp.width = Math.round(available * info.widthPercent);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (resolved) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!(child.getLayoutParams() instanceof LayoutParams)) continue;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if (lp.getPercentLayoutInfo().widthPercent >= 0) {
                    lp.width = lp.getPercentLayoutInfo().ownWidth;
                }
            }
        }
    }

    /**
     * The percent sizes of one child.
     */
    public static class PercentLayoutInfo {
        /** Fraction of the parent's width, 0 to 1; negative when unused. */
        public float widthPercent = -1f;

        private int ownWidth;
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {

        private final PercentLayoutInfo percentLayoutInfo = new PercentLayoutInfo();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public PercentLayoutInfo getPercentLayoutInfo() {
            return percentLayoutInfo;
        }
    }
}
