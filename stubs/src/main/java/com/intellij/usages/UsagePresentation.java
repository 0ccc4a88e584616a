// Stand-in for IntelliJ IDEA: how a usage shows.
package com.intellij.usages;

import javax.swing.Icon;

public interface UsagePresentation {
    TextChunk[] getText();

    String getPlainText();

    Icon getIcon();

    String getTooltipText();
}
