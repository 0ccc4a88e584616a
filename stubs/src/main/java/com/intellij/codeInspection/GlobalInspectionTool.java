// Stand-in for IntelliJ IDEA: an inspection run over a whole scope through the reference graph.
package com.intellij.codeInspection;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefGraphAnnotator;
import com.intellij.codeInspection.reference.RefManager;

public abstract class GlobalInspectionTool extends InspectionProfileEntry {
    public CommonProblemDescriptor[] checkElement(RefEntity refEntity, AnalysisScope scope, InspectionManager manager, GlobalInspectionContext globalContext) {
        return null;
    }

    public RefGraphAnnotator getAnnotator(RefManager refManager) {
        return null;
    }

    public void initialize(GlobalInspectionContext context) {
    }

    /**
     * Does nothing here; IntelliJ's default visits the graph's entities and calls checkElement on
     * each.
     */
    public void runInspection(AnalysisScope scope, InspectionManager manager, GlobalInspectionContext globalContext, ProblemDescriptionsProcessor problemDescriptionsProcessor) {
    }
}
