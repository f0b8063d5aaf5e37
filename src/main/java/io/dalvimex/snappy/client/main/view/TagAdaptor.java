/*
 * Backs a multi-select tag list. setData loads the tags and marks as selected those whose codes
 * were passed in. getView colours each row by whether its tag is selected, and row clicks flip
 * selection through toggleSelected. Three lists are kept: every loaded tag, the subset currently
 * shown, and the selected tags, which survive filtering. The category filter rebuilds the shown
 * subset from the full list, and getSelectedTags turns the selection back into codes.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.GuestTag;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TagAdaptor extends BaseAdapter implements Filterable {

  private @Nullable TagFilter tagFilter;

  /**
   * Selection holds GuestTag objects and is looked up with contains, so matching goes by
   * GuestTag's equals; filtering never clears it.
   */
  private List<GuestTag> selected = new ArrayList<>();
  private List<GuestTag> fullList = new ArrayList<>();
  private List<GuestTag> visibleList = new ArrayList<>();

  private @NonNull Context context;

  TagAdaptor(@NonNull Context context) {
    this.context = context;
  }


  /**
   * Replaces all three lists and drops any filtered view. A null selectedTags selects nothing, and
   * codes that match no tag are ignored.
   */
  public void setData(@NonNull List<GuestTag> allGuestTags, @Nullable List<String> selectedTags) {
    fullList.clear();
    fullList.addAll(allGuestTags);
    visibleList.clear();
    visibleList.addAll(allGuestTags);
    selected.clear();
    for (int i = 0; i < allGuestTags.size(); i++) {
      GuestTag tag = allGuestTags.get(i);
      if (selectedTags != null && selectedTags.contains(tag.tagCode)) {
        selected.add(tag);
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return visibleList.size();
  }

  @Override
  public Object getItem(int position) {
    return visibleList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public @NonNull View getView(int position, @Nullable View convertView,
      @NonNull ViewGroup parent) {
    // Rows are recycled, so background and selected state are set on every bind to clear whatever
    // the previous tag left on the view.
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.tag_list_item, parent, false);
    }

    TextView titleView = convertView.findViewById(R.id.tag_name);
    GuestTag guestTag = visibleList.get(position);
    if (guestTag != null) {
      boolean chosen = selected.contains(guestTag);
      if (chosen) {
        convertView.setBackgroundColor(
            ContextCompat.getColor(context, R.color.SnappyDefaultThemePrimary));
      } else {
        convertView.setBackgroundColor(
            ContextCompat.getColor(context, R.color.SnappyDefaultThemeBackground));
      }
      titleView.setSelected(chosen);
      titleView.setText(guestTag.tagName);
    }
    return convertView;
  }

  /**
   * Called from the list's item click with the row view. It recolours that row at once instead of
   * rebinding, and getView applies the same colours when the row is drawn again.
   */
  void toggleSelected(int position, View view) {
    GuestTag guestTag = visibleList.get(position);
    if (selected.contains(guestTag)) {
      selected.remove(guestTag);
      view.setBackgroundColor(ContextCompat.getColor(context, R.color.SnappyDefaultThemeBackground));
    } else {
      selected.add(guestTag);
      view.setBackgroundColor(ContextCompat.getColor(context, R.color.SnappyDefaultThemePrimary));
    }
  }

  @NotNull
  @Override
  public Filter getFilter() {
    if (tagFilter == null) {
      tagFilter = new TagFilter();
    }
    return tagFilter;
  }

  /**
   * Codes come out in the order of the full tag list, not the order they were chosen. They include
   * selected tags that the current filter hides.
   */
  @NonNull
  List<String> getSelectedTags() {
    List<String> toRet = new ArrayList<String>();
    for (GuestTag tag : fullList) {
      if (selected.contains(tag)) {
        toRet.add(tag.tagCode);
      }
    }
    return toRet;
  }


  @SuppressWarnings("unchecked")
  private class TagFilter extends Filter {

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();
      List<GuestTag> filteredList = fullList;
      if (constraint != null && constraint.length() != 0) {
        filteredList = new ArrayList<>();
        String filter = constraint.toString();
        for (GuestTag tag : fullList) {
          // Exact, case-sensitive category match. A tag with a null category matches "Unknown",
          // the chip TagListView shows for such tags.
          if (filter.equals(tag.tagCategory != null ? tag.tagCategory : "Unknown")) {
            filteredList.add(tag);
          }
        }
        results.values = filteredList;
        results.count = filteredList.size();
      } else {
        results.values = filteredList;
        results.count = filteredList.size();
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
      // When no tag matches, the visible list stays as it was and the adapter is only invalidated.
      if (results.count == 0) {
        notifyDataSetInvalidated();
      } else {
        visibleList = (ArrayList<GuestTag>) results.values;
        notifyDataSetChanged();
      }
    }
  }

}
