/*
 * Gives every completion item a CompletionWeight made of a kind bucket and an optional inner
 * priority. Obrolin items get their bucket from getCompletionKindForObrolinElement, which looks at
 * assignment context, story and lower-weighing flags and the completion type. Their priority comes
 * from user data, then from a prioritized delegate, then defaults to 0. Other items are bucketed
 * by lookup-item class or by keyword. CompletionWeight.compareTo ranks earlier CompletionKinds
 * constants as greater, and breaks ties within a kind by inner priority.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.completion.ObrolinCompletionType;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.lean.assistant.completion.local.assignment.AssignmentCompletionHelper;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionWeigher;
import com.intellij.codeInsight.completion.JavaPsiClassReferenceElement;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.codeInsight.lookup.VariableLookupItem;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReferenceParameterList;
import com.intellij.psi.impl.compiled.ClsFieldImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ranks completion items by a kind bucket from CompletionKinds and, within the same bucket, by an
 * inner priority that only Obrolin items carry.
 */
public class ObrolinCompletionWeigher extends CompletionWeigher {

    @Override
    public Comparable weigh(@NotNull LookupElement element, @NotNull CompletionLocation location) {
        CompletionKinds sortWeightForObrolinElements;
        // Stays null for non-Obrolin items, and CompletionWeight treats two null priorities as
        // equal only within the same kind.
        Double obrolinInnerPriority = null;

        PsiElement position = location.getCompletionParameters().getPosition();
        // Computed once per element from the completion position; both branches use it.
        boolean isAssignment = AssignmentCompletionHelper.INSTANCE.getAssignmentPattern().accepts(position);
        if (ObrolinLookupElement.isObrolinLookupElement(element)) { //obrolin item
            // Priority is taken from the copyable user data first, then from a
            // PrioritizedLookupElement delegate, and otherwise set to 0.0. This means an Obrolin
            // item never ends up with a null priority.
            if ((obrolinInnerPriority = element.getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY)) == null) {
                LookupElement delegate = ((ObrolinLookupElement<?>) element).getDelegate();
                if (delegate instanceof PrioritizedLookupElement) {
                    obrolinInnerPriority = ((PrioritizedLookupElement<?>) delegate).getPriority();
                } else {
                    obrolinInnerPriority = 0.0;
                }
            }
            sortWeightForObrolinElements = getCompletionKindForObrolinElement(element, isAssignment);
        } else { // non obrolin item- give priority according to completion type
            LookupItem<?> asLookupItem = element.as(LookupItem.CLASS_CONDITION_KEY);
            CompletionKinds completionKind;
            // Variables go in the variables bucket. If the object is a ClsFieldImpl, a field read
            // from a compiled class, it goes in externalConstants instead. If that class cannot be
            // loaded, the item stays in variables.
            if (asLookupItem instanceof VariableLookupItem) {
                completionKind = CompletionKinds.variables;
                try {
                    if (element.getObject() instanceof ClsFieldImpl) {
                        completionKind = CompletionKinds.externalConstants;
                    }
                } catch (NoClassDefFoundError ignored) { //continue
                }
            } else if (asLookupItem instanceof JavaPsiClassReferenceElement) {
                completionKind = CompletionKinds.types;
            } else if (element.getObject() instanceof PsiKeyword) {
                // Improbable keywords drop to others. Other keywords rank second (keywords_top)
                // outside assignments, and lower (keywords) inside them.
                boolean improbable = isImprobableKeyword((PsiKeyword) element.getObject(), position);
                completionKind = improbable ? CompletionKinds.others : isAssignment ? CompletionKinds.keywords : CompletionKinds.keywords_top;
            } else {
                completionKind = CompletionKinds.others;
            }
            sortWeightForObrolinElements = completionKind;
        }

