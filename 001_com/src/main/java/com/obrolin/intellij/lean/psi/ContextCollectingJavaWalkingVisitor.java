/*
 * Walks a PSI subtree and records the calls, the non-primitive fields and local variables, the
 * parameters and the root's annotations found in it. It also notes which fields, variables and
 * calls were recorded before a given focal element. collect sets the root, runs the walk and
 * clears the root afterwards, and the getters then return the collections it filled. Unless
 * ignoreScope is set, code blocks, statements and lambda bodies are entered only when they enclose
 * the focal element. Calls that are or contain the focal element are not recorded.
 */
package com.obrolin.intellij.lean.psi;

import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefUtils;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class ContextCollectingJavaWalkingVisitor extends JavaRecursiveElementWalkingVisitor implements ContextCollector {
    @NotNull
    private final Collection<PsiCallExpression> invocations = new ArrayList<>();
    private final Collection<PsiField> fields = new LinkedHashSet<>();
    private final Collection<PsiVariable> variables = new LinkedHashSet<>();
    /**
     * Holds the fields, variables and calls recorded while focalVisited was still false.
     * isBeforeFocal and getResolvedInvocations read it.
     */
    protected final Set<PsiElement> elementsBeforeFocal = new HashSet<>();
    private final Collection<PsiAnnotation> containerAnnotations = new LinkedHashSet<>();
    private final Collection<PsiParameter> parameters = new LinkedHashSet<>();
    private final PsiElement focal;

    /**
     * Set once visitElement has handled the focal element itself; it is never reset.
     */
    protected boolean focalVisited;
    protected boolean ignoreScope;

    private PsiElement rootElement = null;

    ContextCollectingJavaWalkingVisitor(PsiElement focal, boolean ignoreScope) {
        super();
        this.focal = focal;
        this.ignoreScope = ignoreScope;
    }

    @Override
    public void visitElement(PsiElement element) {

        // An invalid element ends the whole walk through stopWalking.
        if (!element.isValid()) {
            stopWalking();
        }

        super.visitElement(element);

        if (element == focal) {
            focalVisited = true;
        }
    }
    private boolean shouldVisitElement(PsiElement element) {
        // isAncestor with strict true requires the element to properly contain the focal element.
        // The focal element itself, or a block beside it, fails, and with ignoreScope set every
        // element passes.
        if (!ignoreScope && !PsiTreeUtil.isAncestor(element, focal, true)) {
            return false;
        }
        return true;
    }

    @Override
    public void visitCodeBlock(PsiCodeBlock block) {
        if (shouldVisitElement(block)) {
            super.visitCodeBlock(block);
        }
    }

    @Override
    public void visitBlockStatement(PsiBlockStatement statement) {
        if (shouldVisitElement(statement)) {
            super.visitBlockStatement(statement);
        }
    }

    @Override
    public void visitForeachStatement(PsiForeachStatement statement) {
        // The scope test applies to the body, but a passing body lets the whole statement, header
        // included, be walked, and a failing one skips it all. The lambda override below works the
        // same way.
        if (shouldVisitElement(statement.getBody())) {
            super.visitForeachStatement(statement);
        }
    }

    @Override
    public void visitLambdaExpression(PsiLambdaExpression expression) {
        if (shouldVisitElement(expression.getBody())) {
            super.visitLambdaExpression(expression);
        }
    }

    @Override
    public void visitForStatement(PsiForStatement statement) {
        if (shouldVisitElement(statement)) {
            super.visitForStatement(statement);
        }
    }

    @Override
    public void visitField(PsiField field) {
        super.visitField(field);
        // Fields of primitive type are left out of fields and elementsBeforeFocal. Local variables
        // below follow the same rule.
        if(PsiUtils.isPrimitiveType(field.getType())) {
            return;
        }

        fields.add(field);
        if (!focalVisited) {
            elementsBeforeFocal.add(field);
        }
    }

    @Override
    public void visitLocalVariable(PsiLocalVariable variable) {
        super.visitLocalVariable(variable);
        if(PsiUtils.isPrimitiveType(variable.getType())) {
            return;
        }

        variables.add(variable);
        if (!focalVisited) {
            elementsBeforeFocal.add(variable);
        }
    }

    @Override
    public void visitCallExpression(PsiCallExpression expression) {
        // isAncestor with strict false also matches the call itself. A call that is or encloses
        // the focal element returns before the superclass call, so it is neither walked nor
        // recorded.
        if (PsiTreeUtil.isAncestor(expression, focal, false)) {
            return;
        }
        super.visitCallExpression(expression);
        invocations.add(expression);
        if (!focalVisited) {
            elementsBeforeFocal.add(expression);
        }
    }

    @Override
    public void visitModifierList(PsiModifierList list) {
        // Keeps only annotations from the modifier list sitting directly under the element passed
        // to collect. The superclass is not called, so the walk does not descend into any modifier
        // list.
        if (list.getParent() == rootElement) {
            containerAnnotations.addAll(Arrays.asList(list.getAnnotations()));
        }
    }

    @Override
    public void visitParameterList(PsiParameterList list) {
        // Adds the parameters of every parameter list reached, not only the root's. The set drops
        // duplicates, and the superclass is not called.
        parameters.addAll(Arrays.asList(list.getParameters()));
    }

    @Override
    public void collect(@NotNull PsiElement element) {
        try {
            // rootElement is non-null only during the walk, so visitModifierList can match the
            // root. finally clears it even when the walk throws.
            rootElement = element;
            element.accept(this);
        } finally {
            rootElement = null;
        }
    }


    @Override
    public boolean ignoreScope() {
        return ignoreScope;
    }

    @Override
    public boolean isBeforeFocal(PsiElement element) {
        return elementsBeforeFocal.contains(element);
    }

    @Override
    @NotNull
    public Set<PsiElement> getElementsBeforeFocal() {
        return elementsBeforeFocal;
    }

    @Override
    @NotNull
    public Collection<PsiCallExpression> getCollectedInvocations() {
        return invocations;
    }

    @Override
    @NotNull
    public Set<XRefItem> getResolvedInvocations() {
        // Each recorded call is mapped to a cross-reference item, together with whether it came
        // before the focal element. Items without a method name are dropped, and duplicates merge
        // in the returned set.
        return invocations.stream().map(psiCallExpression -> XRefUtils.getOrCreateXRefItem(psiCallExpression, isBeforeFocal(psiCallExpression))).filter(xRefItem -> xRefItem.getMethodName() != null).collect(Collectors.toSet());
    }

    @Override
    @NotNull
    public Collection<PsiField> getCollectedFields() {
        return fields;
    }

    @Override
    @NotNull
    public Collection<PsiVariable> getCollectedVariables() {
        return variables;
    }

    @Override
    @NotNull
    public Collection<PsiAnnotation> getContainerAnnotations() {
        return containerAnnotations;
    }

    @Override
    @NotNull
    public Collection<PsiParameter> getMethodParameters() {
        return parameters;
    }
}
