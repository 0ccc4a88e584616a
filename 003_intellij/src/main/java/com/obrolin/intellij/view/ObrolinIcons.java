/*
 * Loads the tool window's icons once, when the class is first used, from image resources on the
 * class path. IconLoader.findIcon gives null for a missing resource, so any of these fields may be
 * null, except EMPTY_ICON, which is built directly as a blank 16 by 16 icon. GOTO_ORIGIN and
 * GOTO_OBROLIN load the same image file.
 */
package com.obrolin.intellij.view;

import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class ObrolinIcons {

  @Nullable public static final Icon GOTO_ORIGIN = IconLoader.findIcon("/icons/link.png");
  @Nullable public static final Icon GOTO_OBROLIN = IconLoader.findIcon("/icons/link.png");
  @Nullable public static final Icon COPY = IconLoader.findIcon("/icons/copy.png");
  @Nullable public static final Icon LOGO_SMALL = IconLoader.findIcon("/icons/logo_small.png");;
  @Nullable public static final Icon LOGO_TINY = IconLoader.findIcon("/icons/logo_tiny.png");;
  @Nullable public static final Icon WINDOW_LOGO = IconLoader.findIcon("/icons/favicon_13.png");

  public static final Icon OBROLIN_BLUE = IconLoader.findIcon("/icons/obrolin_13_blue.png");;
  public static final Icon OBROLIN_DARK_BLUE = IconLoader.findIcon("/icons/obrolin_13_blue_darker.png");;
  public static final Icon OBROLIN_GRAY = IconLoader.findIcon("/icons/obrolin_13_gray.png");;
  public static final Icon OBROLIN_GREEN = IconLoader.findIcon("/icons/obrolin_13_green.png");;

  public static final Icon GUTTER_MARKER = IconLoader.findIcon("/icons/currentLine.png");;
  /**
   * Slots 1 to 12 hold the frames step_1@2x to step_12@2x, so frame numbers index directly. Slot 0
   * stays null and must not be drawn.
   */
  public static final Icon ROLLER[] = new Icon[13];
  static {
    for (int i=1; i<=12; i++) {
      ROLLER[i] = IconLoader.findIcon("/icons/step_" + i+ "@2x.png");;
    }
  }

  @Nullable public static final Icon BOX = IconLoader.findIcon("/icons/codebox_16_blue.png");
  @Nullable public static final Icon BOX_GRAY = IconLoader.findIcon("/icons/codebox_16_gray.png");
  @Nullable public static final Icon EYE_OPEN = IconLoader.findIcon("/icons/eye_open.png");;
  @Nullable public static final Icon EYE_CLOSED = IconLoader.findIcon("/icons/eye_closed.png");;
  public static final Icon EMPTY_ICON = new EmptyIcon(16, 16);

  @Nullable public static final Icon GITHUB = IconLoader.findIcon("/icons/github_16.png");
  @Nullable public static final Icon GITHUB_WHITE = IconLoader.findIcon("/icons/github_white_16.png");
  @Nullable public static final Icon OCTOCAT = IconLoader.findIcon("/icons/octocat_16.png");
  @Nullable public static final Icon LOGGED_OUT = IconLoader.findIcon("/icons/login.png");
  @Nullable public static final Icon LOGGED_IN = IconLoader.findIcon("/icons/login-blue.png");

}
