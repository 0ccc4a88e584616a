/*
 * Adds popular-function suggestions to JavaScript basic completion after a dot and merges them
 * with the other contributors' results. isValid lets the contributor run only when the assistant
 * is alive, the completion is basic, the position follows a dot and the static flag is on.
 * innerFillCompletionVariants resolves the type of the expression left of the dot and asks
 * getCompletions for a map of suggestions keyed by lookup string. It then runs the remaining
 * contributors: items whose lookup string is a key are re-wrapped with the suggestion's location,
 * and suggestions no other contributor produced are added as Obrolin's own elements, plain or as
 * live templates. Both element kinds expose location(), which the shared sorter weighs, and a
 * lookup listener counts Obrolin items in the popup for statistics.
 */
package com.obrolin.intellij.javascript.completion.function;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsListenerHelper;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.javascript.ObrolinJsLookupElementBase;
import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.requests.AutoCompletePopupStatisticsPayload;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionContributor;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.javascript.JSTypeUtils;
import com.obrolin.intellij.javascript.JavaScriptFunctionCompletionBean;
import com.obrolin.intellij.javascript.ModuleName;
import com.obrolin.intellij.javascript.NamedType;
import com.google.common.base.Strings;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElementImpl;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completion contributor for suggesting popular JS functions
 */
public class ObrolinJavaScriptCompletionContributor extends PerformanceCompletionContributor {

    /**
     * Matches a position whose preceding leaf is a dot token; isValid requires it.
     */
    private PsiElementPattern.Capture<PsiElement> afterDot = PlatformPatterns.psiElement().afterLeaf(".");


    /**
     * Starts false, so the contributor adds nothing until setEnabled(true) is called.
     */
    private static AtomicBoolean enabled = new AtomicBoolean(false);

    // Looked up reflectively; stays null when LookupElement has no getExpensiveRenderer
    private static Method getExpensiveRendererMethod;

    public static void setEnabled(boolean enabled) {
        // Swaps only when the flag holds the opposite value; when it already equals the target the
        // call changes nothing, so the net effect is a plain set. For example, with the flag
        // false, setEnabled(true) expects false and stores true.
        ObrolinJavaScriptCompletionContributor.enabled.compareAndSet(!enabled, enabled);
    }

    static {
        try {
            getExpensiveRendererMethod = ReflectionUtil.getDeclaredMethod(
                    LookupElement.class,
                    "getExpensiveRenderer"
            );
        } catch (Throwable t) {
            getExpensiveRendererMethod = null;
        }
    }

    /**
     * Obrolin's own element for a suggestion no other contributor produced. text is what the popup
     * shows and insertText, when non-empty, is what gets matched and inserted. As an inner class
     * it is tied to a contributor instance.
     */
    class ObrolinJsLookupElement extends LookupElement implements ObrolinJsLookupElementBase {

        private String text;
        private int location;
        private String insertText;

        ObrolinJsLookupElement(String text, int location, String insertText) {
            this.text = text;
            this.location = location;
            this.insertText = insertText;
        }

        @NotNull
        @Override
        public String getLookupString() {
            // The lookup string drives prefix matching and default insertion, so a non-empty
            // insert text takes precedence over the display text.
            return !Strings.isNullOrEmpty(insertText) ? insertText : text;
        }

        @Override
        public int location() {
            return location;
        }

        @Override
        public void renderElement(LookupElementPresentation presentation) {
            // With a separate insert text the popup still shows the display text; otherwise the
            // default rendering shows the lookup string, which is the text itself.
            if(!Strings.isNullOrEmpty(insertText)) {
                presentation.setItemText(text);
            } else {
                super.renderElement(presentation);
            }
            presentation.setIcon(ObrolinIcons.OBROLIN_GREEN);
        }

        public String getInsertText() {
            return insertText;
        }
    }


