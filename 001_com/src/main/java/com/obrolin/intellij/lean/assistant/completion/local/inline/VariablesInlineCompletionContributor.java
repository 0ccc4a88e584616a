/*
 * Shows a gray inline hint such as a variable name followed by a method call while the IDE's
 * completion popup is open, and inserts that call when the user accepts it.
 * innerFillCompletionVariants runs the remaining contributors and passes each of their results on.
 * The first variable item whose type has cached method completions causes a single
 * InlayAddingLookupListener to be registered on the active lookup. As the highlighted item
 * changes, that listener picks the top method for the item, draws the hint at the completion
 * offset and tags the item. On selection, cancellation or a key release it inserts text, sends
 * menu statistics and detaches itself. The contributor shares its invocation context and its
 * current listener with that listener, and abort replaces the listener so that stale state from an
 * earlier fill is never reused.
 */
package com.obrolin.intellij.lean.assistant.completion.local.inline;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.ExceptionInOtherContributor;
import com.obrolin.intellij.common.completion.MenuSelectedParametersBuilder;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.common.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionContributor;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.completion.local.method.MethodCompletionGetter;
import com.obrolin.intellij.lean.assistant.configuration.ObrolinJavaConfigurable;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.VariableLookupItem;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.ui.JBColor;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JList;
import javax.swing.ListModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completion contributor that overrides isValid as a gate and innerFillCompletionVariants as the
 * work step; it adds no lookup elements of its own and only decorates the active lookup with a
 * hint.
 */
public class VariablesInlineCompletionContributor extends PerformanceCompletionContributor {
    /**
     * Set on a lookup element once an inline completion was computed for it. isObrolinElement and
     * the statistics rely on its presence.
     */
    private final Key<InlineCompletion> INLINE_VARIABLE_COMPLETION = Key.create("INLINE_VARIABLE_COMPLETION");
    /**
     * Holds at most one listener at a time. abort disposes it and installs a fresh instance, so
     * each registration starts with clean fields and never inherits an old inlay or key listener.
     */
    private InlayAddingLookupListener inlayAddingLookupListener = new InlayAddingLookupListener();
    /**
     * Reassigned on every fill and read by getQueryEventBuilder both while results stream in and
     * later from currentItemChanged, so listener events always use the context of the latest
     * invocation.
     */
    private InvocationContext currentInvocationContext;

    /**
     * Returns false and disposes any listener when the assistant bridge is down, inline
     * completions are switched off, or the editor has no active lookup.
     */
    @Override
    public boolean isValid(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        Editor editor = parameters.getEditor();
        var lookup = LookupManager.getActiveLookup(editor);

        if (!AssistantBridge.instance().isAlive() || !ObrolinUtils.isInlineCompletionsActive() || lookup == null) {
            abort(parameters, result, null);
            return false;
        }

        // Requires the caret to sit at the end of the document or directly before a newline. With
        // "foo|bar" the character at the offset is 'b', so the call is rejected; with "foo|" at a
        // line end it is '\n', so it passes. The lookup is passed to abort here so its listener is
        // detached as well.
        if (editor.getDocument().getTextLength() > parameters.getOffset() && editor.getDocument().getCharsSequence().charAt(parameters.getOffset()) != '\n') {
            abort(parameters, result, lookup);
            return false;
        }

        return true;
    }

    /**
     * Wraps the other contributors rather than adding items. Every result they produce is
     * inspected and then forwarded unchanged.
     */
    @Override
    public void innerFillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        Editor editor = parameters.getEditor();
        var lookup = LookupManager.getActiveLookup(editor);

