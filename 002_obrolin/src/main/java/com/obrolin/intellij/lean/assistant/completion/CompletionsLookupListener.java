/*
 * Reports what happened to a completion popup once it closes. Each listener holds one set of
 * anonymous event data and its own creation time, and popup lifetimes are measured from that time.
 * When an item is chosen or the popup is dismissed, it builds a statistics payload from the
 * visible list, the Obrolin rows in it and the query context, then passes the payload to
 * CompletionEvents. A cancel also sends a cancel event with the elapsed time. Choosing a row whose
 * element carries the Obrolin priority data also sends a separate selection event.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEvents;
import com.obrolin.intellij.lean.assistant.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.impl.LookupImpl;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListModel;

public class CompletionsLookupListener implements LookupListener {
  private final CompletionEvents.AnonymousEventData eventData;
  /**
   * Wall-clock milliseconds taken at construction; both the popup visible time and the cancel
   * duration subtract it from the current time.
   */
  final long startTime;

  public CompletionsLookupListener(CompletionEvents.AnonymousEventData eventData) {
    this.eventData = eventData;
    this.startTime = System.currentTimeMillis();
  }

  @Override
  public void itemSelected(final LookupEvent event) {
    // An explicit cancel arriving here is reported as a cancel rather than a selection, so the
    // selection event is not sent for it.
    if (event.isCanceledExplicitly()) {
      menuCanceled();
      sendAutocompleteListStats(event, AutoCompletePopupStatisticsPayload.CloseReason.CANCELED);
    } else {
      sendAutocompleteListStats(event, AutoCompletePopupStatisticsPayload.CloseReason.SELECTED);
      // The selection event is sent only for items carrying the Obrolin priority user data, and
      // only after the statistics event.
      if (event.getItem().getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY) != null) {
        sendObrolinItemSelectedEvent(event);
      }
    }
  }

  @Override
  public void lookupCanceled(final LookupEvent event) {
    sendAutocompleteListStats(event, AutoCompletePopupStatisticsPayload.CloseReason.CANCELED);
    menuCanceled();
  }

  @Override
  public void currentItemChanged(LookupEvent event) { /* Not implemented */ }

  private void sendAutocompleteListStats(final LookupEvent event, AutoCompletePopupStatisticsPayload.CloseReason closeReason) {
    // A RuntimeException, such as a ClassCastException when the lookup is not a LookupImpl or one
    // from a null query payload, is logged here and the event is dropped rather than thrown to the
    // platform.
    try {
      long shownTime = System.currentTimeMillis() - startTime;

      JList components = ((LookupImpl) event.getLookup()).getList();
      // JList returns -1 for both indices when no row is visible, and those values are sent as
      // they are.
      int firstVisibleIndex = components.getFirstVisibleIndex();
      int lastVisibleIndex = components.getLastVisibleIndex();

      ListModel<LookupElement> elements = components.getModel();
      // Starts at the list size as a "none found" value. It is reported only when at least one
      // Obrolin row exists. The scan runs upward, so the first match is the lowest index.
      int firstObrolinElementIndex = elements.getSize();

      List<AutoCompletePopupStatisticsPayload.RowData> obrolinRowsData = new ArrayList<>();

      // For example, with Obrolin rows at positions 2 and 4 of a five-row list, the first index
      // becomes 2 and two RowData entries are recorded.
      for (int i = 0; i < elements.getSize(); i++) {
        LookupElement element = elements.getElementAt(i);
        if (element instanceof ObrolinLookupElement) {
          if (firstObrolinElementIndex > i) {
            firstObrolinElementIndex = i;
          }
          obrolinRowsData.add(new AutoCompletePopupStatisticsPayload.RowData(i, element.getLookupString()));
        }
      }

      AutoCompletePopupStatisticsPayload payload = new AutoCompletePopupStatisticsPayload("autoCompletePopupStatistics", eventData.getSubKind().toString());

      QueryPayload queryPayload = eventData.getQueryPayload();
      payload.setQuery(queryPayload);

      InvocationContext context = queryPayload.getContext();

      // Without a context the two count fields stay unset. Null collections count as zero, so two
      // variables, null fields and one parameter type give 3 classes.
      if (context != null) {
        int numberOfClassesInContext = (context.getVariables() == null ? 0 : context.getVariables().size()) +
                (context.getFields() == null ? 0 : context.getFields().size()) +
                (context.getMethodParameterTypes() == null ? 0 : context.getMethodParameterTypes().size());

        payload.setNumberOfClassesInContext(numberOfClassesInContext);

        int numberOfMethodInvocationsInContext =
                context.getInvocations() == null ? 0 : context.getInvocations().size();
        payload.setNumberOfMethodInvocationsInContext(numberOfMethodInvocationsInContext);
      }

      payload.setTriggeredElement(eventData.getTriggeredElement());
      payload.setUsedCustomMenu(eventData.isUsedCustomMenu());
      payload.setFirstVisibleIndex(firstVisibleIndex);
      payload.setLastVisibleIndex(lastVisibleIndex);
      if (!obrolinRowsData.isEmpty()) {
        payload.setFirstObrolinElementIndex(firstObrolinElementIndex);
        payload.setObrolinRowsData(obrolinRowsData);
      }

      // A selected row is recorded only for a selection while the list has a selected row; the
      // Obrolin flag is only ever set to true here, never cleared.
      if (closeReason == AutoCompletePopupStatisticsPayload.CloseReason.SELECTED && !components.isSelectionEmpty()) {
        LookupElement selectedElement = (LookupElement) components.getSelectedValue();
        if (ObrolinLookupElement.isObrolinLookupElement(selectedElement)) {
          payload.setObrolinElementSelected(true);
        }

        payload.setSelectedElement(new AutoCompletePopupStatisticsPayload.RowData(components.getSelectedIndex(), selectedElement.getLookupString()));
      }

      payload.setCloseReason(closeReason);
      payload.setPopupVisibleTimeMillis(shownTime);
      payload.setReturnTypeUsed(eventData.isReturnTypeUsed());
      payload.setSuggestions(eventData.getSuggestions());

      CompletionEvents.menuClosed(payload);
    } catch (RuntimeException re){
      ObrolinUtils.LOG.warn("Error sending autoCompletePopupStatistics event.", re);
    }
  }

  private void sendObrolinItemSelectedEvent(LookupEvent event) {
    try {
      // The index comes from the list's current selection, while the lookup string comes from the
      // event's item.
      CompletionEvents.menuSelected(eventData, ((LookupImpl) event.getLookup()).getList().getSelectedIndex(), event.getItem().getLookupString(), false);
    } catch (RuntimeException re){
      ObrolinUtils.LOG.warn("Error sending localCompletionMenuSelection event.", re);
    }
  }

  private void menuCanceled() {
    // Sends the number of milliseconds that passed since this listener was created.
    CompletionEvents.menuCanceled(eventData, System.currentTimeMillis() - startTime);
  }


}
