/*
 * Supplies up to five suggested type arguments for the generic class around the completion
 * position, and records what was offered. `innerAddCompletions` reuses
 * `TypeParameterCompletion.getGenericType` to find the class. It fetches candidates from
 * `LocalNewLineCompletionGetter` using the typed prefix and builds each lookup element through
 * `createClassLookupElement`. It then registers a lookup listener carrying event data about the
 * suggestions. Each element auto-imports its classes when inserted and carries a priority and a
 * percentage label.
 */
package com.obrolin.intellij.lean.assistant.completion.local.typeParameter;

import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsListenerHelper;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionProvider;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEditorUtils;
import com.obrolin.intellij.lean.assistant.completion.local.newline.LocalNewLineCompletionGetter;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.TypeParameterCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiReferenceParameterList;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class TypeParameterCompletionProvider extends PerformanceCompletionProvider<CompletionParameters> {
    private final LocalNewLineCompletionGetter completionsGetter = new LocalNewLineCompletionGetter();

    @Override
    public void innerAddCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                    @NotNull CompletionResultSet result) {
        try {
            final PsiReferenceParameterList referenceParameterList;
            final Optional<PsiClass> genericType;
            // When the position is not inside a parameter list, the lookup yields null and
            // `getGenericType` returns empty. So whenever execution continues,
            // `referenceParameterList` is non-null for the `getLastChild` call below.
            if (!(genericType = TypeParameterCompletion.getGenericType(referenceParameterList = PsiTreeUtil
                    .getParentOfType(parameters.getPosition(), PsiReferenceParameterList.class))).isPresent()) {
                return;
            }

            final Completions completions;
            if (!(completions = completionsGetter.getCompletionsForGenericParameter(genericType.get().getName(), genericType.get().getQualifiedName(), result.getPrefixMatcher().getPrefix(),
                    genericType.get().getProject(), parameters.getOriginalFile())).hasCompletions()) {
                return;
            }
            boolean showClosingBracket = true;

            final PsiElement lastChild;
            // Avoids a doubled bracket: inside `Map<|>` the suggestion reads `String`, while
            // inside `Map<|` it reads `String>`.
            if ((lastChild = referenceParameterList.getLastChild()) instanceof PsiJavaToken && ((PsiJavaToken) lastChild).getTokenType().equals(JavaTokenType.GT)) {
                showClosingBracket = false;
            }

            final int suggestionSize;
            final List<TypeParameterCompletionBean> typeParameterCompletionBeans;
            // At most five entries are shown, and fewer when fewer candidates came back.
            suggestionSize = Math.min((typeParameterCompletionBeans = completions.getCompletions()).size(), 5);
            // The PSI element's `toString` text is what gets recorded as the triggering element in
            // the event data.
            final String triggeredElement = parameters.getPosition().toString();

            for (int i = 0; i < suggestionSize; i++) {
                final TypeParameterCompletionBean bean;
                // Priority counts down from the number shown, so the first bean ranks highest;
                // with three beans the priorities are 3, 2 and 1.
                result.addElement(createClassLookupElement(parameters.getOriginalFile(), parameters.getEditor().getProject(), suggestionSize - i,
                        bean = typeParameterCompletionBeans.get(i), bean.getTypeParameter().getSimpleClassNames() + (showClosingBracket ? ">" : "")));
            }

            final CompletionEvents.AnonymousEventData currentEventData;
            // The payload carries only the qualified class name, with an empty query string.
            final QueryPayload queryPayload = JavaEventBuilders.postQuery("")
                    .withFullyQualifiedClass(genericType.get().getQualifiedName())
                    .getPayload();
            // The event data receives the full bean list from the response, not just the entries
            // capped at five above.
            currentEventData = new CompletionEvents.AnonymousEventData(
                    ProviderKind.NEW_LINE, parameters.getOriginalFile().getProject(), null,
                    JavaLanguage.INSTANCE, typeParameterCompletionBeans).withTriggeredElement(triggeredElement)
                    .withCustomMenu(Boolean.FALSE).withQueryPayload(queryPayload);

            // The listener is tied to this editor, so it reports on the lookup shown there.
            CompletionsListenerHelper.INSTANCE.registerLookupListener(new CompletionsLookupListener(currentEventData), parameters.getEditor());
            // During auto-popup, `stopHere` keeps later contributors from adding entries, leaving
            // only these suggestions in the list.
            if (parameters.isAutoPopup()) {
                result.stopHere();
            }
        } catch (ProcessCanceledException e) {
            // Cancellation is rethrown so the platform can abort completion; every other failure
            // is logged and the result set keeps whatever was already added.
            throw e;
        } catch (Throwable e) {
            ObrolinUtils.LOG.warn("Error adding type parameter completions", e);
        }
    }

    /**
     * `stringToDisplay` serves as both the lookup string and the presentable text, so what the
     * user sees is what gets matched and inserted. The insert handler runs after insertion and
     * auto-imports the bean's qualified class names; a failure there is only logged. The package
     * names appear greyed in the tail text.
     */
    @NotNull
    private LookupElement createClassLookupElement(PsiFile file, Project project, int index, TypeParameterCompletionBean completionBean,
                                                   String stringToDisplay) {
        final LookupElement element;

        final LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(stringToDisplay)
                .withInsertHandler((insertionContext, lookupElement) -> {
                    try {
                        CompletionEditorUtils.autoImport(file, project,
                                completionBean.getTypeParameter().getQualifiedClassNames(), false);
                    } catch (Exception e) {
                        ObrolinUtils.LOG.warn("Error in type parameter completion insert handler", e);
                    }
                })
                .withPresentableText(stringToDisplay)
                .withTailText(" (" + completionBean.getTypeParameter().getPackageNames() + ")", true)
                .withIcon(ObrolinIcons.OBROLIN_BLUE);

        (element = new ObrolinLookupElement<>(lookupElementBuilder, completionBean.isPrivate()))
                .putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, (double) index);
        // Marks the element as a type-parameter suggestion and is copied along with the element,
        // just like the priority stored on the line above.
        element.putCopyableUserData(ObrolinLookupElement.OBROLIN_TYPE_PARAMETER_COMPLETION, true);
        // The weighted score is scaled to a percentage, so a score of 0.42 is shown as 42.
        final LookupElement result = CompletionUtils.withCompletionPercentageText(element, (float) completionBean.getWeightedScore() * 100);
        return result;
    }
}