        try {
            // Disposed and replaced before any re-registration, so a restarted completion on the
            // same lookup never leaves the listener added twice or its inlay behind.
            abort(parameters, result, lookup);

            // Computed before running the other contributors because the result callback, through
            // getQueryEventBuilder, reads this field.
            this.currentInvocationContext = InvocationContextHelper.getContext(parameters.getPosition(), true);

            // A one-element array lets the lambda flip the flag, so that at most one listener
            // registration happens per fill even when many variable items have completions.
            boolean[] processed = new boolean[1];

            try {
                runRemainingContributors(result, parameters, lookupElementCompletionResult -> {
                    try {
                        consumeCompletionResult(parameters, result, editor, lookup, processed, lookupElementCompletionResult);

                    } catch (RuntimeException e) {
                        ObrolinUtils.handleException(e, "Error processing completion result");
                    } finally {
                        // In finally so that an item from another contributor still reaches the
                        // result set when inspecting it throws.
                        result.passResult(lookupElementCompletionResult);
                    }
                });

            } catch (RuntimeException e) {
                // The wrapped exception is caught by the outer Throwable handler below, which
                // reports it and disposes the listener.
                throw new ExceptionInOtherContributor("Error running remaining contributors from inline completions contributor", e);
            }

        } catch (Throwable e) {
            ObrolinUtils.handleException(e, "Error in variables inline completions.");
            abort(parameters, result, lookup);
        }
    }

    /**
     * Only the first item whose type yields cached method completions triggers registration.
     * Expected types are derived from the position and any cast type, and they later steer the
     * ranking of methods.
     */
    private void consumeCompletionResult(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result, Editor editor, LookupEx lookup, boolean[] processed, CompletionResult lookupElementCompletionResult) {
        LookupElement element = lookupElementCompletionResult.getLookupElement();
        var queryEventBuilder = getQueryEventBuilder(element);
        List<MethodCompletionBean> methodCompletions = getMethodCompletions(queryEventBuilder);
        if (!processed[0] && !methodCompletions.isEmpty()) {
            var expectedTypesInCurrentParameter = CompletionUtils.getExpectedTypes(parameters, CompletionUtils.getCastType(parameters.getPosition()));
            registerInlineCompletionListener(lookup, editor, parameters.getOffset(), parameters.getPosition(), expectedTypesInCurrentParameter, parameters.isAutoPopup());
            processed[0] = true;
            // When this setting is enabled, any prefix change restarts completion, so the fill and
            // its listener registration run again for the new prefix.
            if (ObrolinUtils.isRestartCompletionsOnInlinePrefixChange()) {
                result.restartCompletionOnPrefixChange(StandardPatterns.string());
            }
        }
    }

    /**
     * Detaches the current listener from the given lookup (a null lookup is tolerated), removes
     * its key listener, schedules its inlay removal, and then swaps in a new listener instance.
     */
    private void abort(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result, LookupEx lookup) {
        inlayAddingLookupListener.dispose(lookup);
        inlayAddingLookupListener = new InlayAddingLookupListener();
    }

    /**
     * Reads only from MethodCompletionGetter's cache. An absent builder gives an empty list, and
     * callers treat an empty list as "no hint".
     */
    private List<MethodCompletionBean> getMethodCompletions(Optional<QueryEventBuilder> queryEventBuilder) {
        List<MethodCompletionBean> methodCompletions;
        if (queryEventBuilder.isPresent()) {
            var completions = MethodCompletionGetter.getIfInCache(queryEventBuilder.get());
            methodCompletions = completions.getCompletions();
        } else {
            methodCompletions = Collections.emptyList();
        }
        return methodCompletions;
    }

    /**
     * Produces a query only for a VariableLookupItem backed by a PsiVariable. The query carries
     * the current invocation context and the variable type's canonical text passed through
     * PsiUtils.eraseGenerics. It is empty when postQuery returns null.
     */
    private Optional<QueryEventBuilder> getQueryEventBuilder(LookupElement element) {
        if (element instanceof VariableLookupItem) {
            PsiElement psiElement = element.getPsiElement();
            if (!(psiElement instanceof PsiVariable)) {
                return Optional.empty();
            }
            PsiType type = ((PsiVariable) psiElement).getType();
            QueryEventBuilder queryEventBuilder = JavaEventBuilders.postQuery("/api/assistant/localcompletion/method");
            if (queryEventBuilder != null) {
                queryEventBuilder.isPassive();
                queryEventBuilder.withInvocationContext(currentInvocationContext);
                queryEventBuilder.withFullyQualifiedClass(PsiUtils.eraseGenerics(type.getCanonicalText()));
                return Optional.of(queryEventBuilder);
            }
        }
        return Optional.empty();
    }

    /**
     * init runs before addLookupListener so that editor, offset and eventData are already set when
     * the first lookup event arrives.
     */
    private void registerInlineCompletionListener(LookupEx lookup, Editor editor, int offset, PsiElement parent, Set<PsiType> expectedTypesInCurrentParameter, boolean isCustomCompletionMenu) {
        inlayAddingLookupListener.init(editor, offset, parent, expectedTypesInCurrentParameter, isCustomCompletionMenu);
        lookup.addLookupListener(inlayAddingLookupListener);
    }

    /**
     * Holds the two text forms of one suggestion. With variablePart "st" and methodName "size",
     * methodCompletionPart is ".size()" and fullString is "st.size()". The parentheses are always
     * empty; caret placement inside them is decided by the listener.
     */
    class InlineCompletion {
        @NotNull
        private String methodCompletionPart;
        @NotNull
        private String fullString;

        private InlineCompletion(@NotNull String variablePart, @NotNull String methodName) {
            this.methodCompletionPart = "." + methodName + "()";
            this.fullString = variablePart + methodCompletionPart;
        }

        /**
         * full=true gives the text used for the inlay and for insertion after the lookup was
         * canceled. full=false gives only the method part, which the Tab path uses after the
         * lookup has already inserted the variable.
         */
        @NotNull
        String toCompletionString(boolean full) {
            return full ? fullString : methodCompletionPart;
        }

        @Override
        public String toString() {
            return toCompletionString(true);
        }
    }

    /**
     * Per-registration state for one lookup. init sets it up, currentItemChanged draws hints, and
     * itemSelected or lookupCanceled followed by a key release finish it. dispose removes whatever
     * parts are still attached.
     */
    class InlayAddingLookupListener implements LookupListener {
        private Editor editor;
        private int offset;
        private PsiElement position;
        private Set<PsiType> expectedTypes;
        private InlineCompletion currentInlineCompletion;
        private Inlay inlay;
        /**
         * Non-null only after lookupCanceled. It lets the key listener act once the popup has
         * closed and supplies the event used for its statistics.
         */
        private LookupEvent lookupCanceledEvent;
        /**
         * Set when the chosen method takes parameters, so that insertion leaves the caret between
         * the parentheses.
         */
        private boolean placeCaretInsideParenthesis;
        /**
         * Guards against adding the same suggestion to eventData twice when the user moves back
         * and forth between items.
         */
        private Set<ICompletion> displayedCompletions;
        CompletionEvents.AnonymousEventData eventData;
        private long lookupOpenTime;
        /**
         * Fires on key release once the lookup was canceled, or when the key code and modifier bit
         * match the checked pair. It removes itself first, so it acts at most once per
         * registration.
         */
        private final KeyListener completionSelectionKeyListener = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                try {
                    if (lookupCanceledEvent != null || (e.getKeyCode() == 32 && ((e.getModifiers() & 1) != 0))) {
                        editor.getContentComponent().removeKeyListener(this);
                        // Inserts only when Tab mode is off, the released key matches the other
                        // checked code, and a completion is still held. Every other case reports a
                        // cancellation and disposes the listener.
                        if (!ObrolinJavaConfigurable.isUsingTabKeyForInlineCompletions() && e.getKeyCode() == 39 && currentInlineCompletion != null) {
                            // The full string is used because canceling leaves only the typed
                            // prefix in the document. With "li" typed for "list", "st.size()" is
                            // inserted to give "list.size()".
                            insertInlineCompletion(offset, currentInlineCompletion.toString());
                            sendObrolinItemSelectedEvent(lookupCanceledEvent);
                            sendAutocompleteListStats(lookupCanceledEvent, AutoCompletePopupStatisticsPayload.CloseReason.INLINE_SELECTED, true);
                        } else {
                            sendAutocompleteListStats(lookupCanceledEvent, AutoCompletePopupStatisticsPayload.CloseReason.CANCELED, false);
                            dispose(LookupManager.getActiveLookup(editor));
                        }
                    }
                } catch (RuntimeException e1) {
                    ObrolinUtils.LOG.warn("Error in keyListener", e1);
                }
            }
        };

        private InlayAddingLookupListener() {
        }

        /**
         * Resets every per-invocation field, including the canceled event and the caret flag, so a
         * reused editor starts clean. eventData records the expected types as canonical text and
         * whether there were any.
         */
        public void init(Editor editor, int offset, PsiElement parent, Set<PsiType> expectedTypesInCurrentParameter, boolean isCustomCompletionMenu) {
            registerEditor(editor);
            this.offset = offset;
            this.position = parent;
            this.expectedTypes = expectedTypesInCurrentParameter;
            this.lookupCanceledEvent = null;
            this.placeCaretInsideParenthesis = false;
            this.displayedCompletions = new HashSet<>();
            this.lookupOpenTime = System.currentTimeMillis();
            this.eventData = new CompletionEvents.AnonymousEventData(ProviderKind.VARIABLE_INLINE, parent.getProject(), null,
                    JavaLanguage.INSTANCE, new ArrayList<>()).withCustomMenu(isCustomCompletionMenu)
                    .withReturnTypeUsed(!expectedTypesInCurrentParameter.isEmpty())
                    .withTriggeredElement(parent.toString())
                    .withExpectedTypes(expectedTypesInCurrentParameter.stream().map(PsiType::getCanonicalText).collect(Collectors.toList()));
        }

        /**
         * Each step is skipped when its part is missing. Inlay removal is deferred with
         * invokeLater, and it passes false, so the held completion is dropped as well.
         */
        public void dispose(@Nullable LookupEx lookup) {
            if (lookup != null) {
                lookup.removeLookupListener(this);
            }
            if (editor != null) {
                editor.getContentComponent().removeKeyListener(completionSelectionKeyListener);
            }
            if (inlay != null) {
                ApplicationManager.getApplication().invokeLater(() -> clearPreviousInlay(false));
            }
        }

        /**
         * Removes the key listener from the previously registered editor before adding it to the
         * new one, so it is never attached twice.
         */
        private void registerEditor(@NotNull Editor editor) {
            if (this.editor != null) {
                this.editor.getContentComponent().removeKeyListener(completionSelectionKeyListener);
            }
            editor.getContentComponent().addKeyListener(completionSelectionKeyListener);
            this.editor = editor;
        }

        @Override
        public void currentItemChanged(@NotNull LookupEvent event) {
            try {
                clearPreviousInlay(true);
                var queryEventBuilder = getQueryEventBuilder(event.getItem());
                List<MethodCompletionBean> methodCompletions = getMethodCompletions(queryEventBuilder);
                if (methodCompletions.isEmpty()) {
                    return;
                }
                // get() cannot fail here because getMethodCompletions returns an empty list
                // whenever the builder is absent, and that case has already returned.
                setCurrentInlineCompletion(event.getItem(), methodCompletions, queryEventBuilder.get());
                if (currentInlineCompletion != null) {
                    inlay = addInlay(editor, event.getLookup(), offset, currentInlineCompletion.toString());
                }
            } catch (RuntimeException e) {
                ObrolinUtils.LOG.warn("Error while changing item", e);
            }
        }

        @Override
        public void lookupCanceled(@NotNull LookupEvent event) {
            lookupCanceledEvent = event;
            clearPreviousInlay(true);
            var lookup = event.getLookup();
            lookup.removeLookupListener(this);
        }

        @Override
        public void itemSelected(@NotNull LookupEvent event) {
            try {
                if (ObrolinJavaConfigurable.isUsingTabKeyForInlineCompletions() && event.getCompletionChar() == '\t' && currentInlineCompletion != null) {
                    final String completionText = currentInlineCompletion.toCompletionString(false);
                    insertInlineCompletion(event.getLookup().getEditor().getCaretModel().getOffset(), completionText);
                    sendObrolinItemSelectedEvent(event);
                    sendAutocompleteListStats(event, AutoCompletePopupStatisticsPayload.CloseReason.INLINE_SELECTED, true);
                } else {
                    sendAutocompleteListStats(event, AutoCompletePopupStatisticsPayload.CloseReason.SELECTED, false);
                }
            } catch (Throwable e) {
                ObrolinUtils.LOG.warn("Error in itemSelected", e);
            } finally {
                clearPreviousInlay(false);
                event.getLookup().removeLookupListener(this);
                editor.getContentComponent().removeKeyListener(completionSelectionKeyListener);
            }
        }

        /**
         * Runs inside a write command so the change is a single undoable edit. For offset 10 and
         * text "st.get()" (length 8) for a method with parameters, the caret moves to 10 + 8 - 1 =
         * 17, just inside the parentheses.
         */
        private void insertInlineCompletion(int offset, String text) {
            WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                editor.getDocument().insertString(offset, text);
                int finalCaretPosition = offset + text.length() + (placeCaretInsideParenthesis ? -1 : 0);
                editor.getCaretModel().moveToOffset(finalCaretPosition);
            });
        }

        /**
         * Passing true keeps currentInlineCompletion alive while the lookup is still in use; false
         * forgets it as well.
         */
        private void clearPreviousInlay(boolean supportLookupInAction) {
            if (inlay != null) {
                inlay.dispose();
                inlay = null;
            }
            if (!supportLookupInAction) {
                currentInlineCompletion = null;
            }
        }

        /**
         * Asks CompletionUtils for only the single most relevant method, ranked against expected
         * types and the variable's type parameters. The PsiVariable cast relies on
         * getQueryEventBuilder having accepted this element.
         */
        private void setCurrentInlineCompletion(LookupElement element, List<MethodCompletionBean> methodCompletions, QueryEventBuilder queryEventBuilder) {
            String itemString = element.getLookupString();
            String elementTypeParam = PsiUtils.getTypeParametersAsString(((PsiVariable) element.getPsiElement()).getType()).orElse(null);
            var completions = CompletionUtils.getTopRelevantInlineCompletions(editor, position, expectedTypes, elementTypeParam, methodCompletions, false, 1);
            if (completions.isEmpty()) {
                currentInlineCompletion = null;
            } else {
                MethodSignature methodSignature = completions.get(0).getMethodSignature();
                // Strips what the user has already typed from the lookup string. For lookup string
                // "list" with "li" typed, the prefix length is 2 and the variable part is "st".
                int prefixLength = getPrefixLength(editor.getDocument(), editor, offset);
                currentInlineCompletion = new InlineCompletion(itemString.substring(prefixLength), methodSignature.getMethodName());
                // Only the first showing of each suggestion is appended, so repeated highlighting
                // does not inflate the reported suggestions.
                if (displayedCompletions.add(completions.get(0))) {
                    ((List<ICompletion>) eventData.getSuggestions()).add(completions.get(0));
                }
                eventData.withQueryPayload(queryEventBuilder.getPayload());
                this.placeCaretInsideParenthesis = methodSignature.getParameters().length > 0;
                // Tags the element so that sendAutocompleteListStats can find its row and text
                // later.
                element.putUserData(VariablesInlineCompletionContributor.this.INLINE_VARIABLE_COMPLETION, this.currentInlineCompletion);
            }
        }

        /**
         * Counts the Java identifier characters directly before the cursor on the same line. For "
         * x = li" with the cursor at the end the result is 2; after a space or '.' it is 0.
         */
        private int getPrefixLength(Document document, Editor editor, int cursorOffset) {
            String lineBeforeCursor = document.getText(new TextRange(document.getLineStartOffset(editor.offsetToLogicalPosition(cursorOffset).line), cursorOffset));
            int i;
            int count = 0;
            for (i = lineBeforeCursor.length() - 1; i >= 0; i--) {
                char c = lineBeforeCursor.charAt(i);
                if (!Character.isJavaIdentifierPart(c)) {
                    break;
                }
                count++;
            }
            return count;
        }

        /**
         * Draws the full completion, then padding, then the accept key, which is Tab or the key
         * text for the right arrow depending on the setting, at the original offset.
         */
        private Inlay addInlay(Editor editor, Lookup lookup, int offset, String prefix) {
            String keyText = ObrolinJavaConfigurable.isUsingTabKeyForInlineCompletions() ? "Tab" : KeymapUtil.getKeyText(KeyEvent.VK_RIGHT);
            return editor.getInlayModel().addInlineElement(offset, true,
                    createGrayRenderer(prefix + "                             press " + keyText + " to apply Obrolin"));
        }

        /**
         * Width is measured with the editor's plain font. Text is drawn in gray at the region top
         * plus the editor ascent, which is the baseline.
         */
        @NotNull
        private EditorCustomElementRenderer createGrayRenderer(String suffix) {
            return new EditorCustomElementRenderer() {
                @Override
                public int calcWidthInPixels(@NotNull Inlay inlay) {
                    if (inlay == null) {
                        return 0;
                    }
                    Editor editor = inlay.getEditor();
                    return editor.getContentComponent().getFontMetrics(getFont(editor)).stringWidth(suffix);
                }

                @Override
                public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
                    if (inlay == null || g == null || targetRegion == null || textAttributes == null) {
                        return;
                    }
                    Editor editor = inlay.getEditor();
                    g.setColor(JBColor.GRAY);
                    g.setFont(getFont(editor));
                    g.drawString(suffix, targetRegion.x, targetRegion.y + ((EditorImpl) editor).getAscent());
                }

                private Font getFont(@NotNull Editor editor) {
                    if (editor == null) {
                        return null;
                    }
                    return editor.getColorsScheme().getFont(EditorFontType.PLAIN);
                }
            };
        }

        /**
         * Scans every row of the lookup list for tagged elements. start begins at the list size
         * and ends at the lowest tagged index; with tags at rows 3 and 5 in a list of 8 it becomes
         * 3, and it is only sent when some row is tagged.
         */
        private void sendAutocompleteListStats(LookupEvent event, AutoCompletePopupStatisticsPayload.CloseReason closeReason, boolean selected) {
            try {
                long openTimeMillis = System.currentTimeMillis() - lookupOpenTime;
                JList list = ((LookupImpl) event.getLookup()).getList();
                int firstVisibleIndex = list.getFirstVisibleIndex();
                int lastVisibleIndex = list.getLastVisibleIndex();
                ListModel model = list.getModel();
                int start = model.getSize();
                List<AutoCompletePopupStatisticsPayload.RowData> rowData = new ArrayList<>();
                for (int i = 0; i < model.getSize(); i++) {
                    LookupElement element = (LookupElement) model.getElementAt(i);
                    if (isObrolinElement(element)) {
                        if (start > i) {
                            start = i;
                        }
                        // The cast holds because isObrolinElement confirmed the user data is set.
                        rowData.add(new AutoCompletePopupStatisticsPayload.RowData(i, element.getUserData(INLINE_VARIABLE_COMPLETION).toString()));
                    }
                }
                // Kind, language, triggered element, custom-menu flag, return-type flag,
                // suggestions, expected types and query all come from eventData as filled by init
                // and setCurrentInlineCompletion.
                AutoCompletePopupStatisticsPayload payload = new AutoCompletePopupStatisticsPayload("autoCompletePopupStatistics", eventData.getSubKind().toString(), eventData.getLanguage());
                payload.setTriggeredElement(eventData.getTriggeredElement());
                payload.setUsedCustomMenu(eventData.isUsedCustomMenu());
                payload.setFirstVisibleIndex(firstVisibleIndex);
                payload.setLastVisibleIndex(lastVisibleIndex);
                if (!rowData.isEmpty()) {
                    payload.setFirstObrolinElementIndex(start);
                    payload.setObrolinRowsData(rowData);
                }
                // Only the inline paths pass true, and those paths are entered only while a
                // completion is held.
                if (selected) {
                    payload.setObrolinElementSelected(true);
                    payload.setSelectedElement(new AutoCompletePopupStatisticsPayload.RowData(list.getSelectedIndex(), currentInlineCompletion.toString()));
                }
                payload.setCloseReason(closeReason);
                payload.setPopupVisibleTimeMillis(openTimeMillis);
                payload.setReturnTypeUsed(eventData.isReturnTypeUsed());
                payload.setSuggestions(eventData.getSuggestions());
                payload.setExpectedTypes(eventData.getExpectedTypes());
                payload.setQuery(eventData.getQueryPayload());
                CompletionEvents.menuClosed(payload, eventData.getProject());
            } catch (RuntimeException e) {
                ObrolinUtils.LOG.warn("Error sending autoCompletePopupStatistics event.", e);
            }
        }

        /**
         * Reports the lookup's selected row index and the full suggestion text; every other
         * parameter is fixed to false, 0 or null for this kind of completion.
         */
        private void sendObrolinItemSelectedEvent(LookupEvent event) {
            try {
                final var menuSelectedParameters = new MenuSelectedParametersBuilder()
                        .setEventData(eventData)
                        .setSelectionIndex(((LookupImpl) event.getLookup()).getList().getSelectedIndex())
                        .setDisplayedSuggestion(currentInlineCompletion.toString())
                        .setSelectionWithExplicitProlog(false)
                        .setNumberOfPrologLines(0)
                        .setBoundMethodCompletion(false)
                        .setAutocompletePromoCompletion(false)
                        .setIsNewLineAssignment(false)
                        .setIsAssignmentMethodCompletion(false)
                        .setIsStoryCompletion(false)
                        .setManualCompletionsAction(null)
                        .setOrigin(null)
                        .createMenuSelectedParameters();
                CompletionEvents.menuSelected(menuSelectedParameters);
            } catch (RuntimeException e) {
                ObrolinUtils.LOG.warn("Error sending localCompletionMenuSelection event.", e);
            }

        }

        /**
         * True only for elements tagged by setCurrentInlineCompletion, that is, elements for which
         * a hint was actually computed.
         */
        private boolean isObrolinElement(LookupElement element) {
            return element.getUserData(INLINE_VARIABLE_COMPLETION) != null;
        }
    }
}
