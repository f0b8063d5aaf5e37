/*
 * A titled card section that inflates its own layout and applies normal horizontal and small
 * vertical padding. It forwards taps on the 'view all' button and on the card content to an
 * optional delegate. Each call passes this view, so one delegate can serve several sections.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import io.dalvimex.snappy.R;

public class TitledView extends RelativeLayout {

  public interface TitledViewDelegate {
    void onViewAll(@NonNull TitledView titledView);
    void onContent(@NonNull TitledView titledView);
  }

  protected @Nullable TitledViewDelegate delegate;

  protected CardView content;
  protected TextView title;
  protected View underline;
  protected Button viewAllBtn;

  public TitledView(Context context) {
    super(context);
    init(context);
  }

  public TitledView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public TitledView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public void setDelegate(@Nullable TitledViewDelegate delegate) {
    this.delegate = delegate;
  }

  private void init(Context context) {
    inflate(context, R.layout.view_titled_view, this);
    // getDimensionPixelSize rounds to whole pixels and keeps a nonzero size at least one pixel,
    // while getDimensionPixelOffset truncates.
    int normalPadding = context.getResources().getDimensionPixelSize(R.dimen.normal_padding);
    int smallPadding = context.getResources().getDimensionPixelOffset(R.dimen.small_padding);
    setPadding(normalPadding, smallPadding, normalPadding, smallPadding);
    // Lets child content draw into the padding area rather than being clipped at it.
    setClipToPadding(false);
    underline = findViewById(R.id.title_underline);
    title = findViewById(R.id.title);
    viewAllBtn = findViewById(R.id.view_all);
    content = findViewById(R.id.content);
    // The delegate is read on every click, so it can be replaced at any time; while it is null,
    // both taps are ignored.
    viewAllBtn.setOnClickListener(v -> {
      if (delegate != null) {
        delegate.onViewAll(this);
      }
    });
    content.setOnClickListener(v -> {
      if (delegate != null) {
        delegate.onContent(this);
      }
    });
  }
}
