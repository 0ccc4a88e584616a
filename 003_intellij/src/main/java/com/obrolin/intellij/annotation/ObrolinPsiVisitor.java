/*
 * Walks a PSI tree and gathers, in one set, the resolved name of every method call it reaches.
 */
package com.obrolin.intellij.annotation;

import com.obrolin.intellij.psi.NameResolver;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ObrolinPsiVisitor extends PsiRecursiveElementWalkingVisitor {

    @NotNull
    private final Set<String> queries = new HashSet<String>();
    @Override
    public void visitElement(PsiElement element) {
        // The super call walks the children first; since results go into a set, the order does not
        // matter.
        super.visitElement(element);
        if (element instanceof PsiMethodCallExpression) {
            String query = NameResolver.handleMethodCallExpression((PsiMethodCallExpression) element);
            // A name found at several calls is stored once.
            queries.add(query);
        }
    }

    @NotNull
    public Set<String> getCollectedQueries(){
        // The live set is returned, so later visits keep adding to what callers hold.
        return queries;
    }
}