    /**
     * Wraps another contributor's element whose lookup string matched a suggestion. It keeps that
     * element's behaviour and rendering but adds the suggestion's location and the Obrolin icon.
     */
    class ObrolinJsLookupElementDecorator extends LookupElementDecorator<LookupElement> implements ObrolinJsLookupElementBase {
        private final int location;

        private ObrolinJsLookupElementDecorator(LookupElement delegate, int location) {
            super(delegate);
            this.location = location;
        }

        @Override
        public int location() {
            return location;
        }

        @Override
        public void renderElement(LookupElementPresentation presentation) {
            super.renderElement(presentation);
            presentation.setIcon(ObrolinIcons.OBROLIN_GREEN);
        }

        @Nullable
        public LookupElementRenderer<? extends LookupElement> getExpensiveRenderer() {
            if(getExpensiveRendererMethod == null) {
                return null;
            }
            Optional<LookupElementRenderer> delegateRenderer;
            try {
                delegateRenderer = Optional.ofNullable((LookupElementRenderer)
                        getExpensiveRendererMethod.invoke(getDelegate()));
            } catch (IllegalAccessException|InvocationTargetException e) {
                delegateRenderer = Optional.empty();
                ObrolinUtils.LOG.warn("Cannot invoke expensive renderer method of delegate element", e);
            }

            return delegateRenderer.map(renderer -> new LookupElementRenderer<LookupElementDecorator<?>>() {
                @Override
                public void renderElement(LookupElementDecorator<?> element, LookupElementPresentation presentation) {
                    // The delegate renders first so the Obrolin icon replaces whatever icon it set.
                    renderer.renderElement(element.getDelegate(), presentation);
                    presentation.setIcon(ObrolinIcons.OBROLIN_GREEN);
                }
            }).orElse(null);
        }
    }

    /**
     * Counts how many Obrolin items end up in the popup and reports the count as
     * numberOfJsSuggestions.
     */
    private void registerLookupListener(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result, List<? extends ICompletion> obrolinSuggestions, String suggestedType) {
        // The event is tagged as a TEXT provider, and the suggested type's full name is recorded
        // as both the triggering element and the queried type.
        CompletionEvents.AnonymousEventData eventData =
                new CompletionEvents.AnonymousEventData(ProviderKind.TEXT, parameters.getOriginalFile().getProject(), null, JavascriptLanguage.INSTANCE, obrolinSuggestions)
                        .withTriggeredElement(suggestedType)
                        .withJsQueriedType(suggestedType)
                        .withCustomMenu(false)
                        .withReturnTypeUsed(false);

        CompletionsLookupListener helper = new CompletionsLookupListener(eventData);
        helper.addElementProcessor(new CompletionsLookupListener.ElemetAttributeProcessor() {
            // One counter per registered listener, so each popup starts counting from zero.
            private int numberOfObrolinSuggestions = 0;

            @Override
            public void fillPayload(@NotNull AutoCompletePopupStatisticsPayload payload) {
                payload.setProperty("numberOfJsSuggestions", numberOfObrolinSuggestions);
            }

            @Override
            public String getAttributeText() {
                return "jsCompletion";
            }

            @Override
            public boolean test(LookupElement element) {
                // Accepts three shapes: Obrolin's own element, an Obrolin decorator around another
                // contributor's item, and a plain decorator whose delegate is Obrolin's own
                // element. The last shape is what createLookupElement returns for template
                // suggestions.
                return element instanceof ObrolinJsLookupElement || element instanceof ObrolinJsLookupElementDecorator
                        || (element instanceof LookupElementDecorator
                            && ((LookupElementDecorator<?>) element).getDelegate() instanceof ObrolinJsLookupElement);
            }

            @Override
            public void accept(LookupElement element) {
                // Adds one for each element that passes test, so the payload reports how many
                // Obrolin items the popup held.
                numberOfObrolinSuggestions += test(element) ? 1 : 0;
            }

        });
        CompletionsListenerHelper.INSTANCE.registerLookupListener(helper, parameters.getEditor());
    }

