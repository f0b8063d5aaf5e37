/*
 * A card-styled button showing a text label, with an optional payload of type T. A click flips its
 * selection and recolours it. It then reports the new state to its SnappyToggleGroup, if one is
 * set, and calls an extra click listener last. toggleSelected changes only state and colours and
 * does not notify the group. This lets the group deselect sibling buttons without setting off
 * their click logic again.
 */
package io.dalvimex.snappy.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;

/**
 * A single item in a SnappyToggleGroup view
 */
@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("ViewConstructor")
public class SnappyToggleButton<T> extends CardView
{
    /**
     * Own selection flag; isSelected is overridden to return it instead of the View's built-in
     * selected state.
     */
    boolean selected = false;
    /**
     * When false, clicking an already selected button does nothing, so the button can only be
     * turned off by code or by its group.
     */
    boolean canDeselect;
    @Nullable
    T data;

    /**
     * Kept apart from the View's listener because the constructor already installs the toggle
     * handler with setOnClickListener; setting another View listener would replace that handler.
     */
    View.OnClickListener clickListener;

    /**
     * Both colours are resolved once here; toggleSelected switches the card background between
     * them.
     */
    int selectedColor;
    int unselectedColor;
    @Nullable
    SnappyToggleGroup<T> group;

    TextView textView;

    public SnappyToggleButton(Context context, CharSequence content, boolean canDeselect)
    {
        super(context);

        this.canDeselect = canDeselect;

        unselectedColor = ContextCompat.getColor(context, R.color.white);
        selectedColor = ContextCompat.getColor(context, R.color.new_primary_color);

        setCardBackgroundColor(unselectedColor);
        // getDimension returns pixels as a float; the cast truncates, e.g. 16.5 becomes 16.
        int padding = (int) context.getResources().getDimension(R.dimen.padding);
        setContentPadding(padding, padding, padding, padding);
        setRadius((int) context.getResources().getDimension(R.dimen.card_radius));
        setPreventCornerOverlap(false);

        textView = new TextView(context);
        textView.setText(content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        this.addView(textView, params);


        // Order matters: the state flips first, so the group and the extra listener both see the
        // new value.
        this.setOnClickListener(view ->
        {
            // A selected button that cannot be deselected ignores the click entirely, so neither
            // the group nor the listener hears of it.
            if(!canDeselect && selected)
            {
                //Don't toggle
            }
            else
            {
                toggleSelected(!selected);

                if (group != null)
                {
                    // Tested after toggleSelected, so true here means this click turned the button
                    // on.
                    if (selected)
                    {
                        group.onButtonSelected(this);
                    }
                    else
                    {
                        group.onButtonDeselected(this);
                    }
                }

                if (clickListener != null)
                {
                    clickListener.onClick(this);
                }
            }
        });
    }

    //
    // ADD CLICK LISTENER
    //

    public void setSnappyClickListener(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    //
    // SELECTION MANAGEMENT
    //

    public void setGroup(@Nullable SnappyToggleGroup<T> group)
    {
        this.group = group;
    }

    public void setData(@Nullable T data)
    {
        this.data = data;
    }

    @Nullable
    public T getData()
    {
        return data;
    }

    /**
     * Recolours only when the value actually changes; the assignment below still runs, so repeated
     * calls with the same value are harmless.
     */
    public void toggleSelected(boolean selected)
    {
        if (this.selected != selected)
        {
            if (selected)
            {
                this.setCardBackgroundColor(selectedColor);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_contrast_color));
            }
            else
            {
                this.setCardBackgroundColor(unselectedColor);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            }
        }

        this.selected = selected;
    }

    @Override
    public boolean isSelected()
    {
        return selected;
    }
}
