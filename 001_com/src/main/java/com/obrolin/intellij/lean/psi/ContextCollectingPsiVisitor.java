/*
 * Walks a PSI subtree from a root element and gathers the context around a focal element: call
 * expressions, non-primitive fields and local variables, annotations on the root's own modifier
 * list, and parameters from parameter lists. collect sets the root and starts the walk.
 * visitElement tracks depth, notes when the focal is reached, and sends each element through
 * nodeHandlers to a visit method whose boolean result decides whether its children are walked.
 * Unless ignoreScope is set, blocks, loops and lambdas that don't contain the focal are pruned.
 * Anything collected before the focal is reached is also recorded in elementsBeforeFocal, which
 * the getters and getResolvedInvocations read afterwards.
 */
package com.obrolin.intellij.lean.psi;

import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefUtils;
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
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class ContextCollectingPsiVisitor extends PsiRecursiveElementVisitor implements ContextCollector {
    /**
     * Depth bound for visitElement: the root counts as level 1, so an element at nesting level 100
     * brings the counter to 100 and is skipped with its whole subtree, leaving at most 99 levels
     * walked.
     */
    private static final int MAX_DEEP_LEVEL = 100;

    /**
     * Maps a PSI interface to its handler, and a handler returns false to stop descent into that
     * element's children. The first key that matches in the HashMap's iteration order is used, and
     * that order is not fixed.
     */
    private final Map<Class<? extends PsiElement>, Predicate<? super PsiElement>> nodeHandlers = new HashMap<>();

    @NotNull
    private final Collection<PsiCallExpression> invocations = new ArrayList<>();

    private final Collection<PsiField> fields = new LinkedHashSet<>();
    private final Collection<PsiVariable> variables = new LinkedHashSet<>();
    /**
     * Elements collected while focalVisited was still false; isBeforeFocal reports membership in
     * this set.
     */
    protected final Set<PsiElement> elementsBeforeFocal = new HashSet<>();
    private final Collection<PsiAnnotation> containerAnnotations = new LinkedHashSet<>();
    private final Collection<PsiParameter> parameters = new LinkedHashSet<>();
    private final PsiElement focal;
    /**
     * Becomes true once visitElement meets the focal itself or visitCallExpression meets a call
     * that is or contains it. It is never reset, so a second collect call starts with it already
     * true.
     */
    protected boolean focalVisited;
    protected boolean ignoreScope;
    /**
     * Set only while collect runs, so visitModifierList can tell the root's own modifier list from
     * nested ones.
     */
    private PsiElement rootElement = null;
    /**
     * Current nesting depth in visitElement: incremented on entry and decremented in a finally
     * block, so early returns still keep it balanced.
     */
    private int levelCounter = 0;

    ContextCollectingPsiVisitor(final PsiElement focal, boolean ignoreScope) {
        this.focal = focal;
        this.ignoreScope = ignoreScope;

        fillHandlers();
    }

    private void fillHandlers() {
        nodeHandlers.put(PsiCodeBlock.class, element -> visitCodeBlock((PsiCodeBlock) element));
        nodeHandlers.put(PsiBlockStatement.class, element -> visitBlockStatement((PsiBlockStatement) element));
        nodeHandlers.put(PsiForeachStatement.class, element -> visitForeachStatement((PsiForeachStatement) element));
        nodeHandlers.put(PsiLambdaExpression.class, element -> visitLambdaExpression((PsiLambdaExpression) element));
        nodeHandlers.put(PsiForStatement.class, element -> visitForStatement((PsiForStatement) element));
        nodeHandlers.put(PsiCallExpression.class, element -> visitCallExpression((PsiCallExpression) element));
        nodeHandlers.put(PsiField.class, element -> visitField((PsiField) element));
        nodeHandlers.put(PsiLocalVariable.class, element -> visitLocalVariable((PsiLocalVariable) element));
        nodeHandlers.put(PsiModifierList.class, element -> visitModifierList((PsiModifierList) element));
        nodeHandlers.put(PsiParameterList.class, element -> visitParameterList((PsiParameterList) element));
    }

    /**
     * With ignoreScope false the element passes only if it strictly contains the focal. The focal
     * itself or an unrelated sibling block fails, which prunes that subtree so locals and calls
     * outside the focal's scope are not collected.
     */
    private boolean shouldVisitElement(PsiElement codeBlock) {
        return ignoreScope ||
                (PsiTreeUtil.isAncestor(codeBlock, focal, true));
    }

    public boolean visitCodeBlock(PsiCodeBlock element) {
        return shouldVisitElement(element);
    }

    public boolean visitBlockStatement(PsiBlockStatement statement) {
        return shouldVisitElement(statement);
    }

    /**
     * Tests the loop body rather than the whole statement, so a foreach whose body doesn't contain
     * the focal is pruned together with its header.
     */
    public boolean visitForeachStatement(PsiForeachStatement statement) {
        return shouldVisitElement(statement.getBody());
    }

    /**
     * Also tests the body, so the lambda's parameter list is visited only when the body contains
     * the focal or scope is ignored.
     */
    public boolean visitLambdaExpression(PsiLambdaExpression expression) {
        return shouldVisitElement(expression.getBody());
    }

    public boolean visitForStatement(PsiForStatement statement) {
        return shouldVisitElement(statement);
    }

    /**
     * Fields that PsiUtils.isPrimitiveType accepts are skipped. Returning true still walks the
     * initializer, so calls inside it are collected.
     */
    public boolean visitField(PsiField field) {
        if (!PsiUtils.isPrimitiveType(field.getType())) {
            fields.add(field);
            if (!focalVisited) {
                elementsBeforeFocal.add(field);
            }
        }
        return true;
    }

    /**
     * Uses the same rule as visitField; initializers of local variables also stay walkable.
     */
    public boolean visitLocalVariable(PsiLocalVariable variable) {
        if (!PsiUtils.isPrimitiveType(variable.getType())) {
            variables.add(variable);
            if (!focalVisited) {
                elementsBeforeFocal.add(variable);
            }
        }
        return true;
    }

    public boolean visitCallExpression(PsiCallExpression expression) {
        // Strict is false here, so both the focal call and any call enclosing it are skipped.
        // Returning false also prunes its arguments, so calls nested inside it are not collected.
        // The focal lies inside the pruned subtree, so everything visited afterwards follows it.
        if (PsiTreeUtil.isAncestor(expression, focal, false)) {
            focalVisited = true;
            return false;
        }

        invocations.add(expression);
        if (!focalVisited) {
            elementsBeforeFocal.add(expression);
        }
        return true;
    }

    /**
     * Keeps only the annotations of the modifier list owned directly by the root passed to
     * collect, such as a method's annotations when that method is the root. Returning false means
     * annotation arguments are never walked, so calls inside annotations are not collected.
     */
    public boolean visitModifierList(PsiModifierList list) {
        if (list.getParent() == rootElement) {
            containerAnnotations.addAll(Arrays.asList(list.getAnnotations()));
        }
        return false;
    }

    /**
     * Adds every parameter of every parameter list reached, so with a class as root the parameters
     * of all its methods are collected, not only those of the method holding the focal. Returning
     * false skips the parameters' own subtrees.
     */
    public boolean visitParameterList(PsiParameterList list) {
        this.parameters.addAll(Arrays.asList(list.getParameters()));
        return false;
    }

    @Override
    public void collect(@NotNull final PsiElement element) {
        try {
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
    public void visitElement(PsiElement element) {
        try {
            // stop descending once the tree gets too deep
            if (++levelCounter >= MAX_DEEP_LEVEL) {
                return;
            }
            if (!element.isValid()) return;
            // Marked before dispatch so the focal's own handler already sees focalVisited true; a
            // field or variable that is the focal is therefore not added to elementsBeforeFocal.
            if (element == focal) {
                focalVisited = true;
            }
            // a handler returning false prunes this subtree; elements without a handler are always descended into
            boolean shouldContinue = nodeHandlers
                    .keySet()
                    .stream()
                    .filter(c -> c.isInstance(element))
                    .findFirst()
                    .map(nodeHandlers::get)
                    .map(h -> h.test(element))
                    .orElse(true);

            if (shouldContinue) {
                // Walks the children, each of which re-enters visitElement one level deeper.
                super.visitElement(element);
            }
        } finally {
            levelCounter--;
        }
    }

    @Override
    public boolean isBeforeFocal(PsiElement element) {
        return elementsBeforeFocal.contains(element);
    }

    @Override
    @NotNull
    public Set<PsiElement> getElementsBeforeFocal() {
        // Returns the live internal set, not a copy. The other getters do the same, so callers
        // also see what later collect calls add.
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
        // Rebuilt on each call: every collected call becomes an XRefItem tagged with whether it
        // came before the focal. Items with no method name are dropped, and equal items merge in
        // the resulting set.
        return invocations.stream().map(e -> XRefUtils.getOrCreateXRefItem(e, isBeforeFocal(e)))
                .filter(x -> x.getMethodName() != null).collect(Collectors.toSet());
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
