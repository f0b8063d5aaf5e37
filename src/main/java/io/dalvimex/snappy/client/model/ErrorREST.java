/*
 * Carries a REST error's code, message and numeric status code, and implements Parcelable so it
 * can be passed between Android components.
 */
package io.dalvimex.snappy.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class ErrorREST implements Parcelable {

  @Nullable public String errorCode;
  @Nullable private String errorMsg;

  public int statusCode = 0;

  public ErrorREST() {
  }

  public static final Creator CREATOR = new Creator() {
    @Override
    public ErrorREST createFromParcel(Parcel in) {
      return new ErrorREST(in);
    }

    @Override
    public ErrorREST[] newArray(int size) {
      return new ErrorREST[size];
    }
  };

  /**
   * Reads fields in the same order writeToParcel writes them: code, message, status.
   */
  public ErrorREST(Parcel in) {
    this.errorCode = in.readString();
    this.errorMsg = in.readString();
    this.statusCode = in.readInt();
  }

  public ErrorREST(@Nullable String errorCode, @Nullable String errorMsg, int statusCode) {
    this.errorCode = errorCode;
    this.errorMsg = errorMsg;
    this.statusCode = statusCode;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(errorCode);
    dest.writeString(errorMsg);
    dest.writeInt(statusCode);
  }

  /**
   * Falls back to the error code when no message is set, and returns null when both are null.
   */
  public String getMessage() {
    if (errorMsg == null) {
      return errorCode;
    }
    return errorMsg;
  }
}
