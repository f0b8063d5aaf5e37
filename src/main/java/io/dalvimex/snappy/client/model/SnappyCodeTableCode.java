/*
 * A code table entry with a localized name and a sort position; compareTo orders entries by
 * ascending sortOrder.
 */
package io.dalvimex.snappy.client.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SnappyCodeTableCode implements Comparable<SnappyCodeTableCode> {

  private String name;

  Translation nameTranslations;

  public String code;

  private int sortOrder;

  @Nullable
  public String getName(@Nullable String lang) {
    // Returns the value for an exact language match, or else the first translation's value even
    // when that value is null. Returns null when there are no translations at all.
    if (nameTranslations == null || nameTranslations.translations == null || nameTranslations.translations.isEmpty()) {
      return null;
    }
    for (TranslationItem i : nameTranslations.translations) {
      if (lang != null && lang.equals(i.lang)) {
        return i.value;
      }
    }
    return nameTranslations.translations.get(0).value;
  }

  @Override
  public int compareTo(@NonNull SnappyCodeTableCode o) {
    return sortOrder - o.sortOrder;
  }
}
