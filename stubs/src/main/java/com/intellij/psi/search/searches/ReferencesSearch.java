// Stand-in for IntelliJ IDEA: the search of references to an element; the stand-in has no index, so it finds none.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;

public class ReferencesSearch {
    public static Query<PsiReference> search(PsiElement element, SearchScope scope) {
        return processor -> true;
    }
}
