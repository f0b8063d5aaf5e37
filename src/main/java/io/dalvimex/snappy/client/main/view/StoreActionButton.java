/*
 * Card-styled button with an inflated title and icon, tinted in one of two colors, that works in
 * two modes. In non-toggleable mode a touch listener tints title and icon with the highlight color
 * while a press stays inside the button, and restores the normal color otherwise. In toggleable
 * mode, setToggled switches between white-on-colored-card and colored-on-white-card, drawn by
 * updateColor. The buttonEnabled flag, changed through setButtonEnabled, makes updateColor use a
 * light gray in place of the normal color and turns off the press highlight.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;

public class StoreActionButton extends CardView {
    TextView titleView;
    ImageView iconView;
    @ColorInt
    int normalColor;
    @ColorInt
    int highlightColor;

    /**
     * The field starts as true, but init always overwrites it from the styled attributes, where a
     * missing attribute gives false.
     */
    boolean toggleable = true;
    boolean toggled = false;

    /**
     * Kept apart from the View enabled state so setButtonEnabled can skip repaints when nothing
     * changes and the touch listener can check it.
     */
    private boolean buttonEnabled = true;

    public StoreActionButton(Context context) {
        super(context);
        init(context, null);
    }

    public StoreActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StoreActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The inflated layout must contain the button_title and button_icon views looked up below;
        // inflate attaches it to this card.
        inflate(getContext(), R.layout.view_store_action_button, this);

        setRadius(getResources().getDimension(R.dimen.card_radius));
        setCardElevation(getResources().getDimension(R.dimen.card_elevation));
        setUseCompatPadding(true);
        setClickable(true);

        titleView = findViewById(R.id.button_title);
        iconView = findViewById(R.id.button_icon);

        normalColor = Color.BLACK;
        highlightColor = Color.LTGRAY;

        // Attributes are read by index in the StoreActionButton styleable: 1 normal color, 0
        // highlight color, 3 icon, 2 title, 4 toggleable. A null attrs set gives the defaults
        // passed to each read.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.StoreActionButton,
                0, 0);

        try {
            normalColor = a.getColor(1, Color.BLACK);
            highlightColor = a.getInteger(0, Color.LTGRAY);
            Drawable image = a.getDrawable(3);
            iconView.setImageDrawable(image);
            String string = a.getString(2);
            titleView.setText(string);
            toggleable = a.getBoolean(4, false);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle();
        }

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Toggleable buttons show their state through updateColor and disabled ones keep
                // their gray, so neither gets the press highlight.
                if (toggleable || !buttonEnabled)
                    return false;

                Rect hit = new Rect();
                v.getHitRect(hit);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Event coordinates are relative to this view while getHitRect is in
                        // parent coordinates, so left and top are added before the test.
                        if (hit.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                            titleView.setTextColor(highlightColor);
                            iconView.setColorFilter(highlightColor);
                        }
                        break;

                    // Dragging out of the bounds drops the highlight, and dragging back in brings
                    // it back.
                    case MotionEvent.ACTION_MOVE:
                        if (hit.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                            titleView.setTextColor(highlightColor);
                            iconView.setColorFilter(highlightColor);
                        } else {
                            titleView.setTextColor(normalColor);
                            iconView.setColorFilter(normalColor);
                        }
                        break;

                    // Up, cancel and any other action end the press and restore the normal color.
                    default:
                        titleView.setTextColor(normalColor);
                        iconView.setColorFilter(normalColor);
                        break;
                }
                // Returning false leaves the event unconsumed, so normal click handling still
                // fires.
                return false;
            }
        });

        // Paints the starting state once all attributes are known.
        updateColor();
    }

    /**
     * Sets the color for the title and icon of this button.
     * @param color a color
     */
    public void setNormalColor(@ColorInt int color) {
        normalColor = color;

        // While the toggled look is showing, only the stored value changes; it becomes the card
        // background on the next updateColor. This direct repaint does not apply the disabled
        // gray.
        if (!toggleable || !toggled) {
            titleView.setTextColor(color);
            iconView.setColorFilter(color);
            setCardBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Sets the color for when the icon is highlighted.
     * @param color a color
     */
    public void setHighlightColor(@ColorInt int color) {
        highlightColor = color;

        // Repaints only while toggled, putting the highlight color on the card; a later
        // updateColor repaints that background from normalColor.
        if (toggleable && toggled) {
            titleView.setTextColor(Color.WHITE);
            iconView.setColorFilter(Color.WHITE);
            setCardBackgroundColor(highlightColor);
        }
    }

    public void setButtonEnabled(boolean enabled) {
        // Repeated calls with the same value do nothing, so there is no extra repaint.
        if (enabled != buttonEnabled) {
            buttonEnabled = enabled;
            setEnabled(enabled);
            updateColor();
        }
    }

    public TextView getTitleView() { return this.titleView; }

    /**
     * Sets the title.
     * @param title the title
     */
    public void setTitle(@Nullable String title) {
        titleView.setText(title);
    }

    /**
     * Sets the icon.
     * @param resId the resource ID for a drawable
     */
    public void setIcon(@DrawableRes int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * Sets the size of the button title.
     *
     * @param size the size in scaled pixels (sp)
     */
    public void setTitleSize(float size) {
        titleView.setTextSize(size);
    }

    /**
     * Does not repaint; call setToggled or updateColor afterwards to show the change.
     */
    public void setToggleable(boolean toggleable) {
        this.toggleable = toggleable;
    }

    public void setToggled(boolean toggled) {
        // Non-toggleable buttons ignore the call, so toggled keeps its value.
        if (!toggleable)
            return;

        this.toggled = toggled;
        updateColor();
    }

    /**
     * Reads only toggled, which setToggled changes only for toggleable buttons. Example: toggled
     * and disabled gives a white title and icon on a light gray card; untoggled and enabled gives
     * a normalColor title and icon on a white card.
     */
    public void updateColor(){
        if (toggled) {
            titleView.setTextColor(Color.WHITE);
            iconView.setColorFilter(Color.WHITE);
            setCardBackgroundColor(buttonEnabled ? normalColor : ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeLightGray));
        } else {
            titleView.setTextColor(buttonEnabled ? normalColor : ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeLightGray));
            iconView.setColorFilter(buttonEnabled ? normalColor : ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeLightGray));
            setCardBackgroundColor(Color.WHITE);
        }
    }

    public void setTitleAlignmentCenter(boolean centerAligned) {
        // setTextAlignment exists from API 17, so older devices fall back to gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleView.setTextAlignment(centerAligned ? TEXT_ALIGNMENT_CENTER : TEXT_ALIGNMENT_VIEW_START);
        } else {
            titleView.setGravity(centerAligned ? Gravity.CENTER : Gravity.LEFT);
        }
    }
}
