/*
 * Gathers JavaScript and TypeScript declarations visible from a PSI element by walking its whole
 * containing file and descending only into execution scopes that enclose that element.
 * getJsExecutionScopes builds that enclosing set; findInScope and findNamedElementInScope use it
 * to prune the walk. Result holds the collected globals, variables, external module references and
 * ES6 imports together with the scope set, so isSameScope can compare another element's scopes and
 * randomlyTrim can cap the count. Both searches visit the entire file, so their cost grows with
 * file size.
 */
package com.obrolin.intellij.javascript.completion.function;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class JavaScriptVariablesInScopeFinder extends PsiRecursiveElementVisitor {
    public static class Result {

        private List<JSDefinitionExpression> globals = new ArrayList<>();
        /**
         * Enclosing execution scopes of the element the search started from; used both for pruning
         * and by isSameScope.
         */
        private Set<JSExecutionScope> scopes;
        private List<JSVariable> variables = new ArrayList<>();
        private List<TypeScriptExternalModuleReference> externalModuleReferences = new ArrayList<>();
        private List<ES6ImportDeclaration> es6ImportDeclarations = new ArrayList<>();

        private Result(Set<JSExecutionScope> scopes) {
            this.scopes = scopes;
        }

        public Iterable<JSVariable> variables() {
            return variables;
        }

        public Iterable<JSDefinitionExpression> globals() {
            return globals;
        }

        public Iterable<TypeScriptExternalModuleReference> externalModuleReferences() {
            return externalModuleReferences;
        }

        public Iterable<ES6ImportDeclaration> es6ImportDeclarations() {
            return es6ImportDeclarations;
        }

        /**
         * True only on an exact set match: an element one function deeper has one extra scope and
         * gives false.
         */
        public boolean isSameScope(PsiElement element) {
            Set<JSExecutionScope> scopeSet = getJsExecutionScopes(element);
            return scopeSet.equals(scopes);
        }

        /**
         * Returns this unchanged when within the limit, otherwise a new Result holding
         * maximumItems items drawn without repeats. Example: 3 variables and 2 imports with a
         * limit of 4 give 5 > 4, so 4 of the 5 are drawn and one is left out.
         */
        public Result randomlyTrim(int maximumItems) {
            // Globals are not part of this count.
            if (variables.size() + externalModuleReferences.size() + es6ImportDeclarations.size() <= maximumItems) {
                return this;
            }
            // Unseeded, so two calls on the same Result can keep different items.
            Random random = new Random();
            List<Object> items = new ArrayList<>(variables);
            items.addAll(externalModuleReferences);
            items.addAll(es6ImportDeclarations);

            // The scope set is copied so the trimmed result compares scopes like the original
            // without sharing its set.
            Result result = new Result(new HashSet<>(scopes));
            for (int i = 0; i < maximumItems; i++) {
                // Removing by index stops an item from being drawn twice; the pool holds more than
                // maximumItems here, so it cannot run empty.
                Object item = items.remove(random.nextInt(items.size()));
                if (item instanceof JSDefinitionExpression) {
                    result.globals.add((JSDefinitionExpression) item);
                } else if (item instanceof JSVariable) {
                    result.variables.add((JSVariable) item);
                } else if (item instanceof TypeScriptExternalModuleReference) {
                    result.externalModuleReferences.add((TypeScriptExternalModuleReference) item);
                } else if (item instanceof ES6ImportDeclaration) {
                    result.es6ImportDeclarations.add((ES6ImportDeclaration) item);
                } else {
                    throw new RuntimeException("Unknown item type");
                }
            }

            return result;
        }
    }

    /**
     * Find element in the same scope.
     * This function search the whole code of the file for the named element term, which means it is
     * not suitable for live typing operations.
     *
     * @param what       element whose execution scopes are searched
     * @param isRelevant filter for candidate named elements
     * @return Optional named element, the last relevant one found
     */
    public static Optional<JSNamedElement> findNamedElementInScope(PsiElement what, Predicate<JSNamedElement> isRelevant) {
        Set<JSExecutionScope> scopes = getJsExecutionScopes(what);
        // Matches are pushed in the walk's document order, so pop yields the last relevant element
        // in the file.
        Stack<JSNamedElement> stack = new Stack<>();
        new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                // The candidate test runs before the scope check, so a function outside the
                // enclosing scopes is still tested itself; only its body is skipped.
                if (element instanceof JSNamedElement) {
                    JSNamedElement candidate = (JSNamedElement) element;
                    if (isRelevant.test(candidate)) {
                        stack.push(candidate);
                    }
                }
                if (element instanceof JSExecutionScope && !scopes.contains(element)) {
                    return;
                }
                super.visitElement(element);
            }

        }.visitElement(what.getContainingFile());

        if (stack.empty()) {
            return Optional.empty();
        }
        return Optional.of(stack.pop());
    }

    /**
     * Collects every matching declaration in the file outside non-enclosing scopes, including ones
     * after where. The checks are independent, so one element implementing several of these types
     * lands in several lists.
     */
    public static Result findInScope(PsiElement where) {
        Set<JSExecutionScope> scopes = getJsExecutionScopes(where);
        final Result result = new Result(scopes);

        new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (element instanceof JSDefinitionExpression) {
                    result.globals.add((JSDefinitionExpression) element);
                }
                if (element instanceof JSVariable) {
                    result.variables.add((JSVariable) element);
                }
                if (element instanceof TypeScriptExternalModuleReference) {
                    result.externalModuleReferences.add((TypeScriptExternalModuleReference) element);
                }
                if (element instanceof ES6ImportDeclaration) {
                    result.es6ImportDeclarations.add((ES6ImportDeclaration) element);
                }
                // Declarations inside functions that don't enclose where are skipped, though the
                // function element itself was already checked above.
                if (element instanceof JSExecutionScope && !scopes.contains(element)) {
                    return;
                }
                super.visitElement(element);
            }
        }.visitElement(where.getContainingFile());
        return result;
    }

    @NotNull
    public static Set<JSExecutionScope> getJsExecutionScopes(PsiElement where) {
        Set<JSExecutionScope> scopes = new HashSet<>();
        PsiElement p = where;
        while (p != null) {
            if (p instanceof JSExecutionScope) {
                scopes.add((JSExecutionScope) p);
            }
            // Stop at the file boundary
            if (p instanceof PsiFile) {
                break;
            }
            p = p.getParent();
        }
        return scopes;
    }

}
