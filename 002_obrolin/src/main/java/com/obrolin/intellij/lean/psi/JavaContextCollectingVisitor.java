/*
 * Walks a PSI tree and collects call expressions, non-primitive fields and in-scope non-primitive
 * variables, noting which of them come before a given focal element in traversal order. Calls are
 * turned into cross-reference items that carry this before-focal flag.
 */
package com.obrolin.intellij.lean.psi;

import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class JavaContextCollectingVisitor extends PsiRecursiveElementVisitor {

    @NotNull
    private final Collection<PsiCallExpression> invocations = new ArrayList<>();
    /**
     * LinkedHashSet keeps first-seen order and drops an element seen twice.
     */
    private final Collection<PsiField> fields = new LinkedHashSet<>();
    private final Collection<PsiVariable> variables = new LinkedHashSet<>();
    protected final Set<PsiElement> elementsBeforeFocal = new HashSet<>();
    protected boolean ignoreScope;
    private final PsiElement focal;
    /**
     * Set when the focal element is reached and never reset, so a second walk with the same
     * instance treats every element as after the focal one.
     */
    protected boolean focalVisited;

    public JavaContextCollectingVisitor(PsiElement focal, boolean ignoreScope) {
        this.focal = focal;
        this.ignoreScope = ignoreScope;
    }

    @Override
    public void visitElement(PsiElement element) {

        if (element == focal) {
            focalVisited = true;
        }
        // Captured before the children are visited, so an element enclosing the focal element
        // still counts as before it. The focal element itself and everything visited after it do
        // not count.
        final boolean isFocalVisited = focalVisited;

        super.visitElement(element);

        if (!element.isValid()) return;

        if (element instanceof PsiCallExpression) {
            invocations.add((PsiCallExpression) element);
            if (!isFocalVisited)
                elementsBeforeFocal.add(element);

        } else if (element instanceof PsiVariable && !PsiUtils.isPrimitiveType(((PsiVariable) element).getType())) {
            if (element instanceof PsiField) {
                fields.add((PsiField) element);
                if (!isFocalVisited)
                    elementsBeforeFocal.add(element);
            } else {
                // Local variables and parameters are kept only when their enclosing code block
                // strictly contains the focal element, unless ignoreScope is set.
                PsiElement varCodeBlock = PsiUtil.getVariableCodeBlock((PsiVariable) element, null);
                if (ignoreScope || PsiTreeUtil.isContextAncestor(varCodeBlock, focal, true))
                {
                    variables.add((PsiVariable) element);
                    if (!isFocalVisited)
                        elementsBeforeFocal.add(element);

                }
            }
        }
    }

    public boolean isBeforeFocal(PsiElement element) {
        return elementsBeforeFocal.contains(element);
    }

    @NotNull
    public Collection<XRefItem> getResolvedInvocations() {
        // Collected into a set, so items that compare equal are merged and the order of visits is
        // not kept.
        return invocations.stream().map(invocation ->
                new XRefItemBuilder()
                        .withPsiCallExpression(invocation)
                        .withBeforeFocal(isBeforeFocal(invocation))
                        .make())
                .collect(Collectors.toSet());
    }

    @NotNull
    public Collection<PsiField> getCollectedFields() {
        return fields;
    }

    @NotNull
    public Collection<PsiVariable> getCollectedVariables() {
        return variables;
    }
}
