// Stand-in for IntelliJ IDEA: an event of the completion list.
package com.intellij.codeInsight.lookup;

public class LookupEvent {
    public Lookup getLookup() {
        return null;
    }

    public LookupElement getItem() {
        return null;
    }

    public boolean isCanceledExplicitly() {
        return false;
    }

    public char getCompletionChar() {
        return '\n';
    }
}
