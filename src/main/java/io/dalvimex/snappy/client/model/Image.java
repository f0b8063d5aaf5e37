package io.dalvimex.snappy.client.model;

/**
 * One image source. Images groups these by role.
 */
public class Image {

  // Source image url
  public String url;
}
