// Stand-in for IntelliJ IDEA: a reference to a module by one segment of its path.
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

public class JSModuleReference extends FileReference {
    public JSModuleReference(String text, int index, TextRange range, FileReferenceSet referenceSet, String[] extensions, boolean soft) {
        super(referenceSet, range, index, text);
    }

    public int getWeight() {
        return 0;
    }
}
