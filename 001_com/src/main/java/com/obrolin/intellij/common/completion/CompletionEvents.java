/*
 * Reports code-completion usage events through AssistantBridge, and collects the per-session data
 * those events carry. Each report method first checks that the bridge is alive. If it is, the
 * method asks the bridge for a request builder, attaches fields with the builder's fluent methods
 * and finishes with asStringAsync. If it is not, nothing is built. The private getEventBuilder
 * overloads are layered: the base one yields an empty Optional when the bridge is down, one
 * overload adds the query and suggestions, and one copies everything from an AnonymousEventData.
 * AnonymousEventData holds the mutable fields for one completion session, and two instances can be
 * folded together with mergeEventData.
 */
package com.obrolin.intellij.common.completion;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.SimplePropertiesContainer;
import com.obrolin.intellij.common.local.LearningStatistics;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.requests.AnonymousStatisticsEventBuilder;
import com.obrolin.intellij.common.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.common.requests.CommonPayloadProperties;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.requests.Payload;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.utils.StatsCollectorBridge;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has only static members and holds no state besides the constant below, so calls need no setup
 * and can come in any order.
 */
public class CompletionEvents {
  /**
   * While this is false, both gotTimeout overloads return without creating a builder, so timeout
   * reporting stays inert.
   */
  private static final boolean SHOULD_SEND_TIMEOUT_EVENTS = false;

  /**
   * Uses the base builder and fixes the language to JS, whatever the caller's context. When the
   * bridge is not alive, ifPresent skips the whole chain.
   */
  public static void reportJSMethodOpportunity(@NotNull Project project, String triggeredElement, String jsQueriedType) {
    getEventBuilder("js_opportunity", ProviderKind.METHOD, project).ifPresent(builder ->
    builder.withTriggeredElement(triggeredElement)
        .withJsQueriedType(jsQueriedType)
        .withLanguage(Language.JS)
        .asStringAsync());
  }

  /**
   * Sends an event that has only a name and a sub-kind. kind.toString() is called unguarded, so a
   * null kind throws only while the bridge is alive.
   */
  public static void reportEvent(String name, ProviderKind kind, @NotNull Project project) {
    if (AssistantBridge.instance().isAlive()) {
      AssistantBridge.instance().buildStatisticsRequest(name, kind.toString(), project).asStringAsync();
    }
  }

  /**
   * Every other builder path starts here. Returning an empty Optional lets callers write ifPresent
   * chains instead of repeating the isAlive check.
   */
  private static Optional<AnonymousStatisticsEventBuilder> getEventBuilder(String name, ProviderKind kind, @NotNull Project project) {
    if (AssistantBridge.instance().isAlive()) {
      return Optional.of(AssistantBridge.instance().buildStatisticsRequest(name, kind.toString(), project));
    } else {
      return Optional.empty();
    }
  }

  /**
   * The private-suggestion count is taken from the same completions list that is attached, so the
   * two always describe the same set.
   */
  private static Optional<AnonymousStatisticsEventBuilder> getEventBuilder(String name, ProviderKind kind, @NotNull Project project,
                                                                           Payload query, @NotNull List<? extends ICompletion> completions) {
    return getEventBuilder(name, kind, project).map(builder ->
        builder.withQuery(query).withSuggestions(completions)
            .withProperty("numberOfPrivateSuggestions", ICompletion.countPrivateSuggestions(completions)));
  }

  /**
   * Copies data's free-form properties first, including the isMLSortingEnabled flag set by the
   * AnonymousEventData constructor. It then adds the typed fields, and the private count comes
   * from data's suggestions.
   */
  private static Optional<AnonymousStatisticsEventBuilder> getEventBuilder(String name, AnonymousEventData data) {
    return getEventBuilder(name, data.getSubKind(), data.getProject()).map(builder -> {
      data.getProperties().forEach(builder::withProperty);
      return builder.withQuery(data.getQueryPayload()).withSuggestions(data.getSuggestions()).withLanguage(data.getLanguage())
          .withJsQueriedType(data.getJsQueriedType())
          .withProperty("numberOfPrivateSuggestions", ICompletion.countPrivateSuggestions(data.getSuggestions()));
    });
  }

