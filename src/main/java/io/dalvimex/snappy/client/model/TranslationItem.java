/*
 * A single language code and its text, Parcelable so it can be written inside a Translation's
 * typed list.
 */
package io.dalvimex.snappy.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TranslationItem implements Parcelable {

  public String lang;
  public String value;

  /**
   * Reads lang, then value, the same order writeToParcel writes them; changing the order on one
   * side alone breaks reading.
   */
  protected TranslationItem(Parcel in) {
    this.lang = in.readString();
    this.value = in.readString();
  }

  public static final Creator<TranslationItem> CREATOR = new Creator<TranslationItem>() {
    @Override
    public TranslationItem createFromParcel(Parcel source) {
      return new TranslationItem(source);
    }

    @Override
    public TranslationItem[] newArray(int size) {
      return new TranslationItem[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.lang);
    dest.writeString(this.value);
  }

}
