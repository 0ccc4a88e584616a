/*
 * Holds an immutable pair: a key and its original display text.
 */
package com.obrolin.intellij.typeahead;

public class TypeaheadElement {

    public final String key;
    public final String originalText;

    public TypeaheadElement(String tid, final String ot) {
        key = tid;
        originalText = ot;
    }

}
