// Stand-in for IntelliJ IDEA: a reference to a file by one segment of a path.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.openapi.util.TextRange;

/**
 * Holds one path segment's text and range, but unlike IntelliJ's it never resolves: resolve gives
 * null, isReferenceTo gives false, and bindToElement edits no text.
 */
public class FileReference implements PsiReference {
    private final FileReferenceSet fileReferenceSet;
    private final TextRange range;
    private final int index;
    private final String text;

    public FileReference(FileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
        this.fileReferenceSet = fileReferenceSet;
        this.range = range;
        this.index = index;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public FileReferenceSet getFileReferenceSet() {
        return fileReferenceSet;
    }

    @Override
    public PsiElement getElement() {
        return fileReferenceSet.getElement();
    }

    public PsiElement bindToElement(PsiElement element) {
        return element;
    }

    @Override
    public PsiElement resolve() {
        return null;
    }

    @Override
    public String getCanonicalText() {
        return text;
    }

    @Override
    public boolean isReferenceTo(PsiElement element) {
        return false;
    }
}
