/*
 * Opens a URL in the platform's browser through BrowserUtil, and does nothing when the string is
 * empty.
 */
package com.obrolin.intellij.common.utils;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public class BrowserUtils {
  public static void openBrowserAtURL(@NotNull String url) {
    if (StringUtil.isNotEmpty(url)) {
      BrowserUtil.browse(url);
    }
  }
}