  /**
   * Starts from the builder filled from the session's AnonymousEventData, then layers on the
   * selection details that only MenuSelectedParameters knows: which suggestion was shown and
   * picked, prolog use, and the completion-style flags.
   */
  public static void menuSelected(MenuSelectedParameters parameters) {
    getEventBuilder("localCompletionMenuSelection", parameters.getEventData()).ifPresent(builder -> {
      builder
          .withTriggeredElement(parameters.getEventData().getTriggeredElement())
          .withDisplayedSuggestion(parameters.getDisplayedSuggestion())
          .withSuggestionSelected(parameters.getSelectionIndex())
          .withPrologSelection(parameters.isSelectionWithExplicitProlog())
          .withNumberOfPrologLines(parameters.getNumberOfPrologLines())
          .withUsedCustomMenu(parameters.getEventData().isUsedCustomMenu())
          .withReturnTypeUsed(parameters.getEventData().isReturnTypeUsed())
          .withBoundMethodCompletion(parameters.isBoundMethodCompletion())
          .withAutocompletePromoCompletion(parameters.isAutocompletePromoCompletion())
          .withNewLineAssignment(parameters.isNewLineAssignment())
          .withAssignmentMethodCompletion(parameters.isAssignmentMethodCompletion())
          .withManualCompletionsAction(parameters.getManualCompletionsAction())
          .withProperty("storyCompletion", parameters.isStoryCompletion())
          .withProperty("origin", parameters.getOrigin())
          .withProperty("isPrivate", parameters.isPrivate())
          .withProperty("typeParameterCompletion", parameters.isTypeParameterCompletion());
      // The SDK property is added only when IDEUtils resolves a JDK for the project; otherwise the
      // key is absent rather than null.
      IDEUtils.getProjectJdk(parameters.getEventData().getProject()).ifPresent(current -> builder.withProperty(CommonPayloadProperties.CURRENT_PROJECT_SDK.getName(), current));
      // Attribute flags are applied after the fixed properties, each key/value pair becoming its
      // own property.
      parameters.getAttributeFlags().forEach(builder::withProperty);

      // The getter is called once and its result is cached, so the null check and the value
      // written cannot differ.
      final String selectedType;
      if ((selectedType = parameters.getSelectedTextualCompletionType()) != null) {
        builder.withNonNullProperty("selectedTextualCompletionType", selectedType);
      }
      // Called last, so every property set above is on the builder when it is finalised.
      builder.asStringAsync();
    });
  }

  /**
   * The event name depends on the flag: true yields "openCompletionsMenuWithPrefix", false yields
   * "openCompletionsMenu". A null usedCustomMenu or returnTypeUsed is reported as false.
   */
  public static void menuOpened(AnonymousEventData data, boolean containsLocalOrEnclosing) {
    getEventBuilder("openCompletionsMenu" + (containsLocalOrEnclosing ? "WithPrefix" : ""), data).ifPresent(builder ->
        builder.withTriggeredElement(data.getTriggeredElement())
            .withUsedCustomMenu(data.isUsedCustomMenu())
            .withReturnTypeUsed(data.isReturnTypeUsed())
            .asStringAsync()
    );
  }

  /**
   * Both public gotResult overloads funnel here, so every result event is named
   * "localCompletionsResult" and carries the same field set.
   */
  private static void gotResult(ProviderKind kind, @NotNull Project project, Payload query,
                                @NotNull List<? extends ICompletion> completions, String triggeredElement,
                                long evalTime, long requestTime, Language language, String jsQueriedType,
                                boolean storyCompletion) {
    getEventBuilder("localCompletionsResult", kind, project, query, completions).ifPresent(builder ->
        builder.withTriggeredElement(triggeredElement)
            .withEvalTime(evalTime)
            .withLanguage(language)
            .withRequestTime(requestTime)
            .withJsQueriedType(jsQueriedType)
            .withProperty("storyCompletion", storyCompletion)
            .asStringAsync());
  }

  /**
   * Convenience form for non-story results. storyCompletion is passed as false.
   */
  public static void gotResult(ProviderKind kind, @NotNull Project project, Payload query,
                               @NotNull List<? extends ICompletion> completions, String triggeredElement,
                               long evalTime, long requestTime, Language language, String jsQueriedType) {
    gotResult(kind, project, query, completions, triggeredElement, evalTime, requestTime, language, jsQueriedType, false);
  }

  /**
   * Convenience form for callers with no JS queried type. jsQueriedType is passed as null.
   */
  public static void gotResult(ProviderKind kind, @NotNull Project project, Payload query, @NotNull List<? extends ICompletion> completions,
                               String triggeredElement,
                               long evalTime, long requestTime, Language language, boolean storyCompletion) {
    gotResult(kind, project, query, completions, triggeredElement, evalTime, requestTime, language, null, storyCompletion);
  }

  /**
   * Delegates with a null bridgeName, which the full overload would use as the event name.
   */
  public static void gotTimeout(@NotNull Project project, ProviderKind kind, String triggeredElement,
                                Payload query, String jsQueriedType,
                                long evalTime, boolean cacheHit, Language language) {
    gotTimeout(project, kind, triggeredElement, query, jsQueriedType, evalTime, cacheHit, language, null);
  }

