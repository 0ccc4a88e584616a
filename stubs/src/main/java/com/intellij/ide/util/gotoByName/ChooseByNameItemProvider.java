// Stand-in for IntelliJ IDEA: finds a goto-by-name pop-up's items for a pattern.
package com.intellij.ide.util.gotoByName;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;

import java.util.List;

public interface ChooseByNameItemProvider {
    List<String> filterNames(ChooseByNameBase base, String[] names, String pattern);

    boolean filterElements(ChooseByNameBase base, String pattern, boolean everywhere, ProgressIndicator indicator, Processor<Object> consumer);
}
