/*
 * Keeps one shared group for each BookmarkType so usages can be grouped by the kind of bookmark
 * they came from. The static blocks first fill a small icon table and then build a group for every
 * type; each group shows the type's own text and its icon. Groups sort by that text and count as
 * equal when their types match.
 */
package com.obrolin.intellij.usages.groups;

import com.obrolin.intellij.view.ObrolinIcons;
import com.obrolin.service.model.BookmarkType;
import com.intellij.icons.AllIcons;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageView;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinUsageTypeGroup extends ObrolinUsageGroup {

    /**
     * Holds one instance per BookmarkType value, so getUsageGroup hands back the same object on
     * each call for a given type.
     */
    final static Map<BookmarkType, ObrolinUsageTypeGroup> usageGroupPerBookmarkType = new HashMap<>();

    static final Map<BookmarkType, Icon> icons = new HashMap<>();

    // icons must be filled before the groups are built, since the constructor reads them
    static {
        icons.put(BookmarkType.CALL, AllIcons.Nodes.Method);
        icons.put(BookmarkType.TYPE_OF_VAR, AllIcons.Nodes.Variable);
    }

    static {
        for (BookmarkType bt : BookmarkType.values()) {
            usageGroupPerBookmarkType.put(bt, new ObrolinUsageTypeGroup(bt));
        }
    }

    public static ObrolinUsageTypeGroup getUsageGroup(BookmarkType bt) {
        return usageGroupPerBookmarkType.get(bt);
    }

    final BookmarkType myType;

    final Icon myIcon;

    public ObrolinUsageTypeGroup(BookmarkType bt) {
        myType = bt;
        Icon icon = icons.get(bt);
        // Types with no icon entry, which is all but CALL and TYPE_OF_VAR, fall back to the Obrolin
        // icon.
        myIcon = (icon != null) ? icon : ObrolinIcons.OBROLIN_BLUE;
    }

    @Nullable
    @Override
    public Icon getIcon(boolean isOpen) {
        return myIcon;
    }

    @NotNull
    @Override
    public String getText(@Nullable UsageView usageView) {
        return myType.getText();
    }

    @Override
    public int compareTo(@NotNull UsageGroup usageGroup) {
        // Sorts alphabetically by the shown text, passing a null view, and accepts any UsageGroup,
        // not only type groups.
        return getText(null).compareTo(usageGroup.getText(null));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ObrolinUsageTypeGroup)) return false;

        ObrolinUsageTypeGroup usageTypeGroup = (ObrolinUsageTypeGroup) o;

        // Equality and hashCode rest only on the type, so a group built directly with new matches
        // the shared one for the same type.
        return myType == usageTypeGroup.myType;
    }

    @Override
    public int hashCode() {
        return myType.hashCode();
    }
}
