/*
 * Turns an incoming link, or a server-supplied DeeplinkCommand, into a typed navigation command
 * with the ids it needs; the type stays UNKNOWN when nothing matches. parseUri reads path segments
 * to pick the type and fill the store, lineup, menu, item, promo, table or login-hash fields. The
 * result is Parcelable and is written and read in one fixed field order.
 */
package io.dalvimex.snappy.client.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class ExternalLinkCommand implements Parcelable {

  @NonNull public DeeplinkCommand.DEEPLINK_TYPE type;
  @Nullable public String promoCode;
  @Nullable public String storeId;
  @Nullable public String lineupCode;
  @Nullable public String menuCode;
  @Nullable public String itemCode;
  @Nullable public String loginHash;
  /**
   * -1 means no table was given or the table segment was not a number.
   */
  public int tableId = -1;


  public static final Creator CREATOR = new Creator() {
    @Override
    public ExternalLinkCommand createFromParcel(Parcel in) {
      return new ExternalLinkCommand(in);
    }

    @Override
    public ExternalLinkCommand[] newArray(int size) {
      return new ExternalLinkCommand[size];
    }
  };

  public ExternalLinkCommand(Uri uri) {
    type = DeeplinkCommand.DEEPLINK_TYPE.UNKNOWN;
    this.parseUri(uri);
  }

  ExternalLinkCommand(Parcel in) {
    // Reads fields in writeToParcel's order. The type is rebuilt with valueOf from the string
    // written from type.toString().
    type = DeeplinkCommand.DEEPLINK_TYPE.valueOf(in.readString());
    promoCode = in.readString();
    storeId = in.readString();
    lineupCode = in.readString();
    menuCode = in.readString();
    itemCode = in.readString();
    tableId = in.readInt();
    loginHash = in.readString();
  }

  public ExternalLinkCommand(DeeplinkCommand deeplinkCommand) {
    type = DeeplinkCommand.DEEPLINK_TYPE.UNKNOWN;
    // A link URL takes priority over the command's explicit fields, which are used only when the
    // URL is null or empty.
    if (!TextUtils.isEmpty(deeplinkCommand.linkUrl)) {
      this.parseUri(Uri.parse(deeplinkCommand.linkUrl));
    } else if (deeplinkCommand.type != null) {
      this.type = deeplinkCommand.type;
      this.promoCode = deeplinkCommand.promoCode;
      this.storeId = deeplinkCommand.storeId;
      this.lineupCode = deeplinkCommand.lineupCode;
      this.menuCode = deeplinkCommand.menuCode;
      this.itemCode = deeplinkCommand.itemCode;
    } else {
      this.type = DeeplinkCommand.DEEPLINK_TYPE.UNKNOWN;
    }
  }

  public ExternalLinkCommand(@NonNull String storeId) {
    type = DeeplinkCommand.DEEPLINK_TYPE.STORE;
    this.storeId = storeId;
  }

  private void parseUri(Uri uri) {
    List<String> path = uri.getPathSegments();
    // A leading 'al' segment is skipped, so the same routes work with or without it; for example
    // /al/x/share/S1 is read as x, share, S1.
    if (path.size() > 0 && path.get(0).equals("al")) {
      path = path.subList(1, path.size());
    }
    // Segment 1 names the action and segment 2 onwards carry ids; segment 0 is not inspected.
    if (path.size() >= 3) {
      switch (path.get(1)) {
        case "share":
          // The segment count picks the target: x/share/S1 is a store, x/share/S1/L2 a lineup and
          // x/share/S1/M3/I4 a dish; any longer path leaves the type UNKNOWN.
          if (path.size() == 3) {
            storeId = path.get(2);
            type = DeeplinkCommand.DEEPLINK_TYPE.STORE;
          } else if (path.size() == 4) {
            type = DeeplinkCommand.DEEPLINK_TYPE.LINEUP;
            storeId = path.get(2);
            lineupCode = path.get(3);
          } else if (path.size() == 5) {
            type = DeeplinkCommand.DEEPLINK_TYPE.DISH;
            storeId = path.get(2);
            menuCode = path.get(3);
            itemCode = path.get(4);
          }
          break;
        case "refer":
          type = DeeplinkCommand.DEEPLINK_TYPE.REFER;
          promoCode = path.get(2);
          // The store comes from the s query parameter and is null when that parameter is absent.
          storeId = uri.getQueryParameter("s");
          break;
        case "scan":
          // x/scan/S1 is too short and stays UNKNOWN, and x/scan/S1/T gives a scan without a
          // table. A table number is parsed from segment 3 only when there are five or more
          // segments.
          if (path.size() >= 4) {
            type = DeeplinkCommand.DEEPLINK_TYPE.SCAN;
            storeId = path.get(2);
            if (path.size() >= 5) {
              try {
                tableId = Integer.parseInt(path.get(3));
              } catch (NumberFormatException e) {
                tableId = -1;
              }
            }
          }
          break;
        default:
          break;
      }
    } else if (path.size() == 1) {
      // A single pw segment is a password reset, with the hash taken from the hash query
      // parameter.
      if ("pw".equals(path.get(0))) {
        type = DeeplinkCommand.DEEPLINK_TYPE.PASSWORD_RESET;
        loginHash = uri.getQueryParameter("hash");
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(type.toString());
    dest.writeString(promoCode);
    dest.writeString(storeId);
    dest.writeString(lineupCode);
    dest.writeString(menuCode);
    dest.writeString(itemCode);
    dest.writeInt(tableId);
    dest.writeString(loginHash);
  }
}
