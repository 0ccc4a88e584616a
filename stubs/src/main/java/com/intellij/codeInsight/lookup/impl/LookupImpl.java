// Stand-in for IntelliJ IDEA: the completion list's implementation.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.lookup.LookupEx;

import javax.swing.JList;

public abstract class LookupImpl implements LookupEx {
    public abstract JList getList();

    /**
     * A new arranger on each call here, unlike IntelliJ, which keeps one per lookup.
     */
    public com.intellij.codeInsight.lookup.LookupArranger getArranger() {
        return new com.intellij.codeInsight.completion.CompletionLookupArranger();
    }
}
