/*
 * A typeahead element that also records a mutable code pack name.
 */
package com.obrolin.intellij.typeahead;

public class XRefTypeaheadElement extends TypeaheadElement {

    public String codePack;

    public XRefTypeaheadElement(String name, String key, String codePack) {
        // The name becomes originalText and the key becomes key.
        super(key, name);
        this.codePack = codePack;
    }
}
