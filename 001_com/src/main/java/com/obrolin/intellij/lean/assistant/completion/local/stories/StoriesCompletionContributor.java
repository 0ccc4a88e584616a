/*
 * Adds story template completions to basic Java completion at positions inside a method body,
 * outside comments, right after a ";", "{" or "}" leaf. The constructor registers a
 * StoriesCompletionProvider for those positions. innerFillCompletionVariants fetches all stories
 * from StoriesCompletionGetter and indexes them by query type. It then runs the remaining
 * contributors and passes each matching story right after the other contributor's item whose class
 * name equals one of the story's types. Stories not injected that way are added afterwards, sorted
 * by lookup string, and the provider's startListening runs at most once per call.
 */
package com.obrolin.intellij.lean.assistant.completion.local.stories;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.ICompletionSearchQueryDataProvider;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionContributor;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.JavaPsiClassReferenceElement;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StoriesCompletionContributor extends PerformanceCompletionContributor {
    /**
     * Positions must be inside a method, not inside a comment, and follow one of
     * StoriesCompletionHelper.PATTERN_CHARS_ARRAY; innerFillCompletionVariants re-checks this
     * pattern itself.
     */
    private static final ElementPattern<? extends PsiElement> VALID_PATTERN = PsiJavaPatterns.psiElement().inside(PsiJavaPatterns.psiMethod())
            .andNot(PsiJavaPatterns.psiElement().inside(PsiComment.class))
            .and(PsiJavaPatterns.psiElement()
                    .afterLeaf(StoriesCompletionHelper.PATTERN_CHARS_ARRAY))
            ;

    /**
     * Stays null when hasMultiplePlugins() is true, because the constructor returns before
     * creating it.
     */
    private StoriesCompletionProvider provider;
    private final boolean useCustomPrefixMatcher;
    private final int minimalPrefixForDisplay;

    public StoriesCompletionContributor() {
        // When the generation is above 116, results go through StoriesPrefixMatcher and the popup
        // needs a 4-character prefix; otherwise isValid imposes no length limit.
        useCustomPrefixMatcher = ObrolinUtils.getGeneration() > 116;
        minimalPrefixForDisplay = useCustomPrefixMatcher ? 4 : 0;

        if (ObrolinUtils.hasMultiplePlugins())
            return;

        provider = new StoriesCompletionProvider(ProviderKind.NEW_LINE, useCustomPrefixMatcher);
        extend(CompletionType.BASIC, VALID_PATTERN, provider);
    }

    @Override
    public boolean isValid(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        // Stories are offered only while the utility permits story completions and the prefix is
        // at least minimalPrefixForDisplay long, e.g. "arr" (3) is rejected when the minimum is 4.
        if(!ObrolinUtils.isStoryCompletionsPermitted()) {
            return false;
        }
        if(result.getPrefixMatcher().getPrefix().length() < minimalPrefixForDisplay) {
            return false;
        }
        return true;
    }

    @Override
    public void innerFillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        super.innerFillCompletionVariants(parameters, result);

        if (parameters.getCompletionType() != CompletionType.BASIC || !VALID_PATTERN.accepts(parameters.getPosition())) {
            return;
        }

        final PrefixMatcher prefixMatcher = result.getPrefixMatcher();
        // Independent of isValid, fewer than 3 typed characters means no story work at all, so the
        // other contributors run normally.
        if (prefixMatcher.getPrefix().length() < 3) {
            return;
        }
        
        List<ObrolinTemplateLookupElement> remainingCompletions = getAllStoriesLookupElements(parameters);
        if (remainingCompletions.isEmpty()) {
            return;
        }

        final MultiMap<String, ObrolinTemplateLookupElement> typeToElements = new MultiMap<>();
        // A story listing several query types is stored under each one, e.g. types java.util.List
        // and java.util.Map give two keys pointing at the same element.
        remainingCompletions.forEach(element -> element.getQueryTypes().forEach(type -> typeToElements.putValue(type, element)));

        final Set<ObrolinTemplateLookupElement> usedLookupElements = new HashSet<>();
        // The provider listens with the current prefix, a null second argument and no explicit
        // elements; the trigger is shared so only one of the two call sites below fires.
        final Runnable listenTrigger = () -> { provider.startListening(parameters, null, Collections.emptyList(), prefixMatcher.getPrefix()); };
        try {
            // Every result from the later contributors flows through
            // processOtherContributorResult, which forwards it and may append stories of its
            // class, recording them in usedLookupElements.
            runRemainingContributors(result, parameters, r -> processOtherContributorResult(r, result, typeToElements, usedLookupElements));
        } finally {
            // Start listening once stories were injected into the other contributors' results
            if (!usedLookupElements.isEmpty()) {
                listenTrigger.run();
            }
        }

        try {
            // Leaves only stories that no other contributor's item pulled in, so none is shown
            // twice.
            remainingCompletions.removeAll(usedLookupElements);
            final PrefixMatcher innerPrefixMatcher;
            final CompletionResultSet finalResult;
            if (useCustomPrefixMatcher) {
                // The custom matcher wraps the original one, and the same instance is given to the
                // sorter so ordering and filtering agree.
                final StoriesPrefixMatcher customMatcher = new StoriesPrefixMatcher(prefixMatcher);
                finalResult = result.withPrefixMatcher(customMatcher);
                innerPrefixMatcher = customMatcher;
            }
            else {
                finalResult = result;
                innerPrefixMatcher = prefixMatcher;
            }
            // Remaining stories use the default sorter plus an alphabetical tie-break by lookup
            // string.
            finalResult.withRelevanceSorter(createAllStoriesSorter(parameters, innerPrefixMatcher)).addAllElements(remainingCompletions);
            // Safeguard for the cases with empty collection of involved types
            if (usedLookupElements.isEmpty()) {
                // When nothing was injected the finally block above skipped listening, so it is
                // started here after the remaining stories are added.
                listenTrigger.run();
            }
        } catch (Throwable t) {
            ObrolinUtils.LOG.warn("Error adding the remaining of all story completions", t);
        }
    }

    private void processOtherContributorResult(CompletionResult r, @NotNull CompletionResultSet result,
            @NotNull MultiMap<String, ObrolinTemplateLookupElement> typeToElements, @NotNull Set<ObrolinTemplateLookupElement> usedLookupElements) {
        // Stage 0 means the other contributor's result has not been passed yet; the catch uses it
        // so the original item is never lost nor passed twice.
        int stage = 0;
        // Function which checks new lookup element and wraps it with original completion result
        final Function<LookupElement, Optional<CompletionResult>> resultInitializer = e -> Optional.ofNullable(
                CompletionResult.wrap(e, result.getPrefixMatcher(), r.getSorter()));
        try {
            // Start by passing the original result
            result.passResult(resultInitializer.apply(r.getLookupElement()).orElse(r));

            stage = 1;
            final String className;
            // The class name comes from a Java class reference item directly, or else from the
            // first search query data attached to an Obrolin lookup element; other items yield
            // null and get no stories.
            if (r.getLookupElement() instanceof JavaPsiClassReferenceElement) {
                className = ((JavaPsiClassReferenceElement)r.getLookupElement()).getQualifiedName();
            }
            else {
                final ICompletionSearchQueryDataProvider sqdProvider =
                        r.getLookupElement().getCopyableUserData(ObrolinLookupElementBase.OBROLIN_SEARCH_QUERY_DATA_PROVIDER);
                className = sqdProvider != null
                        ? sqdProvider.getSearchQueryData().iterator().next().getFullyQualifiedClassName()
                        : null;
            }

            if (className != null) {
                // Inject the elements of this type to the result
                final Collection<ObrolinTemplateLookupElement> involvedCompletions = typeToElements.get(className);
                // The add filter lets each story through only the first time, so a story appears
                // under the first matching item only; stories whose wrap yields null are marked
                // used but not shown.
                involvedCompletions.stream().filter(usedLookupElements::add).forEach(e -> resultInitializer.apply(e).ifPresent(result::passResult));
            }
        } catch (Throwable t) {
            // In case of error and if the original result was not passed yet, pass it now
            if (stage == 0) {
                result.passResult(r);
            }
            ObrolinUtils.LOG.warn("Error on injecting general story completions", t);
        }
    }

    @NotNull
    private List<ObrolinTemplateLookupElement> getAllStoriesLookupElements(@NotNull CompletionParameters parameters) {
        final Project project = parameters.getOriginalFile().getProject();
        final List<ObrolinTemplateLookupElement> lookupElements;

        try {
            // Blocks up to MAX_WAITING_TIME for the shared story list, drops beans without a
            // template and turns the rest into lookup elements for the current file.
            lookupElements = StoriesCompletionGetter.INSTANCE.getAllCompletions(StoriesCompletionProvider.MAX_WAITING_TIME).getCompletions().stream()
                    .filter(b -> Objects.nonNull(b.getTemplate()))
                    .map(b -> provider.createLookupElement(b, parameters.getOriginalFile(), project))
                    .collect(Collectors.toList());
        } 
        catch(QueryTimeoutException e) {
            // A timeout is reported as a completion event from the "Menu" source, with the
            // cache-hit flag taken from the exception; completion then continues without stories.
            CompletionEvents.gotTimeout(project, ProviderKind.NEW_LINE, "Menu", null,
                    parameters.getPosition().toString(), StoriesCompletionProvider.MAX_WAITING_TIME, e.isCacheHit(), Language.JAVA);
            return Collections.emptyList();
        } 
        catch (Throwable t) {
            ObrolinUtils.LOG.warn("Failed to fill all stories completions", t);
            return Collections.emptyList();
        }

        return lookupElements;
    }

    @NotNull
    private CompletionSorter createAllStoriesSorter(@NotNull CompletionParameters parameters, @NotNull PrefixMatcher pm) {
        // Placed after ObrolinCompletionWeigher, the weigher compares lookup strings, so stories
        // with equal earlier weights appear in alphabetical order.
        final CompletionSorter sorter = CompletionSorter.defaultSorter(parameters, pm)
                .weighAfter("ObrolinCompletionWeigher", new LookupElementWeigher("allStoriesWeigher") {
                    @Nullable
                    @Override
                    public Comparable weigh(@NotNull LookupElement element) {
                        return element.getLookupString();
                    }
                });
        return sorter;
    }
}
