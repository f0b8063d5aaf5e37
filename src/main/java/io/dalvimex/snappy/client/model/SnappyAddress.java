/*
 * Holds a postal address as four nullable strings, assigned only by the constructor.
 */
package io.dalvimex.snappy.client.model;

import androidx.annotation.Nullable;

public class SnappyAddress {

  @Nullable private String addressLine1;

  @Nullable private String addressLine2;

  @Nullable private String city;

  @Nullable private String postCode;

  public SnappyAddress(String addressLine1, String addressLine2, String city, String postCode) {
    this.addressLine1 = addressLine1;
    this.addressLine2 = addressLine2;
    this.city = city;
    this.postCode = postCode;
  }

}
