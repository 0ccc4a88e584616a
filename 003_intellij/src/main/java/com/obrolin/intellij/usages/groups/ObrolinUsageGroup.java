/*
 * Base for the Obrolin usage groups that gives fixed answers to the UsageGroup methods a subclass
 * such as ObrolinUsageTypeGroup leaves alone: no navigation, no file status, always valid, nothing
 * to update.
 */
package com.obrolin.intellij.usages.groups;

import com.intellij.openapi.vcs.FileStatus;
import com.intellij.usages.UsageGroup;

import org.jetbrains.annotations.Nullable;

public abstract class ObrolinUsageGroup implements UsageGroup {

    public void navigate(boolean requestFocus) {
    }

    public boolean canNavigate() {
        return false;
    }

    public boolean canNavigateToSource() {
        return false;
    }

    @Nullable
    public FileStatus getFileStatus() {
        return null;
    }

    public boolean isValid() {
        return true;
    }

    public void update() {
    }
}
