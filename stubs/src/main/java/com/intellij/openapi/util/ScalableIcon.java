// Stand-in for IntelliJ IDEA: an icon that scales.
package com.intellij.openapi.util;

import javax.swing.Icon;

public interface ScalableIcon extends Icon {
    Icon scale(float scaleFactor);
}
