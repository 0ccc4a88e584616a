/*
 * Ranks completion items for IntelliJ's sorter by returning a Double: items recognized as
 * Obrolin's get their band plus their stored priority, variable items get their band unless their
 * object is a compiled-class field, and everything else gets the lowest band. The priority comes
 * from copyable data written by BaseCompletionProvider, or else from a wrapped
 * PrioritizedLookupElement.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionWeigher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.codeInsight.lookup.VariableLookupItem;
import com.intellij.psi.impl.compiled.ClsFieldImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Places each element in a value band: variables 3000, Obrolin items 1000 plus their priority,
 * compiled-class fields 500, everything else 0.
 */
public class ObrolinCompletionWeigher extends CompletionWeigher {

    /**
     * Band values are held as doubles so a double priority can be added to them.
     */
    enum CompletionKinds {
        variables(3000),
        obrolin(1000),
        externalConstants(500),
        others(0);

        private final double value;

        CompletionKinds(int newValue) {
            value = newValue;
        }

        public double getValue() {
            return value;
        }
    }

    @Override
    public Comparable weigh(@NotNull LookupElement element, @NotNull CompletionLocation location) {
        double result;
        if (ObrolinLookupElement.isObrolinLookupElement(element)) {
            // Copyable data wins: a score of 3 written by the provider gives 1000 + 3 = 1003.
            Double obrolinPriority = element.getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY);
            double obrolinElementsInnerOrder = 0;
            if (obrolinPriority != null) {
                obrolinElementsInnerOrder = obrolinPriority;
            } else {
                // Reached only for real ObrolinLookupElement instances, since otherwise the key
                // would be present, so the cast holds; a delegate that is not a
                // PrioritizedLookupElement leaves the weight at exactly 1000.
                LookupElement delegate = ((ObrolinLookupElement) element).getDelegate();
                if (delegate instanceof PrioritizedLookupElement) {
                    obrolinElementsInnerOrder = ((PrioritizedLookupElement) delegate).getPriority();
                }
            }
            result = CompletionKinds.obrolin.getValue() + obrolinElementsInnerOrder;

        } else if (element.as(LookupItem.CLASS_CONDITION_KEY) instanceof VariableLookupItem) {
            CompletionKinds tmpResult = CompletionKinds.variables;
            try {
                // Fields from compiled classes drop to the constants band; if that class cannot be
                // loaded the error is swallowed and the item keeps the variables band.
                if (element.getObject() instanceof ClsFieldImpl) {
                    tmpResult = CompletionKinds.externalConstants;
                }
            } catch (NoClassDefFoundError ignore) {

            }
            result = tmpResult.getValue();
        } else {
            result = CompletionKinds.others.getValue();
        }
        return result;
    }
}
