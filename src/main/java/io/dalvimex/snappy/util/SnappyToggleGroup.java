package io.dalvimex.snappy.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Class to add to a set of SnappyToggleButtons so they work together well. Which allows to select one button at the time.
 * Trough the data parameter you can cast a button as followingly T castedData = (T) button.getData
 */
public class SnappyToggleGroup<T>
{
    //Whether more than one button can be selected at the same time
    boolean canSelectMultiple = false;
    @NonNull
    List<SnappyToggleButton<T>> buttons;
    //the default index is 0
    int selectedIndex = 0;

    @Nullable
    SnappyToggleGroupListener<T> listener;

    /**
     * Each button gets a back-reference to this group. The list is kept as passed, not copied.
     */
    public SnappyToggleGroup(boolean canSelectMultiple, @NonNull List<SnappyToggleButton<T>> buttons)
    {
        this.canSelectMultiple = canSelectMultiple;
        this.buttons = buttons;

        for(SnappyToggleButton<T> button : buttons)
        {
            button.setGroup(this);
        }
    }


    //
    // ADD CALLBACK
    //

    public void setListener(SnappyToggleGroupListener<T> listener)
    {
        this.listener = listener;
    }

    //
    // UPDATE SELECTION
    //

    void onButtonSelected(SnappyToggleButton<T> button)
    {
        //Deselect the other buttons if only one may be selected
        for (int i = 0; i < buttons.size(); i++)
        {
            // In multi-select mode the other buttons keep their state. selectedIndex tracks only
            // the most recently selected button.
            SnappyToggleButton<T> buttonToCheck = buttons.get(i);

            if (buttonToCheck != button)
            {
                if (!canSelectMultiple)
                {
                    buttonToCheck.toggleSelected(false);
                }
            }
            else
            {
                selectedIndex = i;

                if (listener != null)
                {
                    listener.onButtonSelected(buttonToCheck);
                }
            }
        }
    }

    /**
     * selectedIndex is not changed here, so getSelectedButton can return a button that is no
     * longer selected.
     */
    void onButtonDeselected(SnappyToggleButton<T> button)
    {

        if (listener != null)
        {
            listener.onButtonDeselected(button);
        }
    }

    //Set a normal button to selected
    public void setSelected(SnappyToggleButton<T> button)
    {
        // This goes through the normal click path: a selected button that can be deselected is
        // toggled off, and one that cannot stays selected with no callbacks.
        button.callOnClick();
    }

    public int getSelectionIndex()
    {
        return selectedIndex;
    }

    public SnappyToggleButton<T> getSelectedButton()
    {
        // With an empty list this throws IndexOutOfBoundsException, since the index starts at 0.
        return buttons.get(selectedIndex);
    }

    //
    // INTERFACES
    //

    public interface SnappyToggleGroupListener<T>
    {
        void onButtonSelected(SnappyToggleButton<T> button);

        void onButtonDeselected(SnappyToggleButton<T> button);
    }
}
