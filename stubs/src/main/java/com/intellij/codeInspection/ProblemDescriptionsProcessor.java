// Stand-in for IntelliJ IDEA: the collector of a global inspection's problems.
package com.intellij.codeInspection;

import com.intellij.codeInspection.reference.RefEntity;

public interface ProblemDescriptionsProcessor {
    CommonProblemDescriptor[] getDescriptions(RefEntity refEntity);
}
