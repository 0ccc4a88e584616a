package com.obrolin.intellij.usages.groups;

import com.obrolin.intellij.usages.ObrolinUsage;
import com.intellij.icons.AllIcons;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageView;
import com.intellij.usages.impl.rules.UsageScopeGroupingRule;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Groups Obrolin usages by scope, judged from the bookmark's artifact name.
 */
public class ObrolinScopeGroupingRule extends UsageScopeGroupingRule {

    final private static ObrolinScopeUsageGroup TEST = new ObrolinScopeUsageGroup(0) {
        public Icon getIcon(boolean isOpen) {
            return AllIcons.Modules.TestSourceFolder;
        }

        @Override
        @NotNull
        public String getText(UsageView view) {
            return "Test";
        }
    };

    final private static ObrolinScopeUsageGroup PRODUCTION = new ObrolinScopeUsageGroup(1) {

        public Icon getIcon(boolean isOpen) {
            return PlatformIcons.SOURCE_FOLDERS_ICON;
        }

        @Override
        @NotNull
        public String getText(UsageView view) {
            return "Production";
        }
    };

    final private static ObrolinScopeUsageGroup LIBRARY = new ObrolinScopeUsageGroup(2) {

        public Icon getIcon(boolean isOpen) {
            return PlatformIcons.LIBRARY_ICON;
        }

        @Override
        @NotNull
        public String getText(UsageView view) {
            return "Library";
        }
    };

    /**
     * Non-Obrolin usages get null, which leaves them ungrouped by this rule. A Obrolin usage is Test
     * only when its artifact name ends in "[tests]"; any other name, including an empty one, is
     * Production.
     */
    @Override
    public UsageGroup groupUsage(@NotNull Usage usage) {
        if (usage instanceof ObrolinUsage) {
            ObrolinUsage cu = (ObrolinUsage) usage;
            String artifactName = cu.bookmark.artifactName;
            if (artifactName.endsWith("[tests]")) return TEST;
            else return PRODUCTION;
        } else {
            return null;
        }
    }
}
