/*
 * Combines a row of category filter chips with a multi-select tag list driven by TagAdaptor.
 * setData derives the categories and, when there is more than one, builds an 'all' chip plus one
 * chip per category; it then hands the tags and preselected codes to the adapter. Checking a chip
 * makes it the only checked one and filters the adapter by that chip's tag. List item clicks
 * toggle selection, and getSelectedTags reads the selection back as codes.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.GuestTag;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TagListView extends ConstraintLayout implements CompoundButton.OnCheckedChangeListener {

  ChipGroup filterContainer;
  ListView tagList;

  TagAdaptor adaptor;
  /**
   * Every chip currently in filterContainer, with the 'all' chip first; onCheckedChanged walks
   * this list to keep exactly one chip checked.
   */
  List<Chip> chips = new ArrayList<>();
  @Nullable String currentFilter;

  public TagListView(Context context) {
    super(context);
    init(context);
  }

  public TagListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public TagListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }


  /**
   * Inflates the layout with this view as parent and attaches it. The click listener passes the
   * row view so the adapter can recolour it directly.
   */
  private void init(Context context) {
    View root = LayoutInflater.from(context).inflate(R.layout.view_tag_list, this, true);
    filterContainer = root.findViewById(R.id.filter_container);
    tagList = root.findViewById(R.id.tag_list);
    tagList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    adaptor = new TagAdaptor(context);
    tagList.setAdapter(adaptor);
    tagList.setOnItemClickListener((parent, view, position, id) -> adaptor.toggleSelected(position, view));
  }

  public void setData(@NonNull List<GuestTag> allGuestTags, @Nullable List<String> selectedTags) {
    // LinkedHashSet keeps categories unique and in first-seen order, so chips follow the order in
    // which categories first occur. Example: categories Drinks, null, Drinks give Drinks, then
    // Unknown.
    Set<String> tagCategories = new LinkedHashSet<>();
    for (GuestTag tag : allGuestTags) {
      if (tag.tagCategory != null) {
        tagCategories.add(tag.tagCategory);
      } else {
        tagCategories.add("Unknown");
      }
    }
    filterContainer.removeAllViews();
    chips.clear();
    // With one category or none there is nothing to choose between, so the chip row is hidden.
    if (tagCategories.size() > 1) {
      filterContainer.setVisibility(VISIBLE);
      {
        Chip chip = new Chip(getContext());
        chip.setChipDrawable(ChipDrawable.createFromAttributes(getContext(), null, 0,
            R.style.Widget_MaterialComponents_Chip_Filter));
        chip.setCheckable(true);
        chip.setClickable(true);
        filterContainer.addView(chip, new ChipGroup.LayoutParams(ChipGroup.LayoutParams.WRAP_CONTENT,
            ChipGroup.LayoutParams.WRAP_CONTENT));
        chip.setText(R.string.filter_all);
        chips.add(chip);
        // The chip is checked before its listener is attached, so building the chips triggers no
        // filtering. The 'all' chip carries no tag.
        chip.setChecked(true);
        chip.setOnCheckedChangeListener(this);
      }

      for (String category : tagCategories) {
        Chip chip = new Chip(getContext());
        chip.setChipDrawable(ChipDrawable.createFromAttributes(getContext(), null, 0,
            R.style.Widget_MaterialComponents_Chip_Filter));
        chip.setCheckable(true);
        chip.setClickable(true);
        chip.setText(category);
        // The tag is the string the adapter's filter compares against each tag's category.
        chip.setTag(category);
        chip.setOnCheckedChangeListener(this);
        chips.add(chip);
        filterContainer.addView(chip, new ChipGroup.LayoutParams(ChipGroup.LayoutParams.WRAP_CONTENT,
            ChipGroup.LayoutParams.WRAP_CONTENT));
      }
    } else {
      filterContainer.setVisibility(GONE);
    }
    // The adapter resets its visible list to all tags, which matches the checked 'all' chip.
    adaptor.setData(allGuestTags, selectedTags);
  }


  public @NonNull List<String> getSelectedTags() {
    return adaptor.getSelectedTags();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    for (int i = 0; i < chips.size(); i++) {
      Chip chip = chips.get(i);
      // Listeners are detached while states change so that setChecked does not call back into this
      // method recursively.
      chip.setOnCheckedChangeListener(null);
      if (buttonView == chips.get(i)) {
        // The pressed chip is forced checked even if the user just unchecked it, so one chip is
        // always checked.
        chip.setChecked(true);
      } else {
        chip.setChecked(false);
      }
      chip.setOnCheckedChangeListener(this);
    }
    // The 'all' chip has no tag, so this is null and the filter shows every tag; a category chip's
    // tag filters the list to that category.
    currentFilter = (String) buttonView.getTag();
    adaptor.getFilter().filter(currentFilter);
  }
}