  /**
   * bridgeName is the event name given to the builder. The remaining arguments go to
   * logTimeoutEvent.
   */
  public static void gotTimeout(@NotNull Project project, ProviderKind kind, String triggeredElement,
                                Payload query, String jsQueriedType,
                                long evalTime, boolean cacheHit, Language language, String bridgeName) {
    if (SHOULD_SEND_TIMEOUT_EVENTS) {
      getEventBuilder(bridgeName, kind, project).ifPresent(builder -> logTimeoutEvent(query, triggeredElement, evalTime, cacheHit, language, jsQueriedType, builder));
    }
  }

  /**
   * The popup payload is already assembled by the caller. The bridge turns it into its own request
   * type instead of an anonymous statistics event.
   */
  public static void menuClosed(AutoCompletePopupStatisticsPayload payload, @NotNull Project project) {
    if (AssistantBridge.instance().isAlive()) {
      AssistantBridge.instance().buildAutoCompletePopupStatisticsRequest(payload, project).asStringAsync();
    }
  }

  /**
   * Uses the bridge's IDE-message builder rather than the anonymous statistics builder, and
   * returns early when the bridge is down.
   */
  public static void missedOpportunity(ProviderKind kind, @NotNull Project project, Payload query,
                                       @Nullable LearningStatistics avgOccurrences) {
    if (!AssistantBridge.instance().isAlive()) return;
    IdeMessageEventBuilder hint = AssistantBridge.instance().getIdeMessageEventBuilder("missedOpportunity", project);
    // The learning statistics write straight into the hint's payload before subKind and query are
    // added. A null avgOccurrences just skips that step.
    Optional.ofNullable(avgOccurrences).ifPresent((stats) -> stats.fillPayloadWithTotalTypes(hint.getPayload()));
    hint.withProperty("subKind", kind.toString()).withProperty("query", query).asStringAsync();
  }

  /**
   * Shared body for timeout events. The caller supplies a builder already created with the event
   * name and kind.
   */
  private static void logTimeoutEvent(Payload query, String triggeredElement, long evalTime, boolean cacheHit,
                                      Language language, String jsQueriedType, AnonymousStatisticsEventBuilder builder) {
    builder.withQuery(query)
        .withTriggeredElement(triggeredElement)
        .withEvalTime(evalTime)
        .withCacheHit(cacheHit)
        .withLanguage(language)
        .withJsQueriedType(jsQueriedType)
        .asStringAsync();
  }

  /**
   * Mutable carrier for one completion session, built by the constructor and then filled through
   * fluent setters that return this. The Boolean fields use null to mean "not set": the is*
   * getters read null as false, and mergeEventData relies on null to decide which side wins.
   */
  public static class AnonymousEventData extends SimplePropertiesContainer {
    @NotNull
    private ProviderKind subKind;
    @NotNull
    private Project project;
    private Payload queryPayload;
    @NotNull
    private List<? extends ICompletion> suggestions;
    private String triggeredElement;
    private Boolean usedCustomMenu;
    private Boolean returnTypeUsed;
    private Boolean afterEquals;
    private List<String> expectedTypes;
    /**
     * This default is always overwritten by the constructor, which can leave it null.
     */
    private Language language = Language.JAVA;
    private String jsQueriedType;
    private Boolean withoutOpenVariables;

    public AnonymousEventData(@NotNull ProviderKind subKind, @NotNull Project project,
                              Payload queryPayload,
                              com.intellij.lang.Language currentLanguage,
                              @NotNull List<? extends ICompletion> lastSuggestions) {
      this.subKind = subKind;
      this.project = project;
      this.queryPayload = queryPayload;
      // An IntelliJ language with no mapping leaves language null, and getEventBuilder passes that
      // null to withLanguage.
      this.language = ObrolinUtils.fromIntellijToObrolinLanguage(currentLanguage).orElse(null);
      this.suggestions = lastSuggestions;
      // Recorded once at construction, so the flag reflects the ML-sorting setting for
      // currentLanguage at that moment, not when the event is sent.
      setProperty("isMLSortingEnabled", StatsCollectorBridge.isMLSortEnabled(currentLanguage));
    }

    public AnonymousEventData withTriggeredElement(String triggeredElement) {
      this.triggeredElement = triggeredElement;
      return this;
    }

    public AnonymousEventData withJsQueriedType(String jsQueriedType) {
      this.jsQueriedType = jsQueriedType;
      return this;
    }

    public AnonymousEventData withCustomMenu(Boolean usedCustomMenu) {
      this.usedCustomMenu = usedCustomMenu;
      return this;
    }

    public AnonymousEventData withReturnTypeUsed(Boolean returnTypeUsed) {
      this.returnTypeUsed = returnTypeUsed;
      return this;
    }

