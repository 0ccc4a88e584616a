/*
 * Recursive Java PSI walker that adds the declared types of local variables and fields to a
 * caller-supplied list. Flags can leave out locals or fields, and a root check controls descent
 * into methods. A method is entered only when fields are skipped and the method is the root
 * itself.
 */
package unnamed;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;

import java.util.List;

final class TypeCollector extends JavaRecursiveElementWalkingVisitor {
    /**
     * When true, local variables add nothing, and their initializers are not walked either,
     * because super is not called.
     */
    private boolean skipLocals;
    private List collected;
    private boolean skipFields;
    private PsiElement root;

    TypeCollector(boolean skipLocals, List collected, boolean skipFields, PsiElement root) {
        this.skipLocals = skipLocals;
        this.collected = collected;
        this.skipFields = skipFields;
        this.root = root;
    }

    @Override
    public final void visitLocalVariable(PsiLocalVariable variable) {
        if (skipLocals) {
            return;
        }

        super.visitLocalVariable(variable);
        this.collected.add(variable.getType());
    }

    @Override
    public final void visitField(PsiField field) {
        if (skipFields) {
            return;
        }

        super.visitField(field);
        this.collected.add(field.getType());
    }

    @Override
    public final void visitMethod(PsiMethod method) {
        // Any other method, including every method when fields are collected, is not entered, so
        // its locals and any classes declared in it are never visited.
        if (skipFields && this.root == method) {
            super.visitMethod(method);
        }

    }
}
