/*
 * Holds the values that describe one selection of an Obrolin completion item.
 * CompletionsLookupListener gets it from
 * MenuSelectedParametersBuilder.createMenuSelectedParameters and hands it to
 * CompletionEvents.menuSelected. Every field is set once in the constructor, but the
 * attribute-flag map is returned by its getter as is and can still change.
 */
package com.obrolin.intellij.common.completion;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MenuSelectedParameters {
    private final CompletionEvents.AnonymousEventData eventData;
    /**
     * The selection's position among all rows of the popup list, not only the Obrolin rows.
     */
    private final int selectionIndex;
    /**
     * The analytics string stored on the item, or its lookup string when none is stored.
     */
    private final String displayedSuggestion;
    private final boolean isPrivate;
    private final boolean selectionWithExplicitProlog;
    /**
     * 0 when the selected item carries no analytics data.
     */
    private final int numberOfPrologLines;
    private final boolean boundMethodCompletion;
    private final boolean autocompletePromoCompletion;
    private final boolean isNewLineAssignment;
    private final boolean isAssignmentMethodCompletion;
    private final boolean isStoryCompletion;
    /**
     * null when the selected item carries no analytics data.
     */
    private final String manualCompletionsAction;
    private final String origin;
    private final boolean typeParameterCompletion;
    /**
     * A map this object owns, filled by copying the constructor argument, so later changes to the
     * caller's map do not show here. It holds one entry per processor attribute text.
     */
    private Map<String, Boolean> attributeFlags = new HashMap<>();
    /**
     * null unless the selected item has one of the textual completion types.
     */
    @Nullable
    private final String selectedTextualCompletionType;

    /**
     * Parameters are positional and many share the boolean type, so swapping two still compiles;
     * keep the builder's call in the same order. Passing a null map throws from putAll.
     */
    public MenuSelectedParameters(CompletionEvents.AnonymousEventData eventData, int selectionIndex, String displayedSuggestion,
                                  boolean isPrivate, boolean selectionWithExplicitProlog, int numberOfPrologLines,
                                  boolean boundMethodCompletion, boolean autocompletePromoCompletion, boolean isNewLineAssignment,
                                  boolean isAssignmentMethodCompletion, boolean isStoryCompletion,
                                  String manualCompletionsAction, String origin, boolean typeParameterCompletion,
                                  @NotNull Map<String, Boolean> attributeFlags, @Nullable String selectedTextualCompletionType) {
        this.eventData = eventData;
        this.selectionIndex = selectionIndex;
        this.displayedSuggestion = displayedSuggestion;
        this.isPrivate = isPrivate;
        this.selectionWithExplicitProlog = selectionWithExplicitProlog;
        this.numberOfPrologLines = numberOfPrologLines;
        this.boundMethodCompletion = boundMethodCompletion;
        this.autocompletePromoCompletion = autocompletePromoCompletion;
        this.isNewLineAssignment = isNewLineAssignment;
        this.isAssignmentMethodCompletion = isAssignmentMethodCompletion;
        this.isStoryCompletion = isStoryCompletion;
        this.manualCompletionsAction = manualCompletionsAction;
        this.origin = origin;
        this.typeParameterCompletion = typeParameterCompletion;
        this.attributeFlags.putAll(attributeFlags);
        this.selectedTextualCompletionType = selectedTextualCompletionType;
    }

    public CompletionEvents.AnonymousEventData getEventData() {
        return eventData;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public String getDisplayedSuggestion() {
        return displayedSuggestion;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isSelectionWithExplicitProlog() {
        return selectionWithExplicitProlog;
    }

    public int getNumberOfPrologLines() {
        return numberOfPrologLines;
    }

    public boolean isBoundMethodCompletion() {
        return boundMethodCompletion;
    }

    public boolean isAutocompletePromoCompletion() {
        return autocompletePromoCompletion;
    }

    public boolean isNewLineAssignment() {
        return isNewLineAssignment;
    }

    public boolean isAssignmentMethodCompletion() {
        return isAssignmentMethodCompletion;
    }

    public boolean isStoryCompletion() {
        return isStoryCompletion;
    }

    public String getManualCompletionsAction() {
        return manualCompletionsAction;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isTypeParameterCompletion() {
        return typeParameterCompletion;
    }

    /**
     * Returns the internal map itself, so changes made through it change this object.
     */
    public Map<String, Boolean> getAttributeFlags() {
        return attributeFlags;
    }

    /**
     * May return null; see the field.
     */
    public String getSelectedTextualCompletionType() {
        return selectedTextualCompletionType;
    }

}
