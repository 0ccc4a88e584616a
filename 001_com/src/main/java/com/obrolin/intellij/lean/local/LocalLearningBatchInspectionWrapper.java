/*
 * Exposes an inspection as a global Java batch tool by forwarding each overridden tool method to
 * one LocalLearningInspection created along with the wrapper. Display name, group name, short
 * name, annotator, initialization, per-element checks and external-usage queries all return the
 * delegate's answer unchanged. runInspection is the only method that adds work of its own: it runs
 * the base tool's pass first and the delegate's pass second. Because the delegate lives as long as
 * the wrapper, any state it keeps carries from initialize through runInspection and checkElement.
 */
package com.obrolin.intellij.lean.local;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.GlobalJavaBatchInspectionTool;
import com.intellij.codeInspection.GlobalJavaInspectionContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptionsProcessor;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefGraphAnnotator;
import com.intellij.codeInspection.reference.RefManager;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.LocalLearningInspection;

public class LocalLearningBatchInspectionWrapper extends GlobalJavaBatchInspectionTool {
    /**
     * Created once per wrapper, so every forwarded call reaches the same inspection instance.
     */
    private LocalLearningInspection delegate = new LocalLearningInspection();

    @Nullable
    @Override
    public CommonProblemDescriptor[] checkElement(@NotNull RefEntity refEntity, @NotNull AnalysisScope scope, @NotNull InspectionManager manager, @NotNull GlobalInspectionContext globalContext) {
        return delegate.checkElement(refEntity, scope, manager, globalContext);
    }

    @Override
    protected boolean queryExternalUsagesRequests(@NotNull RefManager manager, @NotNull GlobalJavaInspectionContext globalContext, @NotNull ProblemDescriptionsProcessor processor) {
        // The boolean comes straight from the delegate, so the delegate alone decides whether more
        // external-usage processing is requested.
        return delegate.queryExternalUsagesRequests(manager, globalContext, processor);
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return delegate.getDisplayName();
    }

    @NotNull
    @Override
    public String getGroupDisplayName() {
        return delegate.getGroupDisplayName();
    }


    @NotNull
    @Override
    @NonNls
    public String getShortName() {
        return delegate.getShortName();
    }

    @Nullable
    @Override
    public RefGraphAnnotator getAnnotator(@NotNull RefManager refManager) {
        return delegate.getAnnotator(refManager);
    }

    @Override
    public void initialize(@NotNull GlobalInspectionContext context) {
        delegate.initialize(context);
    }

    @Override
    public void runInspection(@NotNull AnalysisScope scope, @NotNull InspectionManager manager, @NotNull GlobalInspectionContext globalContext, @NotNull ProblemDescriptionsProcessor problemDescriptionsProcessor) {
        // Both passes get the same scope, manager, context and processor, and the base pass
        // finishes before the delegate's pass starts.
        super.runInspection(scope, manager, globalContext, problemDescriptionsProcessor);
        delegate.runInspection(scope, manager, globalContext, problemDescriptionsProcessor);
    }

}
