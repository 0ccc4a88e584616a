// Stand-in for IntelliJ IDEA: a listener of the completion list.
package com.intellij.codeInsight.lookup;

public interface LookupListener {
    default void itemSelected(LookupEvent event) {
    }

    default void lookupCanceled(LookupEvent event) {
    }

    default void currentItemChanged(LookupEvent event) {
    }

    default boolean beforeItemSelected(LookupEvent event) {
        return true;
    }
}
