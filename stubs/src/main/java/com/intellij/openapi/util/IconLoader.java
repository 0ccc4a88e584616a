// Stand-in for IntelliJ IDEA: the loader of icons from the class path or a URL.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Image;
import java.net.URL;

public class IconLoader {
    public static Icon findIcon(String path) {
        URL url = IconLoader.class.getResource(path);
        return url == null ? null : findIcon(url);
    }

    public static Icon findIcon(URL url) {
        ScaledIcon icon = new ScaledIcon(new ImageIcon(url).getImage());
        icon.setDescription(url.getPath().substring(url.getPath().lastIndexOf('/') + 1));
        // Loads the image at once and gives null if it cannot be read, unlike IntelliJ IDEA, which
        // loads icons lazily.
        return icon.getIconWidth() > 0 ? icon : null;
    }

    private static class ScaledIcon extends ImageIcon implements ScalableIcon {
        ScaledIcon(Image image) {
            super(image);
        }

        @Override
        public Icon scale(float scaleFactor) {
            return new ScaledIcon(getImage().getScaledInstance(Math.round(getIconWidth() * scaleFactor), Math.round(getIconHeight() * scaleFactor), Image.SCALE_SMOOTH));
        }
    }
}
