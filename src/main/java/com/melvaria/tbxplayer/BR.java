/*
 * Holds integer ids for bindable names used by the binding classes; BR.viewModel (8) selects the
 * view-model variable, and BR._all (0) stands for any property.
 */
package com.melvaria.tbxplayer;

public class BR {
  public static final int _all = 0;
  public static final int artworkImage = 1;
  public static final int broadcast = 2;
  public static final int callback = 3;
  public static final int html = 4;
  public static final int redirectUrl = 5;
  public static final int selected = 6;
  public static final int showArtwork = 7;
  public static final int viewModel = 8;
}
