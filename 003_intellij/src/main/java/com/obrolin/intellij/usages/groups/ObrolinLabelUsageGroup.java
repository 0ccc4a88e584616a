package com.obrolin.intellij.usages.groups;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageView;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A group named by a text; groups with the same class and text are one group, ordered by text.
 * Navigating it opens the usage it was made for.
 */
class ObrolinLabelUsageGroup extends ObrolinUsageGroup {
    private final Usage usage;
    private final String text;
    private final Icon icon;

    ObrolinLabelUsageGroup(Usage usage, String text, Icon icon) {
        this.usage = usage;
        this.text = text;
        this.icon = icon;
    }

    @Nullable
    @Override
    public Icon getIcon(boolean isOpen) {
        return icon;
    }

    @NotNull
    @Override
    public String getText(@Nullable UsageView view) {
        return text;
    }

    @Override
    public void navigate(boolean requestFocus) {
        usage.navigate(requestFocus);
    }

    @Override
    public boolean canNavigate() {
        return usage.canNavigate();
    }

    @Override
    public int compareTo(@NotNull UsageGroup other) {
        return text.compareTo(other.getText(null));
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && text.equals(((ObrolinLabelUsageGroup) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
