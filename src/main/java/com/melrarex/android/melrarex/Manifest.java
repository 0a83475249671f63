package com.melrarex.android.melrarex;

public final class Manifest {
  /**
   * Uses the same nested layout as android's Manifest.permission, so the constant reads as
   * Manifest.permission.C2D_MESSAGE.
   */
  public static final class permission {
    /**
     * Permission to handle Google Cloud Messaging.
     */
    public static final String C2D_MESSAGE = "com.melrarex.android.melrarex.permission.C2D_MESSAGE";
  }
}
