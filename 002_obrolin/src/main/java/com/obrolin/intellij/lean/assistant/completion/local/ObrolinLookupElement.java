package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.openapi.util.Key;

public class ObrolinLookupElement<T extends LookupElement> extends LookupElementDecorator<T> {
    public static final Key<Double> OBROLIN_LOOKUP_ELEMENT_PRIORITY = new Key<>("OBROLIN_LOOKUP_ELEMENT_PRIORITY");
    public static final Key<String> OBROLIN_SEARCH_QUERY = new Key<>("OBROLIN_SEARCH_QUERY");

    public ObrolinLookupElement(T delegate) {
        super(delegate);
    }
    /**
     * Also true for any element carrying the priority key, so copies that keep their copyable user
     * data still count as Obrolin's.
     */
    public static boolean isObrolinLookupElement(LookupElement lookupElement) {
        return lookupElement != null && (lookupElement instanceof ObrolinLookupElement || lookupElement.getCopyableUserData(OBROLIN_LOOKUP_ELEMENT_PRIORITY) != null);
    }
}
