/*
 * A label group named by a unit, with the class icon; equal unit names merge.
 */
package com.obrolin.intellij.usages.groups;

import com.intellij.usages.Usage;
import com.intellij.util.PlatformIcons;

/**
 * Usages inside one source unit.
 */
public class ObrolinUnitUsageGroup extends ObrolinLabelUsageGroup {
    public ObrolinUnitUsageGroup(Usage usage, String unit) {
        super(usage, unit, PlatformIcons.CLASS_ICON);
    }
}
