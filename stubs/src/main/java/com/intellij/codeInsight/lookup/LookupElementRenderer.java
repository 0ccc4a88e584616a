// Stand-in for IntelliJ IDEA: draws a completion variant.
package com.intellij.codeInsight.lookup;

public abstract class LookupElementRenderer<T extends LookupElement> {
    public abstract void renderElement(T element, LookupElementPresentation presentation);
}
