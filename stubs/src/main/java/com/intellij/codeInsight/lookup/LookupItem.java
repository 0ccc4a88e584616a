// Stand-in for IntelliJ IDEA: a completion item over an object.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.util.ClassConditionKey;

public class LookupItem<T> extends LookupElement {
    public static final ClassConditionKey<LookupItem> CLASS_CONDITION_KEY = ClassConditionKey.create(LookupItem.class);
    private final T object;
    private String lookupString;

    public LookupItem(T object, String lookupString) {
        this.object = object;
        this.lookupString = lookupString;
    }

    @Override
    public T getObject() {
        return object;
    }

    @Override
    public String getLookupString() {
        return lookupString;
    }

    /**
     * The icon is stored but never drawn in this stub, unlike IntelliJ, which shows it.
     */
    private javax.swing.Icon icon;

    public LookupItem<T> setIcon(javax.swing.Icon icon) {
        this.icon = icon;
        return this;
    }

    public void setLookupString(String lookupString) {
        this.lookupString = lookupString;
    }
}
