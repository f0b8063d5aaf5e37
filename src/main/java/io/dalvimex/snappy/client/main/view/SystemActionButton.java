/*
 * LinearLayout button with a title and icon stacked vertically that darkens both while pressed.
 * Colors come from the SystemActionButton styled attributes and are applied once in init. After
 * that, the touch listener swaps title and icon between the normal and highlight color as the
 * pointer enters or leaves the view, without consuming the event.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.UIUtils;

public class SystemActionButton extends LinearLayout {
	TextView titleView;
	ImageView iconView;
	@ColorInt
	int normalColor;
	@ColorInt
	int highlightColor;

	public SystemActionButton(Context context) {
		super(context);
		init(context, null);
	}

	public SystemActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SystemActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
		inflate(getContext(), R.layout.view_system_action_button, this);
		setOrientation(VERTICAL);

		setClickable(true);

		titleView = findViewById(R.id.button_title);
		iconView = findViewById(R.id.button_icon);

		normalColor = Color.BLACK;
		highlightColor = Color.LTGRAY;
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.SystemActionButton,
				0, 0);

		try {
			// Attributes are read by styleable index: 0 color, 2 icon, 1 title; a null attrs set
			// gives the defaults.
			normalColor = a.getColor(0, Color.BLACK);
			// The highlight is derived from the normal color with UIUtils.darken and 0.7, not read
			// from an attribute.
			highlightColor = UIUtils.darken(normalColor, 0.7);
			Drawable image = a.getDrawable(2);
			iconView.setImageDrawable(image);
			String string = a.getString(1);
			titleView.setText(string);
		} finally {
			a.recycle();
		}

		titleView.setTextColor(normalColor);
		iconView.setColorFilter(normalColor);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Rect hit = new Rect();
				v.getHitRect(hit);
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Left and top are added because event coordinates are relative to the
						// view while the hit rectangle is in parent coordinates.
						if (hit.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
							titleView.setTextColor(highlightColor);
							iconView.setColorFilter(highlightColor);
						}
						break;

					case MotionEvent.ACTION_MOVE:
						if (hit.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
							titleView.setTextColor(highlightColor);
							iconView.setColorFilter(highlightColor);
						} else {
							titleView.setTextColor(normalColor);
							iconView.setColorFilter(normalColor);
						}
						break;

					// Up, cancel and other actions restore the normal color.
					default:
						titleView.setTextColor(normalColor);
						iconView.setColorFilter(normalColor);
						break;
				}
				// Left unconsumed, so click listeners still fire.
				return false;
			}
		});
	}
}
