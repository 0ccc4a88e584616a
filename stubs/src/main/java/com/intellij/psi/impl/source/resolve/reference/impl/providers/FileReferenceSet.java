// Stand-in for IntelliJ IDEA: the references of a path, one a segment.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.openapi.util.TextRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Makes one reference for each slash-separated segment; unlike IntelliJ's, computeDefaultContexts
 * gives no contexts, so no segment can resolve.
 */
public class FileReferenceSet {
    private final String text;
    private final PsiElement element;
    private final int startInElement;
    protected FileReference[] myReferences;

    /** Splits the path into one reference a segment. */
    public FileReferenceSet(String text, PsiElement element, int startInElement) {
        this.text = text;
        this.element = element;
        this.startInElement = startInElement;
        List<FileReference> references = new ArrayList<>();
        int start = 0;
        for (String segment : text.split("/", -1)) {
            references.add(createFileReference(new TextRange(startInElement + start, startInElement + start + segment.length()), references.size(), segment));
            start += segment.length() + 1;
        }
        myReferences = references.toArray(new FileReference[0]);
    }

    public FileReference createFileReference(TextRange range, int index, String text) {
        return new FileReference(this, range, index, text);
    }

    public FileReference[] getAllReferences() {
        return myReferences;
    }

    public PsiElement getElement() {
        return element;
    }

    public Collection<PsiFileSystemItem> computeDefaultContexts() {
        return Collections.emptyList();
    }

    protected boolean isSoft() {
        return false;
    }
}
