package com.android.dream.ibooloo;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