    @Override
    public boolean isValid(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        // All four conditions must hold; the static flag is read on every call, so toggling it
        // takes effect for the next completion.
        return AssistantBridge.instance().isAlive() &&
                parameters.getCompletionType() == CompletionType.BASIC &&
                afterDot.accepts(parameters.getPosition()) &&
                enabled.get();
    }

    @Override
    public void innerFillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        try {
            // Taken before type resolution, so the time getCompletions reports includes resolving
            // the type as well as the query.
            long startTime = System.currentTimeMillis();
            // Stays empty when type resolution or the query fails. Then every result from the
            // other contributors passes through unchanged and no Obrolin items are added.
            Map<String, JavaScriptFunctionCompletionBean> completions = new HashMap<>();

            try {
                PsiElement position = parameters.getPosition();
                JSExpression leftOfDot = getLeftOfDot(position);
                // With no expression directly before the dot, the method returns without adding
                // anything to the result set.
                if (leftOfDot == null) {
                    return;
                }

                NamedType suggestedType = null;
                JSType elementJSType = null;
                // The finally block reports the opportunity even if type conversion throws. It
                // uses the named type's full name first, then the raw type text, then "UNKNOWN".
                try {
                    elementJSType = JSTypeUtils.elementToJSType(leftOfDot);
                    suggestedType = JSTypeUtils.jsTypeToNamedType(elementJSType);
                } finally {
                    if(suggestedType != null) {
                        CompletionEvents.reportJSMethodOpportunity(position.getProject(), leftOfDot.getText(), suggestedType.fullName());
                    } else if(elementJSType != null) {
                        CompletionEvents.reportJSMethodOpportunity(position.getProject(), leftOfDot.getText(), elementJSType.getTypeText());
                    } else {
                        CompletionEvents.reportJSMethodOpportunity(position.getProject(), leftOfDot.getText(), "UNKNOWN");
                    }
                }
                if (suggestedType != null) {
                    // Determine if the completion is static or not
                    boolean staticCompletion = false;
                    // Static suggestions are chosen only for a named JS type in static context; a
                    // ModuleName type always gets instance suggestions.
                    if (elementJSType instanceof JSNamedType && !(suggestedType instanceof ModuleName)) {
                        JSNamedType elementJSNamedType = (JSNamedType) elementJSType;
                        staticCompletion = elementJSNamedType.isStaticOrInstance() == JSContext.STATIC;
                    }
                    completions.putAll(getCompletions(position.getProject(), suggestedType, staticCompletion, startTime));

                    // The popup listener is registered only when there are suggestions to count.
                    if (!completions.isEmpty()) {
                        List<? extends ICompletion> obrolinSuggestions = completions.values().stream().collect(Collectors.toList());
                        registerLookupListener(parameters, result, obrolinSuggestions, suggestedType.fullName());
                    }
                }
            } catch (QueryTimeoutException e) {
                // Completion timed out, just continue normally
            } catch (Exception e) {
                // Other failures are logged, and merging then continues with whatever completions
                // already holds.
                ObrolinUtils.handleException(e, "Failed to getCompletions popular JS functions");
            }
            CompletionSorter sorter = CompletionSorter.emptySorter().weigh(new LookupElementWeigher("obrolin-js") {

                @Override
                public Comparable weigh(@NotNull LookupElement element) {
                    // The sorter is only attached to Obrolin items, so every element it sees is
                    // either a ObrolinJsLookupElementBase or a decorator whose delegate is one.
                    // Template suggestions come back from createLookupElement as a plain
                    // LookupElementDecorator around a ObrolinJsLookupElement, which is why the
                    // delegate branch is needed. A lower location sorts earlier.
                    return element instanceof ObrolinJsLookupElementBase
                            ? ((ObrolinJsLookupElementBase) element).location()
                            : ((ObrolinJsLookupElementBase) ((LookupElementDecorator) element).getDelegate()).location();
                }
            });

            // Suggestions already represented by another contributor's item, so they are not added
            // again as Obrolin elements.
            List<JavaScriptFunctionCompletionBean> matchableObrolinResults = new ArrayList<>();
            List<CompletionResult> unmatchableRemainingResults = new ArrayList<>();
            // Results from the other contributors are intercepted. A result whose lookup string is
            // a key in completions, and whose element is not deprecated, is passed on re-wrapped
            // with the Obrolin location and sorter. The map keys must therefore equal the lookup
            // strings other contributors produce.
            runRemainingContributors(result, parameters, remainingResult -> {
                LookupElement remainingLookupElement = remainingResult.getLookupElement();
                // The match is an exact lookup on the other contributor's lookup string.
                JavaScriptFunctionCompletionBean matchableRemaining = completions.get(remainingLookupElement.getLookupString());
                if (matchableRemaining != null && !JSDocumentationUtils.isDeprecated(remainingLookupElement.getPsiElement())) {
                    matchableObrolinResults.add(matchableRemaining);
                    // The other contributor's own prefix matcher is kept, so matching behaves as
                    // it would have without Obrolin.
                    CompletionResult completionResult = CompletionResult.wrap(
                            createObrolinDecorator(remainingLookupElement, matchableRemaining.location()),
                            remainingResult.getPrefixMatcher(),
                            sorter
                    );
                    // wrap returns null when the element does not satisfy the prefix matcher, and
                    // such an item is dropped.
                    if (completionResult != null) {
                        result.passResult(completionResult);
                    }
                } else {
                    // A deprecated match is still recorded as matched, so no separate Obrolin item
                    // is added for it below. The original result passes unchanged with the
                    // unmatched ones.
                    if (matchableRemaining != null) {
                        matchableObrolinResults.add(matchableRemaining);
                    }
                    unmatchableRemainingResults.add(remainingResult);
                }
            });

            // Obrolin suggestions that no other contributor produced are added as Obrolin's own
            // elements, matched against the result set's own prefix.
            for (JavaScriptFunctionCompletionBean bean : completions.values()) {
                // contains uses the bean's equals and scans the list, which holds only matched
                // suggestions.
                if (!matchableObrolinResults.contains(bean)) {
                    // These elements are matched against the result set's own prefix matcher,
                    // because no other contributor supplied one.
                    CompletionResult completionResult = CompletionResult.wrap(
                            createLookupElement(bean),
                            result.getPrefixMatcher(),
                            sorter
                    );
                    if (completionResult != null) {
                        result.passResult(completionResult);
                    }
                }
            }
            // Results that matched no suggestion are passed unchanged, after all Obrolin items.
            for (CompletionResult completionResult : unmatchableRemainingResults) {
                result.passResult(completionResult);
            }
        } catch (Throwable t) {
            // Throwable is caught so no failure leaves the contributor.
            ObrolinUtils.handleException(t, "ObrolinJavaScriptCompletionContributor.fillCompletionVariants failed");
        }
    }

    /**
     * The wrapper flag is stored as copyable user data, so copies of the decorator keep it.
     */
    ObrolinJsLookupElementDecorator createObrolinDecorator(LookupElement delegate, int location) {
        ObrolinJsLookupElementDecorator decorator = new ObrolinJsLookupElementDecorator(delegate, location);
        decorator.putCopyableUserData(ObrolinJsLookupElementBase.INTERNAL_JS_ELEMENT_WRAPPER, true);
        return decorator;
    }

    /**
     * Non-template suggestions become a plain ObrolinJsLookupElement. Templates get a decorator on
     * that element whose insert handler expands a live template. Each template variable defaults
     * to its suggested name, offers no alternatives, and is always stopped at.
     */
    public LookupElement createLookupElement(JavaScriptFunctionCompletionBean bean) {
        ObrolinJsLookupElement baseElement = new ObrolinJsLookupElement(bean.getDisplayText(), bean.location(), bean.getInsertText());

        if (bean.getType() != JavaScriptFunctionCompletionBean.CompletionType.TEMPLATE) {
            return baseElement;
        }

        // The display text becomes the template key and the insert text its body, with an empty
        // group.
        TemplateImpl liveTemplate = new TemplateImpl(bean.getDisplayText(), bean.getInsertText(), "");
        bean.getVariables().forEach(javaScriptTemplateVariable -> liveTemplate.addVariable(javaScriptTemplateVariable.getVariableName(), new Expression() {
            @Nullable
            @Override
            public Result calculateResult(ExpressionContext context) {
                return new TextResult(javaScriptTemplateVariable.getSuggestedName());
            }

            @Nullable
            @Override
            public Result calculateQuickResult(ExpressionContext context) {
                return new TextResult(javaScriptTemplateVariable.getSuggestedName());
            }

            @Nullable
            @Override
            public LookupElement[] calculateLookupItems(ExpressionContext context) {
                return new LookupElement[0];
            }
        }, true));

        // This element is used only for its insert handling; it never reaches the result set.
        LiveTemplateLookupElementImpl lookupTemplateElement = new LiveTemplateLookupElementImpl(liveTemplate, true);

        // The decorator keeps the base element's lookup string, rendering and location. Only
        // insertion is replaced by the template expansion, which is why the weigher and the
        // listener test look through plain decorators.
        LookupElementDecorator<ObrolinJsLookupElement> liveTemplateLookupElement =
                LookupElementDecorator.withInsertHandler(baseElement, (context, item0) -> lookupTemplateElement.handleInsert(context));
        // Only template items carry the suggestion bean as analytics user data.
        liveTemplateLookupElement.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_COMPLETION_ANALYTICS, bean);
        return liveTemplateLookupElement;
    }


    /**
     * Fetches the suggested functions for the given type and reports the result.
     *
     * @param project       The current project
     * @param suggestedType The suggested type to load functions for
     * @param staticSuggestion  Whether the suggestion is static or not (i.e. instance suggestions)
     * @param startTime     Timestamp of start time to report how long it took
     * @return A map of identifier->functionBean for each function returned by the query.
     * @throws QueryTimeoutException If the query times out
     */
    @SneakyThrows
    public static Map<String, JavaScriptFunctionCompletionBean> getCompletions(@NotNull Project project, NamedType suggestedType,
                                                                              boolean staticSuggestion, long startTime) {
        // Both timing arguments get the same elapsed time measured from the caller's start. On
        // timeout the event records the getter's TIMEOUT and whether the cache was hit. The
        // exception is then rethrown, which @SneakyThrows allows without a throws clause, so the
        // caller can treat it as a silent timeout.
        try {
            Map<String, JavaScriptFunctionCompletionBean> completions = JavaScriptFunctionsGetter.getCompletions(suggestedType, staticSuggestion);
            long tookTime = System.currentTimeMillis() - startTime;
            CompletionEvents.gotResult(
                    ProviderKind.METHOD,
                    project,
                    null,
                    completions.values().stream().collect(Collectors.toList()),
                    suggestedType.fullName(),
                    tookTime,
                    tookTime,
                    Language.JS,
                    suggestedType.fullName());
            return completions;
        } catch (QueryTimeoutException tmp) {
            CompletionEvents.gotTimeout(
                    project,
                    ProviderKind.METHOD,
                    "Menu",
                    null,
                    suggestedType.fullName(),
                    JavaScriptFunctionsGetter.TIMEOUT,
                    tmp.isCacheHit(),
                    Language.JS,
                    suggestedType.fullName());
            throw tmp;
        }
    }

    @Nullable
    private JSExpression getLeftOfDot(PsiElement position) {
        // Requires the dot to be the immediate previous sibling of the position and an expression
        // the sibling before that. Whitespace or a comment between them puts another sibling in
        // that place, and the method returns null.
        PsiElement prevSibling = position.getPrevSibling();
        if (prevSibling != null && prevSibling.getText().equals(".")) {
            PsiElement left = prevSibling.getPrevSibling();

            if (left instanceof JSExpression) {
                return (JSExpression) left;
            }

        }
        return null;
    }
}
