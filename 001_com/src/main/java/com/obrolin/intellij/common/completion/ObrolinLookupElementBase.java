/*
 * Wraps a completion lookup element and defines the keys for Obrolin metadata on lookup elements,
 * plus static helpers to read and write that metadata. Flag helpers differ in how they read
 * values. The bound and assignment checks test only presence, most other checks need a stored
 * TRUE, and the classpath check is inverted. The private flag is written by the constructor
 * itself. An element is recognised by its wrapper type or by carrying a priority or
 * completion-type value, so plain elements tagged with either also count.
 */
package com.obrolin.intellij.common.completion;

import com.obrolin.intellij.common.model.CompletionSelectionAnalyticsDataProvider;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.ICompletionSearchQueryDataProvider;
import com.obrolin.intellij.common.requests.Payload;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.openapi.util.Key;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Obrolin metadata is kept as copyable user data, so it survives when the platform copies an
 * element. The static helpers read it from any LookupElement, whether or not it is wrapped by this
 * class.
 */
public abstract class ObrolinLookupElementBase<T extends LookupElement> extends LookupElementDecorator<T> {
    public static final Key<Double> OBROLIN_LOOKUP_ELEMENT_PRIORITY = new Key<>("OBROLIN_LOOKUP_ELEMENT_PRIORITY");
    public static final Key<String> OBROLIN_SEARCH_QUERY = new Key<>("OBROLIN_SEARCH_QUERY");
    public static final Key<Boolean> OBROLIN_BOUND_METHOD_COMPLETION = new Key<>("OBROLIN_BOUND_METHOD_COMPLETION");
    public static final Key<ICompletionSearchQueryDataProvider> OBROLIN_SEARCH_QUERY_DATA_PROVIDER = new Key<>("OBROLIN_COMPLETION_SEARCH_QUERY_DATA_PROVIDER");
    public static final Key<Boolean> OBROLIN_ASSIGNMENT_METHOD_COMPLETION = new Key<>("OBROLIN_ASSIGNMENT_METHOD_COMPLETION");
    public static final Key<CompletionSelectionAnalyticsDataProvider> OBROLIN_COMPLETION_ANALYTICS = new Key<>("OBROLIN_COMPLETION_ANALYTICS");
    public static final Key<Boolean> OBROLIN_LOWER_WEIGHING = new Key<>("OBROLIN_LOWER_WEIGHING");
    public static final Key<Boolean> OBROLIN_PRIVATE_COMPLETION = new Key<>("OBROLIN_PRIVATE_COMPLETION");
    public static final Key<Boolean> OBROLIN_STORY_COMPLETION = new Key<>("OBROLIN_STORY_COMPLETION");
    public static final Key<Boolean> OBROLIN_TYPE_PARAMETER_COMPLETION = new Key<>("OBROLIN_TYPE_PARAMETER_COMPLETION");
    public static final Key<Boolean> OBROLIN_NON_CLASSPATH_COMPLETION = new Key<>("OBROLIN_NON_CLASSPATH_COMPLETION");
    public static final Key<String> OBROLIN_COMPLETION_ANALYTIC_STRING= new Key<>("OBROLIN_COMPLETION_ANALYTIC_STRING");
    public static final Key<ObrolinCompletionType> OBROLIN_COMPLETION_TYPE = new Key<>("OBROLIN_COMPLETION_TYPE");

    /**
     * These two keys are private, so the bean and payload are reached only through the setters and
     * getters at the end of the class.
     */
    private static final Key<ICompletion> OBROLIN_COMPLETION_BEAN = new Key<>("OBROLIN_COMPLETION_BEAN");
    private static final Key<Payload> OBROLIN_QUERY_PAYLOAD = new Key<>("OBROLIN_QUERY_PAYLOAD");

    public ObrolinLookupElementBase(T delegate, boolean isPrivate) {
        super(delegate);
        // Every wrapped element stores an explicit private flag at construction, so
        // isPrivateCompletion reflects the constructor argument.
        putCopyableUserData(OBROLIN_PRIVATE_COMPLETION, isPrivate);
    }

    public static boolean isObrolinLookupElement(LookupElement element) {
        // Null gives false. Any other element qualifies if it is a subclass instance or carries a
        // priority or completion type, even when it is not wrapped.
        if (element == null) return false;
        return element instanceof ObrolinLookupElementBase ||
                element.getCopyableUserData(OBROLIN_LOOKUP_ELEMENT_PRIORITY) != null ||
                element.getCopyableUserData(OBROLIN_COMPLETION_TYPE) != null;
    }


