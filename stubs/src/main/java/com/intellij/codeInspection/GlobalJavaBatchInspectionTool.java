// Stand-in for IntelliJ IDEA: a global inspection of Java code.
package com.intellij.codeInspection;

import com.intellij.codeInspection.reference.RefManager;

public abstract class GlobalJavaBatchInspectionTool extends GlobalInspectionTool {
    protected boolean queryExternalUsagesRequests(RefManager manager, GlobalJavaInspectionContext globalContext, ProblemDescriptionsProcessor processor) {
        return false;
    }
}
