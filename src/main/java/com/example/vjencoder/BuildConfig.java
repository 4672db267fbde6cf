package com.example.vjencoder;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