        return new CompletionWeight(sortWeightForObrolinElements, obrolinInnerPriority);
    }

    @NotNull
    private CompletionKinds getCompletionKindForObrolinElement(@NotNull LookupElement element, boolean isAssignment) {
        CompletionKinds sortWeightForObrolinElements;
        // obrolin element
        ObrolinCompletionType obrolinCompletionType;
        boolean storyCompletion = ObrolinLookupElement.isStoryCompletion(element);
        // Checks run in this order, so a story completion inside an assignment is always
        // obrolin_bottom even when it also asks for lower weighing.
        if (isAssignment && storyCompletion) {
            sortWeightForObrolinElements = CompletionKinds.obrolin_bottom;
        } else if (ObrolinLookupElement.useLowerWeighing(element)) {
            sortWeightForObrolinElements = CompletionKinds.others;
        } else if ((obrolinCompletionType = element.getCopyableUserData(ObrolinLookupElementBase.OBROLIN_COMPLETION_TYPE)) == null) {
            sortWeightForObrolinElements = CompletionKinds.obrolin;
        } else {
            // All the name-producing types and DECLARATION share the naming bucket; any type not
            // listed here falls back to obrolin.
            switch (obrolinCompletionType) {
                case ASSIGNMENT:
                    sortWeightForObrolinElements = CompletionKinds.assignment;
                    break;
                case FIELD_NAME:
                case PARAMETER_NAME:
                case LOCAL_VARIABLE_NAME:
                case DECLARATION:
                    sortWeightForObrolinElements = CompletionKinds.naming;
                    break;
                default:
                    sortWeightForObrolinElements = CompletionKinds.obrolin;
                    break;
            }
        }
        return sortWeightForObrolinElements;
    }

    /**
     * Returns true for "interface" right after an "@" leaf. It also returns true for a primitive
     * keyword at a reference expression whose parent is an expression list, or anywhere inside a
     * type-argument list. A null keyword or null text gives false.
     */
    private boolean isImprobableKeyword(PsiKeyword keyword, PsiElement position) {
        String text = keyword == null ? null : keyword.getText();
        if (text == null) return false;
        if ("interface".equals(text) && PsiJavaPatterns.psiElement().afterLeaf("@").accepts(position)) return true;
        if (PsiUtils.isPrimitiveKeyword(text)) {
            if (PsiJavaPatterns.psiElement().withParents(PsiReferenceExpression.class, PsiExpressionList.class).accepts(position) ||
                    PsiJavaPatterns.psiElement().inside(PsiReferenceParameterList.class).accepts(position)) return true;
        }
        return false;
    }

    /**
     * Declaration order is the ranking, because compareTo uses the enum ordering; reordering these
     * constants reorders the completion list.
     */
    enum CompletionKinds {
        variables, keywords_top, obrolin_top, obrolin, naming, assignment, declaration, obrolin_bottom, keywords, types, externalConstants, others;
    }

    class CompletionWeight implements Comparable<CompletionWeight> {
        private CompletionKinds completionKind;
        private Double obrolinElementsInnerOrder;

        private CompletionWeight(@NotNull CompletionKinds completionKind, @Nullable Double obrolinElementsInnerOrder) {
            this.completionKind = completionKind;
            this.obrolinElementsInnerOrder = obrolinElementsInnerOrder;
        }

        @Override
        public int compareTo(@NotNull CompletionWeight o) {
            // Two items of the same kind without inner priority compare equal, leaving their
            // order to other weighers.
            if (obrolinElementsInnerOrder == null && o.obrolinElementsInnerOrder == null && completionKind == o.completionKind) {
                return 0;
            }
            // Enum compareTo follows declaration order, and the negation turns earlier into
            // greater. For variables against types the raw result is negative, so the returned
            // value is positive and variables ranks higher.
            int i = completionKind.compareTo(o.completionKind);
            if (i == 0) {
                // Within a kind, a missing priority counts as 0. For example, obrolin at 2.0
                // against obrolin at 1.0 returns positive, and an item with null against one at
                // 1.0 returns negative.
                return Double.compare(obrolinElementsInnerOrder != null ? obrolinElementsInnerOrder : 0, o.obrolinElementsInnerOrder != null ? o.obrolinElementsInnerOrder : 0);
            } else {
                return -1 * i;
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "completionKind=" + completionKind +
                    ", obrolinElementsInnerOrder=" + obrolinElementsInnerOrder +
                    '}';
        }
    }
}
