// Stand-in for IntelliJ IDEA: the references of a module path in an import or require.
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

public class JSModuleFileReferenceSet extends FileReferenceSet {
    public JSModuleFileReferenceSet(String value, PsiElement host, int offset, PsiReferenceProvider provider, String providerId) {
        super(value, host, offset);
    }

    public static boolean isRelative(String path) {
        return path.startsWith("./") || path.startsWith("../") || path.startsWith("/") || path.equals(".") || path.equals("..");
    }

    protected int getWeight() {
        return 0;
    }
}
