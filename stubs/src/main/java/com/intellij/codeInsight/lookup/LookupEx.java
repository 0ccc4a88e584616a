// Stand-in for IntelliJ IDEA: the completion list, with its listeners.
package com.intellij.codeInsight.lookup;

public interface LookupEx extends Lookup {
    void addLookupListener(LookupListener listener);

    void removeLookupListener(LookupListener listener);
}
