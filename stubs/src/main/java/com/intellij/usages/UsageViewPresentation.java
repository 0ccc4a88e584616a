// Stand-in for IntelliJ IDEA: the texts of a usage view tab.
package com.intellij.usages;

public class UsageViewPresentation {
    /**
     * Only the tab text has a getter in this stub, while IntelliJ IDEA's class also returns the
     * other values set here.
     */
    private String tabName;
    private String tabText;
    private String usagesString;
    private boolean codeUsages;
    private boolean usageTypeFilteringAvailable;

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public void setTabText(String tabText) {
        this.tabText = tabText;
    }

    public String getTabText() {
        return tabText;
    }

    public void setUsagesString(String usagesString) {
        this.usagesString = usagesString;
    }

    public void setCodeUsages(boolean codeUsages) {
        this.codeUsages = codeUsages;
    }

    public void setUsageTypeFilteringAvailable(boolean available) {
        this.usageTypeFilteringAvailable = available;
    }
}
