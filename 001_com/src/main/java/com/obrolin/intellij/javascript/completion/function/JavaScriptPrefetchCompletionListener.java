/*
 * Watches the project's LookupManager for a new active completion lookup, attaches itself as
 * listener to lookups whose file language is JavaScript or based on it, and on item selection asks
 * JavaScriptFunctionsGetter to cache instance functions for the selected item's return type.
 * Nothing happens until register is called. currentLookup is the state linking propertyChange to
 * itemSelected. Each handler reports started, running and ended to performance statistics and logs
 * any Throwable instead of throwing it.
 */
package com.obrolin.intellij.javascript.completion.function;

import com.obrolin.intellij.common.statistics.performance.PerformanceStatisticsService;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.javascript.JSTypeUtils;
import com.obrolin.intellij.javascript.NamedType;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

/**
 * Listens to completion list item selection and triggers a load to the cache for the return type of the selected item.
 * Thus making it more likely that the cache will contain the relevant information when we will need it.
 */
public class JavaScriptPrefetchCompletionListener implements LookupListener, PropertyChangeListener {
    /**
     * Lookup this listener is attached to; null until the first JavaScript lookup, replaced by
     * each later one, and read by itemSelected.
     */
    private Lookup currentLookup;

    public void register(Project project) {
        LookupManager.getInstance(project).addPropertyChangeListener(this);
    }

    /**
     * Must receive the same project as register, or the listener stays on the other project's
     * LookupManager.
     */
    public void unregister(Project project) {
        LookupManager.getInstance(project).removePropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        try {
            PerformanceStatisticsService.getCollector().started(this);
            PerformanceStatisticsService.getCollector().running(this);

            if (propertyChangeEvent.getPropertyName().equals("activeLookup")) {
                // The new value is null when a lookup closes; the check below then skips it and
                // currentLookup keeps the old lookup.
                final Lookup newLookup = (Lookup) propertyChangeEvent.getNewValue();

                if (newLookup != null && newLookup.getPsiFile() != null && newLookup.getPsiFile().getLanguage() != null && newLookup.getPsiFile().getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) {
                    // Remove the lookup listener in case the lookup changed
                    if (currentLookup != null) {
                        // Detaching first means only the newest lookup sends events here;
                        // otherwise an old lookup's selection would be matched against
                        // currentLookup's items.
                        currentLookup.removeLookupListener(this);
                    }
                    newLookup.addLookupListener(this);
                    this.currentLookup = newLookup;
                }
            }
        } catch (Throwable t) {
            ObrolinUtils.LOG.warn("Failed to handle activeLookup property change", t);
        } finally {
            // Runs in finally so every started call gets its ended, even after an exception or
            // early exit.
            PerformanceStatisticsService.getCollector().ended(this);
        }
    }

    /**
     * Gives the NamedType of a function's return type, or of a non-function element's own type;
     * null when there is no PSI element, the function is invalid, no type is found or the type is
     * void.
     */
    private NamedType lookupElementToReturnType(LookupElement lookupElement) {
        PsiElement psiElement;
        if ((psiElement = lookupElement.getPsiElement()) == null) {
            return null;
        }

        //Check if this is a function via JS logic
        JSFunctionItem possibleFunction = JSPsiImplUtils.calculatePossibleFunction(psiElement, null, false);

        // Get the return value
        JSType jsType = null;
        if (possibleFunction != null) {
            if (possibleFunction.isValid()) {
                jsType = possibleFunction.getReturnType();
            }
        } else {
            // Non-function elements, such as variables, use their own type, so selecting one
            // prefetches members of that type.
            jsType = JSTypeUtils.elementToJSType(psiElement);
        }

        //No type, nothing to cache
        if (jsType == null || jsType instanceof JSVoidType) {
            return null;
        }


        return JSTypeUtils.jsTypeToNamedType(jsType);
    }

    @Override
    public void itemSelected(@NotNull LookupEvent event) {
        try {
            PerformanceStatisticsService.getCollector().started(this);
            PerformanceStatisticsService.getCollector().running(this);
            // An event without an item carries no lookup string to match, so there is nothing to
            // prefetch.
            if (event.getItem() == null) {
                return;
            }

            String lookupString = event.getItem().getLookupString();
            if (lookupString == null) {
                return;
            }
            // Runs in a read action because the items' PSI and types are read. If the list holds
            // two items with lookup string "get", both are resolved and each non-null return type
            // causes one addToCache call.
            ReadAction.run(() -> currentLookup.getItems() //Filter here items with the same name in order to cache all possibilities
                    .stream()
                    .filter(item -> lookupString.equals(item.getLookupString()))
                    .forEach(lookupElement -> {
                        NamedType namedType;
                        if ((namedType = lookupElementToReturnType(lookupElement)) == null) {
                            return;
                        }
                        // The return type is prefetched for instance use.
                        JavaScriptFunctionsGetter.addToCache(namedType, false);
                    }));
        } catch (Throwable t) {
            ObrolinUtils.LOG.warn("Failed to handle itemSelected for JS prefetch", t);
        } finally {
            PerformanceStatisticsService.getCollector().ended(this);
        }
    }

    /**
     * Cancelling the lookup or moving the highlight starts no prefetch; only a selection does.
     */
    @Override
    public void lookupCanceled(@NotNull LookupEvent lookupEvent) {

    }

    @Override
    public void currentItemChanged(@NotNull LookupEvent lookupEvent) {
    }

}
