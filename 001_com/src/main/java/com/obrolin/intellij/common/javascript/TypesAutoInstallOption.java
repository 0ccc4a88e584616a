/*
 * Three options whose toString returns the lowercase text, such as "always", instead of the
 * constant name.
 */
package com.obrolin.intellij.common.javascript;

public enum TypesAutoInstallOption {
  NONE("none"),
  NEVER("never"),
  ALWAYS("always");

  private final String text;

  TypesAutoInstallOption(final String s) {
    text = s;
  }

  public final String toString() {
    return text;
  }

}
