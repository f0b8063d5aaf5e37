package io.dalvimex.snappy.client.model;

/**
 * Each role holds an array of images. A role with no value stays null.
 */
public class Images {

  // Main image enumerated variable name
  public Image[] MAIN;

  // Reward image enumerated variable name
  public Image[] REWARD;

  // Logo image enumerated variable name
  public Image[] LOGO;
}
