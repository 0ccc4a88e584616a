package com.obrolin.okhttp3.internal;

/** Access to read the OkHttp version. */
public final class Version {
  /**
   * Value used for the User-Agent header; it names the library version.
   */
  public static String userAgent() {
    return "okhttp/3.6.0";
  }

  /**
   * Not instantiable; only the static accessor is used.
   */
  private Version() {
  }
}
