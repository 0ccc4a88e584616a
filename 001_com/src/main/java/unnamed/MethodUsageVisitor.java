/*
 * Reference-graph visitor that queues a usages processor in the global Java inspection context for
 * each method entity that already has problem descriptions in the processor. Other entities get
 * the base visitor's behaviour.
 */
package unnamed;

import com.intellij.codeInspection.GlobalJavaInspectionContext;
import com.intellij.codeInspection.ProblemDescriptionsProcessor;
import com.intellij.codeInspection.reference.RefJavaVisitor;
import com.intellij.codeInspection.reference.RefMethod;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

final class MethodUsageVisitor extends RefJavaVisitor {
    /**
     * Context whose enqueueMethodUsagesProcessor receives the queued processors.
     */
    private GlobalJavaInspectionContext context;
    private ProblemDescriptionsProcessor processor;

    MethodUsageVisitor(GlobalJavaInspectionContext context, ProblemDescriptionsProcessor processor) {
        this.context = context;
        this.processor = processor;
    }

    public final void visitMethod(@NotNull RefMethod refMethod) {
        if (refMethod == null) {
            String format = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "refMethod", "com/obrolin/intellij/lean/local/LocalLearningBatchInspection$1", "visitMethod");
            throw new IllegalArgumentException(format);
        } else {
            // A method for which getDescriptions returns null queues nothing.
            if (this.processor.getDescriptions(refMethod) != null) {
                // The queued processor answers false for every usage it is given.
                GlobalJavaInspectionContext.UsagesProcessor visitor = (ref) -> {
                    ObjectUtils.tryCast(ref.getElement(), PsiReferenceExpression.class);
                    return false;
                };
                context.enqueueMethodUsagesProcessor(refMethod, visitor);
            }

        }
    }
}
