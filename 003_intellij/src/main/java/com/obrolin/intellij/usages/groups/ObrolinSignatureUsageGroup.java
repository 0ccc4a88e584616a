/*
 * A label group named by a method signature with the method icon; usages with equal signatures
 * merge.
 */
package com.obrolin.intellij.usages.groups;

import com.intellij.icons.AllIcons;
import com.intellij.usages.Usage;

/**
 * Usages of one method signature.
 */
public class ObrolinSignatureUsageGroup extends ObrolinLabelUsageGroup {
    public ObrolinSignatureUsageGroup(Usage usage, String signature) {
        super(usage, signature, AllIcons.Nodes.Method);
    }
}
