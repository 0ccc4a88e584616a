// Stand-in for IntelliJ IDEA: orders the items of a lookup.
package com.intellij.codeInsight.lookup;

public class LookupArranger {
    public LookupArranger createEmptyCopy() {
        return new LookupArranger();
    }
}