    public static boolean isBoundMethodCompletion(LookupElement element) {
        // Only presence is tested, so a stored Boolean.FALSE still makes this true; the assignment
        // check below works the same way.
        return element.getCopyableUserData(OBROLIN_BOUND_METHOD_COMPLETION) != null;
    }

    public static boolean isAutocompletePromoCompletion(LookupElement element) {
        // Unlike the metadata checks, the promo and newline-assignment checks go by the element's
        // class.
        return element instanceof AutocompletePromoCompletion;
    }

    public static boolean isAssignmentMethodCompletion(LookupElement element) {
        return element.getCopyableUserData(OBROLIN_ASSIGNMENT_METHOD_COMPLETION) != null;
    }

    public static boolean isNewLineAssignmentCompletion(LookupElement element) {
        return element instanceof NewlineAssignmentCompletion;
    }

    public static boolean isManualCompletion(LookupElement element) {
        CompletionSelectionAnalyticsDataProvider completionAnalyticsDataProvider = element.getCopyableUserData(OBROLIN_COMPLETION_ANALYTICS);
        if (completionAnalyticsDataProvider != null) {
            String action = completionAnalyticsDataProvider.getManualCompletionsAction();
            // An element counts as manual only if its analytics provider reports a non-empty
            // action; a missing provider, or a null or empty action, gives false.
            return action != null && !action.isEmpty();
        }
        return false;
    }

    public static Optional<String> getCompletionOrigin(LookupElement element) {
        CompletionSelectionAnalyticsDataProvider completionAnalyticsDataProvider = element.getCopyableUserData(OBROLIN_COMPLETION_ANALYTICS);
        // Optional.of is used, so a provider whose getOrigin returns null throws
        // NullPointerException instead of yielding empty.
        return completionAnalyticsDataProvider != null ? Optional.of(completionAnalyticsDataProvider.getOrigin()) : Optional.empty();
    }

    public static boolean useLowerWeighing(LookupElement element) {
        Boolean useLowerWeighing = element.getCopyableUserData(OBROLIN_LOWER_WEIGHING);
        // Absent or FALSE both give false and only a stored TRUE enables lower weighing; the
        // private and story checks follow the same rule.
        return useLowerWeighing != null && useLowerWeighing;
    }

    public static boolean isPrivateCompletion(@NotNull LookupElement lookupElement) {
        Boolean isPrivateCompletion = lookupElement.getCopyableUserData(OBROLIN_PRIVATE_COMPLETION);
        return isPrivateCompletion != null && isPrivateCompletion;
    }

    public static boolean isStoryCompletion(@NotNull LookupElement lookupElement) {
        Boolean isStoryCompletion = lookupElement.getCopyableUserData(OBROLIN_STORY_COMPLETION);
        return isStoryCompletion != null && isStoryCompletion;
    }

    public static boolean isTypeParameterCompletion(@NotNull LookupElement lookupElement) {
        // Compares with Boolean.TRUE by reference, which matches autoboxed true values but not a
        // separately constructed Boolean.
        return lookupElement.getCopyableUserData(OBROLIN_TYPE_PARAMETER_COMPLETION) == Boolean.TRUE;
    }

    public static boolean isCompletionInClasspath(@NotNull LookupElement lookupElement) {
        // Inverted sense: an element is in the classpath unless the non-classpath flag is TRUE, so
        // missing metadata counts as in the classpath.
        return lookupElement.getCopyableUserData(OBROLIN_NON_CLASSPATH_COMPLETION) != Boolean.TRUE;
    }

    public static final String NOT_IN_CLASSPATH_STR = "Not in classpath";

    public static ICompletion getObrolinCompletionBean(@NotNull LookupElement lookupElement) {
        // Returns null when no bean was set.
        return lookupElement.getCopyableUserData(OBROLIN_COMPLETION_BEAN);
    }

    public static void setObrolinCompletionBean(LookupElement lookupElement, ICompletion completionBean) {
        lookupElement.putCopyableUserData(OBROLIN_COMPLETION_BEAN, completionBean);
    }

    public static void setObrolinQueryPayload(LookupElement lookupElement, Payload payload) {
        lookupElement.putCopyableUserData(OBROLIN_QUERY_PAYLOAD, payload);
    }

    public static Payload getObrolinQueryPayload(LookupElement lookupElement) {
        // Returns null when no payload was attached with setObrolinQueryPayload.
        return lookupElement.getCopyableUserData(OBROLIN_QUERY_PAYLOAD);
    }
}