    public AnonymousEventData withAfterEquals(Boolean afterEquals) {
      this.afterEquals = afterEquals;
      return this;
    }

    public AnonymousEventData withExpectedTypes(List<String> expectedTypes) {
      this.expectedTypes = expectedTypes;
      return this;
    }

    public AnonymousEventData withQueryPayload(Payload queryPayload) {
      this.queryPayload = queryPayload;
      return this;
    }

    public AnonymousEventData setWithoutOpenVariables(Boolean withoutOpenVariables) {
      this.withoutOpenVariables = withoutOpenVariables;
      return this;
    }

    @NotNull
    public ProviderKind getSubKind() {
      return subKind;
    }

    public Payload getQueryPayload() {
      return queryPayload;
    }

    public List<? extends ICompletion> getSuggestions() {
      return suggestions;
    }

    public String getTriggeredElement() {
      return triggeredElement;
    }

    public boolean isUsedCustomMenu() {
      // For example, if withCustomMenu was never called, usedCustomMenu stays null and this
      // returns false.
      return usedCustomMenu != null && usedCustomMenu;
    }

    public boolean isReturnTypeUsed() {
      return returnTypeUsed != null && returnTypeUsed;
    }

    public boolean isAfterEquals() {
      return afterEquals != null && afterEquals;
    }

    public List<String> getExpectedTypes() {
      return expectedTypes;
    }

    public Language getLanguage() {
      return language;
    }

    public String getJsQueriedType() {
      return jsQueriedType;
    }

    public boolean isWithoutOpenVariables() {
      return withoutOpenVariables != null && withoutOpenVariables;
    }

    /**
     * mergeEventData calls merge on the returned map, so it relies on this being the live, mutable
     * map held by SimplePropertiesContainer.
     */
    @Override
    public Map<String, Object> getProperties() {
      return super.getProperties();
    }

    @NotNull
    public Project getProject() {
      return project;
    }

    /**
     * Folds another event's data into this one. With preferOther true, other wins wherever it has
     * a value. With false, other only fills fields this object left null. project and language are
     * never taken from other.
     */
    public void mergeEventData(AnonymousEventData other, boolean preferOther) {
      // subKind is replaced outright when preferOther is true, with no null check.
      this.subKind = preferOther ? other.subKind : subKind;
      // Like the fields below, queryPayload is taken from other only where other has a value.
      this.queryPayload = (preferOther || queryPayload == null) && other.queryPayload != null ? other.queryPayload : queryPayload;
      // Builds a new list with this object's suggestions first and then other's. Duplicates are
      // kept, and neither source list is modified.
      this.suggestions = new ArrayList<>(new ArrayList<ICompletion>(this.getSuggestions()) {{
        // The double-brace initializer fills a temporary anonymous ArrayList subclass, whose
        // contents are then copied into the plain ArrayList kept in suggestions. A null
        // suggestions list on either side would throw here.
        addAll(new ArrayList<>(other.getSuggestions()));
      }});
      // For each nullable field, other's value is used only if it is non-null and either
      // preferOther is set or this field is null. For example, preferOther=false,
      // triggeredElement="a" and other's "b" keeps "a".
      this.triggeredElement = (preferOther || triggeredElement == null) && other.triggeredElement != null ? other.triggeredElement : this.triggeredElement;
      // With preferOther true the existing value can still survive: usedCustomMenu=TRUE and
      // other's null keeps TRUE, because a null from other is never taken.
      this.usedCustomMenu = (preferOther || usedCustomMenu == null) && other.usedCustomMenu != null ? other.usedCustomMenu : this.usedCustomMenu;
      this.returnTypeUsed = (preferOther || returnTypeUsed == null) && other.returnTypeUsed != null ? other.returnTypeUsed : this.returnTypeUsed;
      this.afterEquals = (preferOther || afterEquals == null) && other.afterEquals != null ? other.afterEquals : this.afterEquals;
      this.expectedTypes = (preferOther || this.expectedTypes == null) && other.expectedTypes != null ? other.expectedTypes : this.expectedTypes;
      this.jsQueriedType = (preferOther || this.jsQueriedType == null) && other.jsQueriedType != null ? other.jsQueriedType : this.jsQueriedType;
      this.withoutOpenVariables = (preferOther || this.withoutOpenVariables == null) && other.withoutOpenVariables != null ? other.withoutOpenVariables : this.withoutOpenVariables;
      // Keys only in other are added. For keys in both, other's value wins when preferOther is
      // true, otherwise the existing value stays.
      other.getProperties().forEach((k, v) -> this.getProperties().merge(k, v, (oldV, newV) -> preferOther ? v : oldV));
    }
  }
}
