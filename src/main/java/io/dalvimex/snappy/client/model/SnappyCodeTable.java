/*
 * Groups entries of one code type under a type string; the code list starts empty.
 */
package io.dalvimex.snappy.client.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class SnappyCodeTable<T extends SnappyCodeTableCode> {

  String type;
  @NonNull
  protected List<T> codes = new ArrayList<>();
}
