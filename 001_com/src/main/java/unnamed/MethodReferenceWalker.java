/*
 * Recursive Java PSI walker that finds calls and method references resolving to one target method.
 * For each hit it hands the target to its owner's learner store and records in a shared
 * AtomicBoolean whether the store accepted any of them. Children are visited before the node
 * itself, so a call nested in another call's arguments is checked first.
 */
package unnamed;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiMethodReferenceExpression;
import com.intellij.psi.PsiReferenceExpression;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

final class MethodReferenceWalker extends JavaRecursiveElementWalkingVisitor {
    /**
     * Method being looked for; candidates are matched with isReferenceTo rather than by name, so
     * same-named methods that resolve elsewhere do not count.
     */
    private PsiMethod target;
    private AtomicBoolean found;
    private LocalLearningInspection owner;

    MethodReferenceWalker(LocalLearningInspection owner, PsiMethod target, AtomicBoolean found) {
        this.owner = owner;
        this.target = target;
        this.found = found;
    }

    @Override
    public final void visitMethodCallExpression(PsiMethodCallExpression expression) {
        super.visitMethodCallExpression(expression);
        // For a call, the reference checked is its method expression, the qualifier-and-name part.
        this.checkReference(expression.getMethodExpression());
    }

    @Override
    public final void visitMethodReferenceExpression(PsiMethodReferenceExpression expression) {
        super.visitMethodReferenceExpression(expression);
        this.checkReference(expression);
    }

    private void checkReference(@NotNull PsiReferenceExpression referenceExpression) {
        if (referenceExpression == null) {
            throwNotNullArgument();
        }

        // process runs for every matching reference, even after the flag is true, because its
        // result is computed before compareAndSet. compareAndSet(false, x) can only move false to
        // true, so one accepting call keeps the flag true.
        if (referenceExpression.isReferenceTo(this.target)) {
            this.found.compareAndSet(false, this.owner.store.process(this.target));
        }

    }

    private static void throwNotNullArgument() {
        String format = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "referenceExpression", "com/obrolin/intellij/lean/local/LocalLearningBatchInspection$2", "processMethodReference");
        throw new IllegalArgumentException(format);
    }
}
