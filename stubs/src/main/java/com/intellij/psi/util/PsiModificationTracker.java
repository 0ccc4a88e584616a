// Stand-in for IntelliJ IDEA: the tracker of PSI changes, named as a cached value's dependency.
package com.intellij.psi.util;

import com.intellij.openapi.util.Key;

public interface PsiModificationTracker {
    Key<?> MODIFICATION_COUNT = Key.create("MODIFICATION_COUNT");
}
