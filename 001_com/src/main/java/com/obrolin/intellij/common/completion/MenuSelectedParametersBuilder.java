/*
 * Collects the values for a MenuSelectedParameters object through chained setters, each of which
 * stores one field and returns the same builder so calls can be linked in any order.
 * createMenuSelectedParameters then passes every stored field positionally to the
 * MenuSelectedParameters constructor. A field whose setter was never called reaches the
 * constructor with its Java default: null for the strings and event data, 0 for the ints and false
 * for the booleans.
 */
package com.obrolin.intellij.common.completion;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MenuSelectedParametersBuilder {
  /**
   * Null unless setEventData is called; stored as given and forwarded unchanged.
   */
  private CompletionEvents.AnonymousEventData eventData;
  private int selectionIndex;
  private String displayedSuggestion;
  private boolean isPrivate;
  private boolean selectionWithExplicitProlog;
  /**
   * Stored as given with no range check, so a negative count is passed through as is.
   */
  private int numberOfPrologLines;
  private boolean boundMethodCompletion;
  private boolean autocompletePromoCompletion;
  private boolean isNewLineAssignment;
  private boolean isAssignmentMethodCompletion;
  private boolean isStoryCompletion;
  private String manualCompletionsAction;
  private String origin;
  private boolean typeParameterCompletion;
  /**
   * Created empty with each builder, so a built object gets an empty map rather than null when no
   * flag was added.
   */
  private Map<String, Boolean> attributeFlags = new HashMap<>();
  private String selectedTextualCompletionType;

  public MenuSelectedParametersBuilder setEventData(CompletionEvents.AnonymousEventData eventData) {
    this.eventData = eventData;
    return this;
  }

  public MenuSelectedParametersBuilder setSelectionIndex(int selectionIndex) {
    this.selectionIndex = selectionIndex;
    return this;
  }

  public MenuSelectedParametersBuilder setIsPrivate(boolean isPrivate) {
    this.isPrivate = isPrivate;
    return this;
  }

  public MenuSelectedParametersBuilder setDisplayedSuggestion(String displayedSuggestion) {
    this.displayedSuggestion = displayedSuggestion;
    return this;
  }

  public MenuSelectedParametersBuilder setSelectionWithExplicitProlog(boolean selectionWithExplicitProlog) {
    this.selectionWithExplicitProlog = selectionWithExplicitProlog;
    return this;
  }

  public MenuSelectedParametersBuilder setNumberOfPrologLines(int numberOfPrologLines) {
    this.numberOfPrologLines = numberOfPrologLines;
    return this;
  }

  public MenuSelectedParametersBuilder setBoundMethodCompletion(boolean boundMethodCompletion) {
    this.boundMethodCompletion = boundMethodCompletion;
    return this;
  }

  public MenuSelectedParametersBuilder setAutocompletePromoCompletion(boolean autocompletePromoCompletion) {
    this.autocompletePromoCompletion = autocompletePromoCompletion;
    return this;
  }

  public MenuSelectedParametersBuilder setIsNewLineAssignment(boolean isNewLineAssignment) {
    this.isNewLineAssignment = isNewLineAssignment;
    return this;
  }

  public MenuSelectedParametersBuilder setIsAssignmentMethodCompletion(boolean isAssignmentMethodCompletion) {
    this.isAssignmentMethodCompletion = isAssignmentMethodCompletion;
    return this;
  }

  public MenuSelectedParametersBuilder setIsStoryCompletion(boolean isStoryCompletion) {
    this.isStoryCompletion = isStoryCompletion;
    return this;
  }

  public MenuSelectedParametersBuilder setManualCompletionsAction(String manualCompletionsAction) {
    this.manualCompletionsAction = manualCompletionsAction;
    return this;
  }

  public MenuSelectedParametersBuilder setOrigin(String origin) {
    this.origin = origin;
    return this;
  }

  public MenuSelectedParametersBuilder setTypeParameterCompletion(boolean typeParameterCompletion) {
    this.typeParameterCompletion = typeParameterCompletion;
    return this;
  }

  /**
   * Adds or replaces one named flag, so the same name given twice keeps only the last value: ("x",
   * true) then ("x", false) leaves x mapped to false.
   */
  public MenuSelectedParametersBuilder withAttributeFlag(@NotNull String name, boolean value) {
    this.attributeFlags.put(name, value);
    return this;
  }

  public MenuSelectedParametersBuilder withSelectedTextualCompletionType(@NotNull String selectedTextualCompletionType) {
    this.selectedTextualCompletionType = selectedTextualCompletionType;
    return this;
  }

  /**
   * Arguments are positional and many neighbours are booleans, so their order must follow the
   * constructor's parameter list exactly, because a swapped pair still compiles and silently
   * exchanges two flags. The builder's own map object is handed over, so flags added after this
   * call still change that same map.
   */
  public MenuSelectedParameters createMenuSelectedParameters() {
    return new MenuSelectedParameters(eventData, selectionIndex, displayedSuggestion, isPrivate, selectionWithExplicitProlog,
                                      numberOfPrologLines, boundMethodCompletion, autocompletePromoCompletion, isNewLineAssignment,
                                      isAssignmentMethodCompletion, isStoryCompletion, manualCompletionsAction, origin,
                                      typeParameterCompletion, attributeFlags, selectedTextualCompletionType);
  }
}
