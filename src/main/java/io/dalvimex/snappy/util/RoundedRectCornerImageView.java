/*
 * Image view that clips its drawing to a rectangle with rounded corners the size of the view. The
 * corner radius is fixed at 18 canvas pixels. The path and rectangle are allocated once and
 * refilled on each draw.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedRectCornerImageView extends AppCompatImageView {
    private Path path;
    private RectF rect = new RectF();
    /**
     * Used for both the x and y corner radius, in pixels rather than dp.
     */
    private static final float RADIUS = 18.0f;

    public RoundedRectCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundedRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedRectCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        path = new Path();
    }

    /**
     * Rebuilds the clip from the current width and height on every draw, so size changes need no
     * extra handling. The clip is applied before super.onDraw so the image itself is cut to the
     * rounded shape.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        rect.left = 0;
        rect.top = 0;
        rect.right = getWidth();
        rect.bottom = getHeight();
        path.reset();
        path.addRoundRect(rect, RADIUS, RADIUS, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
