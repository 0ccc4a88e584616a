/*
 * Holds the statistics for one autocomplete popup, sent as an IDE message. It extends the IDE
 * message payload with the popup's sub-kind, query, visible index range, selected row, rows of the
 * plugin's own items, close reason, visible time, and counts of context classes, method
 * invocations and suggestions. Callers fill it through setters after construction. Two of those
 * setters derive extra fields, so the visible-time bucket and the suggestion count follow from the
 * values passed in. Under the Gson that EventBuilder uses to write payloads, each field name
 * becomes a JSON key.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.assistant.model.ICompletion;
import com.obrolin.intellij.common.utils.StatisticsUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class AutoCompletePopupStatisticsPayload extends IdeMessagePayload {

    private String subKind;
    private QueryPayload query;
    private String triggeredElement;
    private boolean usedCustomMenu;
    private int firstVisibleIndex;
    private int lastVisibleIndex;
    /**
     * Boxed so it can stay null until set. With a Gson built like EventBuilder's, which does not
     * call serializeNulls, an unset index is left out of the JSON instead of being sent as 0.
     */
    private Integer firstObrolinElementIndex;
    private RowData selectedElement;

    /**
     * Rows of the plugin's own elements in the popup, each pairing a row index with its lookup
     * string.
     */
    private List<RowData> obrolinRowsData;

    private CloseReason closeReason;
    private long popupVisibleTimeMillis;
    private String popupVisibleTimeBucket;
    /**
     * The JSON key is "isObrolinElementSelected", taken from this field name rather than from the
     * accessor.
     */
    private boolean isObrolinElementSelected;
    private int numberOfClassesInContext;
    private int numberOfMethodInvocationsInContext;
    private List<String> suggestions;
    private int numberOfSuggestions;
    private boolean returnTypeUsed;


    /**
     * Passes kind to the IDE message payload, which fills client data and default properties;
     * subKind narrows the kind.
     */
    public AutoCompletePopupStatisticsPayload(final String kind, final String subKind) {
        super(kind);
        this.subKind = subKind;
    }

    public String getSubKind() {
        return subKind;
    }

    public void setSubKind(final String subKind) {
        this.subKind = subKind;
    }

    public QueryPayload getQuery() {
        return query;
    }

    public void setQuery(final QueryPayload query) {
        this.query = query;
    }

    public String getTriggeredElement() {
        return triggeredElement;
    }

    public void setTriggeredElement(final String triggeredElement) {
        this.triggeredElement = triggeredElement;
    }

    public boolean isUsedCustomMenu() {
        return usedCustomMenu;
    }

    public void setUsedCustomMenu(final boolean usedCustomMenu) {
        this.usedCustomMenu = usedCustomMenu;
    }

    public int getFirstVisibleIndex() {
        return firstVisibleIndex;
    }

    public void setFirstVisibleIndex(final int firstVisibleIndex) {
        this.firstVisibleIndex = firstVisibleIndex;
    }

    public int getLastVisibleIndex() {
        return lastVisibleIndex;
    }

    public void setLastVisibleIndex(final int lastVisibleIndex) {
        this.lastVisibleIndex = lastVisibleIndex;
    }

    public Integer getFirstObrolinElementIndex() {
        return firstObrolinElementIndex;
    }

    public void setFirstObrolinElementIndex(final int firstObrolinElementIndex) {
        this.firstObrolinElementIndex = firstObrolinElementIndex;
    }

    public RowData getSelectedElement() {
        return selectedElement;
    }

    public void setSelectedElement(final RowData selectedElement) {
        this.selectedElement = selectedElement;
    }

    public List<RowData> getObrolinRowsData() {
        return obrolinRowsData;
    }

    public void setObrolinRowsData(final List<RowData> obrolinRowsData) {
        this.obrolinRowsData = obrolinRowsData;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }

    public void setCloseReason(final CloseReason closeReason) {
        this.closeReason = closeReason;
    }

    public long getPopupVisibleTimeMillis() {
        return popupVisibleTimeMillis;
    }

    public String getPopupVisibleTimeBucket() {
        return popupVisibleTimeBucket;
    }

    /**
     * Also recomputes the bucket through StatisticsUtils.getTimeBucket, so the two fields cannot
     * disagree; the bucket has no setter of its own.
     */
    public void setPopupVisibleTimeMillis(final long popupVisibleTimeMillis) {
        this.popupVisibleTimeMillis = popupVisibleTimeMillis;
        this.popupVisibleTimeBucket = StatisticsUtils.getTimeBucket(popupVisibleTimeMillis);
    }

    public boolean isObrolinElementSelected() {
        return isObrolinElementSelected;
    }

    public void setObrolinElementSelected(final boolean obrolinElementSelected) {
        isObrolinElementSelected = obrolinElementSelected;
    }

    public int getNumberOfClassesInContext() {
        return numberOfClassesInContext;
    }

    public void setNumberOfClassesInContext(final int numberOfClassesInContext) {
        this.numberOfClassesInContext = numberOfClassesInContext;
    }

    public int getNumberOfMethodInvocationsInContext() {
        return numberOfMethodInvocationsInContext;
    }

    public void setNumberOfMethodInvocationsInContext(final int numberOfMethodInvocationsInContext) {
        this.numberOfMethodInvocationsInContext = numberOfMethodInvocationsInContext;
    }

    public void setReturnTypeUsed(final boolean returnTypeUsed) {
        this.returnTypeUsed = returnTypeUsed;
    }

    /**
     * Stores each completion as its toSimpleString text and records the size of the input list, so
     * numberOfSuggestions matches the list length: three completions give three strings and a
     * count of 3. A null list throws as soon as stream is called.
     */
    public void setSuggestions(@NotNull final List<? extends ICompletion> suggestions) {
        this.suggestions = suggestions.stream().map(ICompletion::toSimpleString).collect(Collectors.toList());
        this.numberOfSuggestions = suggestions.size();
    }

    /**
     * How the popup closed: dismissed without choosing, or with an item selected.
     */
    public enum CloseReason {
        CANCELED, SELECTED
    }

    /**
     * Immutable pair describing one popup row: its position in the list and the lookup string
     * shown for it.
     */
    public static class RowData {
        private final int index;
        private final String lookupString;

        public RowData(final int index, final String lookupString) {
            this.index = index;
            this.lookupString = lookupString;
        }

        public int getIndex() {
            return index;
        }

        public String getLookupString() {
            return lookupString;
        }
    }
}
