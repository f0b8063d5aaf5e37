/*
 * Holds one text in several languages as a list of language and value pairs, parcelled as a typed
 * list of TranslationItem.
 */
package io.dalvimex.snappy.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Translation implements Parcelable {

  public List<TranslationItem> translations = new ArrayList<>();

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(this.translations);
  }

  public Translation() {
  }

  protected Translation(Parcel in) {
    this.translations = in.createTypedArrayList(TranslationItem.CREATOR);
  }

  public static final Creator<Translation> CREATOR = new Creator<Translation>() {
    @Override
    public Translation createFromParcel(Parcel source) {
      return new Translation(source);
    }

    @Override
    public Translation[] newArray(int size) {
      return new Translation[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Nullable
  public String getStringForLang(@Nullable String lang) {
    String firstStringFound = null;
    if (translations != null && !translations.isEmpty()) {
      for (TranslationItem t: translations) {
        if (lang != null && lang.equals(t.lang) && t.value != null) {
          return t.value;
        } else if (firstStringFound == null && t.value != null) {
          firstStringFound = t.value;
        }
      }
    }
    return firstStringFound;
  }

}
