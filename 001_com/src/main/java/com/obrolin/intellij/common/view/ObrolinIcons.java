/*
 * Loads the plugin's icons once from classpath resources into shared static constants, and holds
 * one replaceable icon that can be loaded from a URL. getPrivateIcon reads the current replaceable
 * icon. setPrivateIcon loads a new one from a remote address, scales it to a width of 13 pixels,
 * and remembers the last address so that a repeated address does nothing. Both methods read and
 * write the same two static fields.
 */
package com.obrolin.intellij.common.view;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.ScalableIcon;

import java.io.IOException;
import java.net.URL;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ObrolinIcons {

    /**
     * IconLoader.findIcon returns null when the resource path cannot be found, so any of these
     * constants may be null, and callers should allow for that.
     */
    public static final Icon OBROLIN_BLUE = IconLoader.findIcon("/icons/obrolin-color-icon.png");
    public static final Icon OBROLIN_GRAY = IconLoader.findIcon("/icons/obrolin-grey-icon.png");
    public static final Icon DEFAULT_PRIVATE = IconLoader.findIcon("/icons/private-icon.png");
    public static final Icon OBROLIN_BIG = IconLoader.findIcon("/icons/icon-big.png");

    public static final Icon OBROLIN_ABOUT = IconLoader.findIcon("/icons/about_small.png");
    public static final Icon OBROLIN_GREEN = IconLoader.findIcon("/icons/obrolin-green.png");
    public static final Icon OBROLIN_YELLOW = IconLoader.findIcon("/icons/obrolin-yellow.png");
    public static final Icon OBROLIN_RED = IconLoader.findIcon("/icons/obrolin-red.png");
    public static final Icon SCREENSHOT_START = IconLoader.findIcon("/icons/start.png");
    public static final Icon ERROR = IconLoader.findIcon("/icons/error.png");
    public static final Icon OBROLIN_LOGO = IconLoader.findIcon("/icons/logo.png");
    public static final Icon SCREENSHOT_SEARCH = IconLoader.findIcon("/icons/search.png");
    public static final Icon HEART = IconLoader.findIcon("/icons/heart.png");
    public static final Icon SLACK_MARK = IconLoader.findIcon("/icons/slack-mark.png");
    public static final Icon BOUND_COMPLETION = IconLoader.findIcon("/icons/bound-completion.png");
    public static final Icon METHOD_ASSIGNMENT_COMPLETION = IconLoader.findIcon("/icons/method-assignment-completion.png");
    public static final Icon GET_RELEVANT_EXAMPLES_COMPLETION = IconLoader.findIcon("/icons/get-relevant-examples.png");
    public static final Icon STORIES_TAB_HIGHLIGHT = IconLoader.findIcon("/icons/stories-tab-highlight.png");
    public static final Icon SOF_ICON = IconLoader.findIcon("/icons/sof.png");
    public static final Icon MAVEN_ICON = IconLoader.findIcon("/icons/maven.png");
    public static final Icon GITHUB_ICON = IconLoader.findIcon("/icons/github_16.png");

    /**
     * Groups icons from the /icons/js/ folder, so that a file name already used above, such as
     * start.png, gets its own separate constant here.
     */
    public static class JS {
        public static final Icon SCREENSHOT_START = IconLoader.findIcon("/icons/js/start.png");
    }

    /**
     * This is null until the first get or set. getPrivateIcon falls back to DEFAULT_PRIVATE.
     */
    private static Icon privateIcon = null;
    /**
     * Holds the last URL passed to setPrivateIcon, whether or not that load worked; it starts as
     * null, so the first call always tries a load.
     */
    private static String privateUrl = null;

    /**
     * Until setPrivateIcon stores an icon, the first read sets and returns DEFAULT_PRIVATE; later
     * reads return whatever was stored last.
     */
    public static Icon getPrivateIcon() {
        if (privateIcon == null) {
            privateIcon = DEFAULT_PRIVATE;
        }
        return privateIcon;
    }

    public static void setPrivateIcon(@NotNull String latestUrl) {
        try {
            // A repeated URL skips reloading. privateUrl is stored before loading, so a failed
            // load is not retried for that same URL.
            if (!latestUrl.equals(privateUrl)) {
                privateUrl = latestUrl;

                // A remote icon 26 pixels wide gives a factor of 13/26 = 0.5, and an icon exactly
                // 13 wide is stored unchanged.
                final Icon remote = IconLoader.findIcon(new URL(latestUrl));
                // When nothing loads from the URL, the default replaces any earlier remote icon
                // instead of keeping it.
                if (remote == null) {
                    privateIcon = DEFAULT_PRIVATE;
                    ObrolinUtils.LOG.warn("The private icon on: " + latestUrl + ", doesn't have the right size");
                } else if (remote.getIconWidth() != 13) {
                    // scale icon
                    final float factor = ((float) 13) / remote.getIconWidth();
                    // If the icon is not a ScalableIcon, the cast throws. The RuntimeException
                    // handler then catches it and the previous icon is kept.
                    privateIcon = ((ScalableIcon) remote).scale(factor);
                    
                } else privateIcon = remote;
            }
        } catch (IOException | RuntimeException e) {
            // IOException here covers a malformed URL string.
            ObrolinUtils.LOG.warn("Failed to load private icon from: " + latestUrl, e);
        }
    }
}
