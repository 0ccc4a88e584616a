/*
 * Turns the close of one completion popup into analytics events. itemSelected and lookupCanceled
 * both pass through sendAutocompleteListStats, which walks the popup's whole list model. For
 * Obrolin rows it gathers flags and row data, lets each registered processor see each row and add
 * to the payload, then hands the result to CompletionEvents.menuClosed. A selection of an Obrolin
 * item also goes through sendObrolinItemSelectedEvent, which fills a MenuSelectedParametersBuilder
 * and calls CompletionEvents.menuSelected. Both paths read and partly change the shared eventData.
 * merge builds a new listener from two, keeping the earlier start time and the union of their
 * processors.
 */
package com.obrolin.intellij.common.completion;

import com.obrolin.intellij.common.javascript.ObrolinJsLookupElementBase;
import com.obrolin.intellij.common.model.CompletionSelectionAnalyticsDataProvider;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.common.requests.ContextualPayload;
import com.obrolin.intellij.common.requests.Payload;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.impl.LookupImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JList;
import javax.swing.ListModel;

import org.jetbrains.annotations.NotNull;

import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.OBROLIN_COMPLETION_ANALYTICS;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.OBROLIN_COMPLETION_ANALYTIC_STRING;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.OBROLIN_COMPLETION_TYPE;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.getObrolinQueryPayload;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.getCompletionOrigin;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.isAssignmentMethodCompletion;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.isAutocompletePromoCompletion;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.isBoundMethodCompletion;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.isObrolinLookupElement;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.isManualCompletion;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.isNewLineAssignmentCompletion;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.isPrivateCompletion;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.isStoryCompletion;
import static com.obrolin.intellij.common.completion.ObrolinLookupElementBase.isTypeParameterCompletion;
import static com.obrolin.intellij.common.utils.ObrolinUtils.LOG;
import static java.lang.Math.min;

/**
 * Reports on one completion popup. Every close sends popup statistics, and selecting a Obrolin item
 * also sends a separate selection event.
 */
public class CompletionsLookupListener implements LookupListener {
  /**
   * Shared with merged listeners and changed in place: merge calls mergeEventData on it, and an
   * EARLY_METHOD selection replaces its query payload and sets a property on it.
   */
  protected final CompletionEvents.AnonymousEventData eventData;
  /**
   * Wall-clock milliseconds; the popup's visible time is measured from here when the statistics
   * are sent.
   */
  final long startTime;
  /**
   * Processors see every row of the popup, Obrolin or not. They add to the statistics payload and
   * give one attribute flag on a selection.
   */
  private List<ElemetAttributeProcessor> elementProcessor = new ArrayList<>();

  /**
   * Stamps the start with the current time, so build the listener when the popup opens.
   */
  public CompletionsLookupListener(CompletionEvents.AnonymousEventData data) {
    this(data, System.currentTimeMillis());
  }

