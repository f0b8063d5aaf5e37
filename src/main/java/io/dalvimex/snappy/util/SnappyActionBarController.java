package io.dalvimex.snappy.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;

/**
 * Installs the standard action bar on an AppCompatActivity: a centred title with previous and
 * cancel buttons on the left and next and done buttons on the right. Every button starts hidden;
 * the screen shows the ones it needs and gives each its click listener.
 */
public class SnappyActionBarController {
    @NonNull private final TextView title;
    @NonNull private final View previousButton;
    @NonNull private final View nextButton;
    @NonNull private final View cancelButton;
    @NonNull private final View doneButton;

    /**
     * @param activity an AppCompatActivity. Without an action bar (a NoActionBar theme) the views
     *                 are still built, so every setter works, but nothing is shown.
     */
    public SnappyActionBarController(@NonNull Activity activity) {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        View customView;
        if (actionBar != null) {
            UIUtils.setActionBarStyles(activity, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_snappy_controller);
            customView = actionBar.getCustomView();
        } else {
            customView = LayoutInflater.from(activity).inflate(R.layout.action_bar_snappy_controller, null);
        }

        title = customView.findViewById(R.id.snappy_action_bar_title);
        previousButton = customView.findViewById(R.id.snappy_action_bar_previous);
        nextButton = customView.findViewById(R.id.snappy_action_bar_next);
        cancelButton = customView.findViewById(R.id.snappy_action_bar_cancel);
        doneButton = customView.findViewById(R.id.snappy_action_bar_done);
    }

    public void setTitle(@StringRes int titleId) {
        title.setText(titleId);
    }

    public void setTitle(@Nullable String titleText) {
        title.setText(titleText);
    }

    public void setPreviousVisibility(int visibility) {
        previousButton.setVisibility(visibility);
    }

    public void setNextVisibility(int visibility) {
        nextButton.setVisibility(visibility);
    }

    public void setCancelVisibility(int visibility) {
        cancelButton.setVisibility(visibility);
    }

    public void setDoneVisibility(int visibility) {
        doneButton.setVisibility(visibility);
    }

    public void setPreviousClickListener(@Nullable View.OnClickListener listener) {
        previousButton.setOnClickListener(listener);
    }

    public void setCancelClickListener(@Nullable View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setDoneClickListener(@Nullable View.OnClickListener listener) {
        doneButton.setOnClickListener(listener);
    }
}
