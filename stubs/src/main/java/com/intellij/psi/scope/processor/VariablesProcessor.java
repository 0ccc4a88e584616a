// Stand-in for IntelliJ IDEA: collects the variables a scope walk meets that pass check.
package com.intellij.psi.scope.processor;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import java.util.List;

/**
 * Ignores staticSensitive, which IntelliJ's uses to drop non-static variables met past a static
 * context.
 */
public abstract class VariablesProcessor implements PsiScopeProcessor {
    private final List<? super PsiVariable> results;

    public VariablesProcessor(boolean staticSensitive, List<? super PsiVariable> list) {
        this.results = list;
    }

    protected abstract boolean check(PsiVariable var, ResolveState state);

    @Override
    public boolean execute(PsiElement element, ResolveState state) {
        if (element instanceof PsiVariable && check((PsiVariable) element, state)) results.add((PsiVariable) element);
        return true;
    }
}