  /**
   * merge uses this form to carry the earlier of two start times.
   */
  public CompletionsLookupListener(CompletionEvents.AnonymousEventData eventData, long startTime) {
    this.eventData = eventData;
    this.startTime = startTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public CompletionEvents.AnonymousEventData getEventData() {
    return eventData;
  }

  /**
   * The statistics are sent before the selection event so that they read eventData before
   * sendObrolinItemSelectedEvent swaps its query payload and sets isEarlyMethodCompletion.
   */
  @Override
  public void itemSelected(LookupEvent event) {

    if (event.isCanceledExplicitly()) {
      menuCanceled();
      sendAutocompleteListStats(event, AutoCompletePopupStatisticsPayload.CloseReason.CANCELED);
      return;
    }
    sendAutocompleteListStats(event, AutoCompletePopupStatisticsPayload.CloseReason.SELECTED);
    // Statistics go out for every selection, but the selection event goes out only for Obrolin
    // items.
    if (isObrolinElement(event.getItem()))
      sendObrolinItemSelectedEvent(event);
  }

  /**
   * Decorators are unwrapped recursively, so a Obrolin element nested in any number of
   * LookupElementDecorator layers still counts. ModifiableLookupElementDecorator counts without
   * unwrapping.
   */
  public boolean isObrolinElement(LookupElement lookup) {
    return isObrolinLookupElement(lookup) ||
      lookup instanceof ObrolinJsLookupElementBase ||
      lookup instanceof ModifiableLookupElementDecorator ||
      (lookup instanceof LookupElementDecorator
        && isObrolinElement(((LookupElementDecorator) lookup).getDelegate()));
  }

  @Override
  public void lookupCanceled(@NotNull LookupEvent event) {
    sendAutocompleteListStats(event, AutoCompletePopupStatisticsPayload.CloseReason.CANCELED);
    menuCanceled();
  }

  /**
   * Moving the highlight between rows is not reported; only the close is.
   */
  @Override
  public void currentItemChanged(@NotNull LookupEvent event) {
  }

  /**
   * The cast to LookupImpl expects the platform's own popup class; a ClassCastException, like any
   * RuntimeException here, is logged by the catch below and no statistics event is sent.
   */
  private void sendAutocompleteListStats(LookupEvent event, AutoCompletePopupStatisticsPayload.CloseReason closeReason) {
    try {
      // For example, startTime 1000 and a close at 1450 give 450 ms.
      final long popupVisibleTimeMillis = System.currentTimeMillis() - startTime;

      JList jList = ((LookupImpl) event.getLookup()).getList();
      // Swing returns -1 for both indexes when the list is empty or nothing is shown.
      int firstVisibleIndex = jList.getFirstVisibleIndex();
      int lastVisibleIndex = jList.getLastVisibleIndex();
      ListModel model = jList.getModel();
      // The list size is a sentinel for "no Obrolin row" and is only sent when rowData is
      // non-empty. With Obrolin rows at 3 and 7 of 10, the result is 3.
      int firstObrolinIndex = model.getSize();
      List<AutoCompletePopupStatisticsPayload.RowData> rowData = new ArrayList<>();

      boolean hasBoundMethodCompletions = false;
      boolean hasAssignmentMethodCompletions = false;
      boolean hasManualCompletions = false;
      boolean hasStoryCompletions = false;
      boolean hasTypeParameterCompletions = false;
      boolean hasTextualCompletions = false;
      boolean hasEarlyMethodCompletions = false;
      ObrolinCompletionType completionType = null;
      // An AtomicInteger so the lambda below can count while the local stays effectively final.
      AtomicInteger cacheLocalSuggestionHit = new AtomicInteger();
      for (int i = 0; i < model.getSize(); i++) {
        LookupElement lookupElement = (LookupElement) model.getElementAt(i);

        if (!isObrolinElement(lookupElement)) {
          // Non-Obrolin rows still feed the processors but skip every Obrolin-specific flag.
          elementProcessor.forEach(p -> p.accept(lookupElement));
          continue;
        }
        // Rows are visited in order, so the first Obrolin row found sets the index and later rows
        // never lower it.
        if (firstObrolinIndex > i) {
          firstObrolinIndex = i;
        }
        // The stored index is the row's position in the full list, not its rank among Obrolin
        // rows.
        rowData.add(new AutoCompletePopupStatisticsPayload.RowData(i, getDisplayedSuggestionString(lookupElement)));

        // Bound, assignment and manual flags are gathered only for METHOD popups. Within one row,
        // bound wins over assignment because of the else-if; across rows, both flags can end up
        // true.
        if (ProviderKind.METHOD == eventData.getSubKind()) {
          if (isBoundMethodCompletion(lookupElement)) {
            hasBoundMethodCompletions = true;
          } else if (isAssignmentMethodCompletion(lookupElement)) {
            hasAssignmentMethodCompletions = true;
          }

          if (isManualCompletion(lookupElement)) {
            hasManualCompletions = true;
          }
        }

        if (isStoryCompletion(lookupElement)) {
          hasStoryCompletions = true;
        }
        if (isTypeParameterCompletion(lookupElement)) {
          hasTypeParameterCompletions = true;
        }

        // Only the first textual type in list order is kept. With FIELD_NAME at row 2 and COMMENT
        // at row 5, TextualCompletionsType is FIELD_NAME. EARLY_METHOD sets only its own flag, and
        // other types are ignored.
        ObrolinCompletionType ct = lookupElement.getCopyableUserData(OBROLIN_COMPLETION_TYPE);
        if (ct != null) {
          switch (ct) {
            case ANNOTATION:
            case FIELD_NAME:
            case LOCAL_VARIABLE_NAME:
            case PARAMETER_NAME:
            case TEXTUAL_ASSIGNMENT:
            case COMMENT:
              hasTextualCompletions = true;
              if (completionType == null) {
                completionType = ct;
              }
              break;
            case EARLY_METHOD:
              hasEarlyMethodCompletions = true;
              break;
          }
        }

        // Counts rows whose origin is exactly "local-learning"; rows with no origin add nothing.
        getCompletionOrigin(lookupElement).ifPresent(s -> {
          if (s.equals("local-learning")) {
            cacheLocalSuggestionHit.getAndIncrement();
          }
        });
        // Each row reaches the processors once, either here or in the non-Obrolin branch above.
        elementProcessor.forEach(p -> p.accept(lookupElement));
      }

      AutoCompletePopupStatisticsPayload payload = new AutoCompletePopupStatisticsPayload("autoCompletePopupStatistics", eventData.getSubKind().toString(), eventData.getLanguage());
      final Payload queryPayload = eventData.getQueryPayload();
      payload.fillFromContainer(eventData);
      payload.setQuery(queryPayload);
      payload.setHasBoundMethodCompletions(hasBoundMethodCompletions);
      payload.setHasAssignmentMethodCompletions(hasAssignmentMethodCompletions);
      payload.setHasManualCompletions(hasManualCompletions);
      payload.setProperty("hasStoryCompletions", hasStoryCompletions);
      payload.setProperty("hasTypeParameterCompletions", hasTypeParameterCompletions);
      payload.setProperty("hasTextualCompletions", hasTextualCompletions);
      if (completionType != null) {
        payload.setProperty("TextualCompletionsType", completionType);
      }
      payload.setProperty("hasEarlyMethodCompletions", hasEarlyMethodCompletions);
      Optional<Integer> numberOfClassesInContext = Optional.empty();
      Optional<Integer> numberOfMethodInvocationsInContext = Optional.empty();
      // Context counts are filled only for a ContextualPayload; otherwise both stay empty and
      // their setters are not called.
      if (queryPayload instanceof ContextualPayload) {
        ContextualPayload contextualPayload = (ContextualPayload) queryPayload;
        numberOfClassesInContext = contextualPayload.numberOfClassesInContext();
        numberOfMethodInvocationsInContext = contextualPayload.numberOfInvocations();
      }
      numberOfClassesInContext.ifPresent(payload::setNumberOfClassesInContext);
      numberOfMethodInvocationsInContext.ifPresent(payload::setNumberOfMethodInvocationsInContext);
      payload.setTriggeredElement(eventData.getTriggeredElement());
      payload.setJsQueriedType(eventData.getJsQueriedType());
      payload.setUsedCustomMenu(eventData.isUsedCustomMenu());
      payload.setFirstVisibleIndex(firstVisibleIndex);
      payload.setLastVisibleIndex(lastVisibleIndex);
      payload.setLanguage(eventData.getLanguage());
      payload.setProperty("numberOfLocalLearningSuggestions", cacheLocalSuggestionHit.intValue());
      // Processors fill the payload only after the row loop, so they can report on the whole list
      // they consumed.
      elementProcessor.forEach(p -> p.fillPayload(payload));
      // With no Obrolin rows, neither the first index, which still holds the list size, nor the
      // row data is set.
      if (!rowData.isEmpty()) {
        payload.setFirstObrolinElementIndex(firstObrolinIndex);
        payload.setObrolinRowsData(rowData);
      }

      // Selected-row data is sent only for a SELECTED close with a selection present. The row
      // itself is recorded even when it is not a Obrolin item.
      if (closeReason == AutoCompletePopupStatisticsPayload.CloseReason.SELECTED && !jList.isSelectionEmpty()) {
        // The selected value is cast to LookupElement on the same assumption as the rows above.
        LookupElement lookup = (LookupElement) jList.getSelectedValue();
        if (isObrolinElement(lookup)) {
          payload.setObrolinElementSelected(true);
          if (isBoundMethodCompletion(lookup)) {
            payload.setBoundCompletionSelected(true);
          }

          getCompletionOrigin(lookup).ifPresent(origin -> payload.setProperty("completionOrigin", origin));
          com.obrolin.intellij.common.completion.ObrolinCompletionType ct = lookup.getCopyableUserData(OBROLIN_COMPLETION_TYPE);
          if (ct != null) {
            payload.setProperty("selectedCompletionType", ct);
            // For an EARLY_METHOD selection, the query set from eventData earlier is replaced by
            // the payload stored on the selected item.
            if (ct == ObrolinCompletionType.EARLY_METHOD) {
              payload.setQuery(getObrolinQueryPayload(lookup));
            }
          }
        }
        // Like the row data, the selected index counts all rows of the list.
        payload.setSelectedElement(new AutoCompletePopupStatisticsPayload.RowData(jList.getSelectedIndex(), getDisplayedSuggestionString(lookup)));
      }
      // Counted from eventData's suggestions, not from the rows shown in the popup.
      payload.setProperty("numberOfPrivateSuggestions", ICompletion.countPrivateSuggestions(eventData.getSuggestions()));

      payload.setCloseReason(closeReason);
      payload.setPopupVisibleTimeMillis(popupVisibleTimeMillis);
      payload.setReturnTypeUsed(eventData.isReturnTypeUsed());
      payload.setSuggestions(eventData.getSuggestions());
      payload.setAfterEquals(eventData.isAfterEquals());
      payload.setExpectedTypes(eventData.getExpectedTypes());
      // Sending is the last step, so an exception anywhere above means no event goes out at all.
      CompletionEvents.menuClosed(payload, eventData.getProject());
    } catch (RuntimeException ex) {
      LOG.warn("Error sending autoCompletePopupStatistics event.", ex);
    }
  }

  /**
   * Called only for Obrolin items. Any RuntimeException is logged and no selection event is sent.
   */
  private void sendObrolinItemSelectedEvent(LookupEvent event) {
    try {

      // The event's item is the selected element that itemSelected has already checked as Obrolin.
      LookupElement item = event.getItem();
      CompletionSelectionAnalyticsDataProvider analytics = item.getCopyableUserData(OBROLIN_COMPLETION_ANALYTICS);
      boolean selectionWithExplicitProlog = false;
      int numberOfPrologLines = 0;
      String manualCompletionsAction = null;
      // Without analytics data, the prolog flag stays false, the line count 0 and the manual
      // action null.
      if (analytics != null) {
        selectionWithExplicitProlog = analytics.isPrologContainsMethodTarget();

        // The prolog without open variables is used only when eventData asks for it and the
        // analytics object is a LocalCompletion; otherwise getProlog is used. A three-line prolog
        // gives numberOfPrologLines 3.
        Collection<String> prolog = eventData.isWithoutOpenVariables() && analytics instanceof LocalCompletion
          ? ((LocalCompletion) analytics).getPrologWithoutOpenVariables()
          : analytics.getProlog();
        numberOfPrologLines = prolog.size();
        manualCompletionsAction = analytics.getManualCompletionsAction();
      }

      String displayedSuggestion = getDisplayedSuggestionString(event.getItem());
      // The selection index is read from the popup list, so it counts non-Obrolin rows too.
      MenuSelectedParametersBuilder builder = new MenuSelectedParametersBuilder().setEventData(eventData)
        .setSelectionIndex(((LookupImpl) event.getLookup()).getList().getSelectedIndex())
        .setDisplayedSuggestion(displayedSuggestion).setIsPrivate(isPrivateCompletion(item))
        .setSelectionWithExplicitProlog(selectionWithExplicitProlog).setNumberOfPrologLines(numberOfPrologLines)
        .setBoundMethodCompletion(isBoundMethodCompletion(item))
        .setAutocompletePromoCompletion(isAutocompletePromoCompletion(item))
        .setIsNewLineAssignment(isNewLineAssignmentCompletion(item))
        .setIsAssignmentMethodCompletion(isAssignmentMethodCompletion(item))
        .setIsStoryCompletion(isStoryCompletion(item))
        .setManualCompletionsAction(manualCompletionsAction)
        .setTypeParameterCompletion(isTypeParameterCompletion(item));

      // Each processor adds one flag, keyed by its attribute text, whose value is its test on the
      // selected item.
      elementProcessor.forEach(p -> builder.withAttributeFlag(p.getAttributeText(), p.test(item)));
      getCompletionOrigin(item).ifPresent(origin -> builder.setOrigin(origin));
      ObrolinCompletionType ct = item.getCopyableUserData(OBROLIN_COMPLETION_TYPE);
      Optional<String> selectedTextualCompletionType = Optional.empty();
      boolean isEarlyMethodCompletion = false;
      // Textual types are passed on as their string form, while EARLY_METHOD changes the shared
      // eventData in place rather than the builder.
      if (ct != null) {
        switch (ct) {
          case ANNOTATION:
          case FIELD_NAME:
          case LOCAL_VARIABLE_NAME:
          case PARAMETER_NAME:
          case TEXTUAL_ASSIGNMENT:
          case COMMENT:
            selectedTextualCompletionType = Optional.of(ct.toString());
            break;
          case EARLY_METHOD:
            eventData.withQueryPayload(getObrolinQueryPayload(item));
            isEarlyMethodCompletion = true;
            break;
        }
      }
      // Set on each selection event, with false for anything but EARLY_METHOD.
      eventData.setProperty("isEarlyMethodCompletion", isEarlyMethodCompletion);
      selectedTextualCompletionType.ifPresent(type -> builder.withSelectedTextualCompletionType(type));
      CompletionEvents.menuSelected(builder.createMenuSelectedParameters());
    } catch (RuntimeException ex) {
      LOG.warn("Error sending localCompletionMenuSelection event.", ex);
    }
  }

  /**
   * Prefers the analytics string stored on the item and falls back to its lookup string when none
   * is stored. Both the row data and the selection events use this.
   */
  private String getDisplayedSuggestionString(LookupElement item) {
    String analyticString = item.getCopyableUserData(OBROLIN_COMPLETION_ANALYTIC_STRING);
    return analyticString != null ? analyticString : item.getLookupString();
  }

  /**
   * Has an empty body; both cancel paths call it.
   */
  private void menuCanceled() {
  }

  /**
   * Both listeners end up sharing this listener's eventData, which is merged in place. The start
   * time is the earlier one: 1000 and 1200 give 1000. Processors are deduplicated through a
   * HashSet by equals and hashCode, and they land in that set's iteration order, which need not
   * match either source list.
   */
  @NotNull
  protected CompletionsLookupListener merge(@NotNull CompletionsLookupListener other) {
    long otherStartTime = min(startTime, other.startTime);
    eventData.mergeEventData(other.eventData, false);
    CompletionsLookupListener l = new CompletionsLookupListener(eventData, otherStartTime);
    Set<ElemetAttributeProcessor> merged = new HashSet<>(elementProcessor);
    merged.addAll(other.elementProcessor);
    l.elementProcessor.addAll(merged);
    return l;
  }

  /**
   * Duplicates are not filtered here, only in merge, so a processor added twice sees each row
   * twice. Processors must be added before the popup closes to take part.
   */
  public void addElementProcessor(@NotNull ElemetAttributeProcessor p) {
    elementProcessor.add(p);
  }

  /**
   * accept is called once per popup row and fillPayload once per statistics send. test and
   * getAttributeText are called once per Obrolin selection event.
   */
  public interface ElemetAttributeProcessor extends Consumer<LookupElement>, Predicate<LookupElement> {

    void fillPayload(@NotNull AutoCompletePopupStatisticsPayload payload);

    String getAttributeText();
  }
}
