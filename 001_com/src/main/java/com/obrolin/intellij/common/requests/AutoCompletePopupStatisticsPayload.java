/*
 * Holds the statistics for one autocomplete popup: the visible range, the rows, the selection, the
 * close reason, the time the popup was visible, context counts and suggestion flags. It extends
 * IdeMessagePayload. Callers build it through setters and hand it to
 * AutoCompletePopupStatisticsEventBuilder. setPopupVisibleTimeMillis derives a time bucket.
 * setSuggestions turns completions into analytic strings and also raises the new-line completion
 * flags.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.StatisticsUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AutoCompletePopupStatisticsPayload  extends IdeMessagePayload {
    private String subKind;
    private Payload query;
    private String triggeredElement;
    private boolean usedCustomMenu;
    private int firstVisibleIndex;
    private int lastVisibleIndex;
    /**
     * Boxed while its setter takes an int, so once it has been set it cannot go back to null.
     */
    private Integer firstObrolinElementIndex;
    private RowData selectedElement;
    private List<RowData> obrolinRowsData;
    private CloseReason closeReason;
    private long popupVisibleTimeMillis;
    /**
     * Derived only from popupVisibleTimeMillis in its setter and has no setter of its own.
     */
    private String popupVisibleTimeBucket;
    private boolean isObrolinElementSelected;
    private int numberOfClassesInContext;
    private int numberOfMethodInvocationsInContext;
    private List<String> suggestions;
    private int numberOfSuggestions;
    private boolean returnTypeUsed;
    private boolean afterEquals;
    private boolean hasBoundCompletions;
    private boolean boundCompletionSelected;
    /**
     * This and the two new-line origin flags below are set only by setSuggestions, which sets them
     * to true and never back to false.
     */
    private boolean hasNewLineAssignmentCompletions;
    private boolean hasByPrefixNewLineCompletions;
    private boolean hasPredictionNewLineCompletions;
    private boolean hasAssigmentMethodCompletions;
    private List<String> expectedTypes;
    private Language language;
    private String jsQueriedType;
    private boolean hasManualCompletions;

    /**
     * The language given here can be replaced later through setLanguage.
     */
    public AutoCompletePopupStatisticsPayload(String ide, String subKind, Language language) {
        super(ide);
        this.subKind = subKind;
        this.language = language;
    }

    public String getSubKind() {
        return subKind;
    }

    public void setSubKind(String subKind) {
        this.subKind = subKind;
    }

    public Payload getQuery() {
        return query;
    }

    public void setQuery(Payload query) {
        this.query = query;
    }

    public String getTriggeredElement() {
        return triggeredElement;
    }

    public void setTriggeredElement(String triggeredElement) {
        this.triggeredElement = triggeredElement;
    }

    public boolean isUsedCustomMenu() {
        return usedCustomMenu;
    }

    public void setUsedCustomMenu(boolean usedCustomMenu) {
        this.usedCustomMenu = usedCustomMenu;
    }

    public int getFirstVisibleIndex() {
        return firstVisibleIndex;
    }

    public void setFirstVisibleIndex(int firstVisibleIndex) {
        this.firstVisibleIndex = firstVisibleIndex;
    }

    public int getLastVisibleIndex() {
        return lastVisibleIndex;
    }

    public void setLastVisibleIndex(int lastVisibleIndex) {
        this.lastVisibleIndex = lastVisibleIndex;
    }

    /**
     * Null until setFirstObrolinElementIndex is called.
     */
    public Integer getFirstObrolinElementIndex() {
        return firstObrolinElementIndex;
    }

    public void setFirstObrolinElementIndex(int firstObrolinElementIndex) {
        this.firstObrolinElementIndex = firstObrolinElementIndex;
    }

    public RowData getSelectedElement() {
        return selectedElement;
    }

    public void setSelectedElement(RowData selectedElement) {
        this.selectedElement = selectedElement;
    }

    public List<RowData> getObrolinRowsData() {
        return obrolinRowsData;
    }

    public void setObrolinRowsData(List<RowData> obrolinRowsData) {
        this.obrolinRowsData = obrolinRowsData;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }

    public void setCloseReason(CloseReason closeReason) {
        this.closeReason = closeReason;
    }

    public long getPopupVisibleTimeMillis() {
        return popupVisibleTimeMillis;
    }

    public String getPopupVisibleTimeBucket() {
        return popupVisibleTimeBucket;
    }

    public void setPopupVisibleTimeMillis(long popupVisibleTimeMillis) {
        this.popupVisibleTimeMillis = popupVisibleTimeMillis;
        // The bucket is recomputed from the same millis value, so the time and its bucket stay in
        // step.
        this.popupVisibleTimeBucket = StatisticsUtils.getTimeBucket(popupVisibleTimeMillis);
    }

    public boolean isObrolinElementSelected() {
        return isObrolinElementSelected;
    }

    public void setObrolinElementSelected(boolean obrolinElementSelected) {
        isObrolinElementSelected = obrolinElementSelected;
    }

    public int getNumberOfClassesInContext() {
        return numberOfClassesInContext;
    }

    public void setNumberOfClassesInContext(int numberOfClassesInContext) {
        this.numberOfClassesInContext = numberOfClassesInContext;
    }

    public int getNumberOfMethodInvocationsInContext() {
        return numberOfMethodInvocationsInContext;
    }

    public void setNumberOfMethodInvocationsInContext(int numberOfMethodInvocationsInContext) {
        this.numberOfMethodInvocationsInContext = numberOfMethodInvocationsInContext;
    }

    public void setReturnTypeUsed(boolean returnTypeUsed) {
        this.returnTypeUsed = returnTypeUsed;
    }

    /**
     * The list must not be null, and its elements are dereferenced without a null check. Suppose
     * the setting is active and the list holds a plain completion followed by a
     * NewLineCompletionBean with an assignment and origin BOTH. The result then holds 3 strings
     * and all three new-line flags become true.
     */
    public void setSuggestions(@NotNull List<? extends ICompletion> completions) {
        List<String> result = new ArrayList<>();
        for (ICompletion completion : completions) {
            result.add(completion.toAnalyticString());
            // When the persistent setting is off, no assignment strings are appended and none of
            // the new-line flags change.
            if (ObrolinPersistentState.getInstance().getState().isNewLineAssignmentsActive()) {
                if (completion instanceof NewLineCompletionBean) {
                    NewLineCompletionBean newLineCompletionBean = (NewLineCompletionBean) completion;
                    if (newLineCompletionBean.getAssignmentCompletion() != null) {
                        result.add(newLineCompletionBean.getAssignmentCompletion().toAnalyticString());
                        hasNewLineAssignmentCompletions = true;
                    }
                    // The origin is kept as a string, so it is compared with the enum constants'
                    // toString values; an origin that matches none of them sets no flag.
                    if (NewLineCompletionBean.NewLineCompletionOrigin.BY_PREFIX.toString().equals(newLineCompletionBean.getOrigin())) {
                        hasByPrefixNewLineCompletions = true;
                    } else if (NewLineCompletionBean.NewLineCompletionOrigin.PREDICTION.toString().equals(newLineCompletionBean.getOrigin())) {
                        hasPredictionNewLineCompletions = true;
                    } else if (NewLineCompletionBean.NewLineCompletionOrigin.BOTH.toString().equals(newLineCompletionBean.getOrigin())) {
                        // BOTH counts as a by-prefix origin and as a prediction origin.
                        hasByPrefixNewLineCompletions = true;
                        hasPredictionNewLineCompletions = true;
                    }
                }
            }
        }
        // The list is replaced on every call but the flags are not reset, so repeated calls build
        // up flags from all earlier lists. The count includes appended assignment strings.
        this.suggestions = result;
        this.numberOfSuggestions = result.size();
    }

    public void setAfterEquals(boolean afterEquals) {
        this.afterEquals = afterEquals;
    }

    public void setHasBoundMethodCompletions(boolean hasBoundCompletions) {
        this.hasBoundCompletions = hasBoundCompletions;
    }

    public void setBoundCompletionSelected(boolean boundCompletionSelected) {
        this.boundCompletionSelected = boundCompletionSelected;
    }

    public boolean isBoundCompletionSelected() {
        return boundCompletionSelected;
    }

    public void setHasAssignmentMethodCompletions(boolean hasAssigmentMethodCompletions) {
        this.hasAssigmentMethodCompletions = hasAssigmentMethodCompletions;
    }

    public void setExpectedTypes(List<String> expectedTypes) {
        this.expectedTypes = expectedTypes;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setJsQueriedType(String jsQueriedType) {
        this.jsQueriedType = jsQueriedType;
    }

    public void setHasManualCompletions(boolean hasManualCompletions) {
        this.hasManualCompletions = hasManualCompletions;
    }

    /**
     * How the popup was closed, stored through setCloseReason.
     */
    public enum CloseReason {
        CANCELED,
        SELECTED,
        INLINE_SELECTED
    }

    /**
     * An immutable pair of a row's index and lookup string, used for the selected element and for
     * the rows list.
     */
    public static class RowData {
        private final int index;
        private final String lookupString;

        public RowData(int index, String lookupString) {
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
