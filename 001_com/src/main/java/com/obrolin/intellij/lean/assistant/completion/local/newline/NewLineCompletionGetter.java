/*
 * Collects class suggestions for a new line from up to three sources and merges them into one list
 * ranked by weighted score. getCompletions first takes local prefix beans, filtered by probability
 * and classpath. It can attach a right-hand-side assignment to the first few of them through
 * LocalCompletionGetter. It then asks the project's LocalModel and the remote helper, keeping
 * remote beans only when their class name matches the typed prefix. mergeCompletions folds beans
 * that share a fully qualified class name into one, and the builder from makeQuery supplies the
 * context that both the remote request and the assignment lookups reuse.
 */
package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.common.completion.CompletionGetterHelper;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.completion.JavaCompletionGetterHelper;
import com.obrolin.intellij.lean.assistant.completion.local.LocalCompletionGetter;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.local.LocalModel;
import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.LocalLearningNewLineCompletion;

/**
 * Holds only static members, so the helper and the local getter are shared by every call.
 */
public class NewLineCompletionGetter {

  /**
   * Endpoint handed to JavaEventBuilders.postQuery in makeQuery.
   */
  private static final String LOCAL_COMPLETION_ENDPOINT = "/api/assistant/localcompletion/newLine";
  /**
   * Local prefix beans with a match probability below this, e.g. 3, are dropped before anything
   * else sees them.
   */
  private static final int MIN_PROBABILITY_PERCENTAGE = 4;
  /**
   * At most this many filtered local beans get an assignment lookup, and each lookup costs one
   * LocalCompletionGetter query.
   */
  private static final int MAX_PREFIX_PREDICTIONS_FOR_RHS = 5;

  /**
   * Remote fetcher; the TypeToken lets it deserialize responses into
   * Completions<NewLineCompletionBean> despite generic erasure.
   */
  private static final CompletionGetterHelper<QueryEventBuilder, QueryEventBuilder, Completions<NewLineCompletionBean>> helper = JavaCompletionGetterHelper.createForQEB(new TypeToken<Completions<NewLineCompletionBean>>() {
  });
  private static final LocalNewLineCompletionGetter localNewLineCompletionGetter = new LocalNewLineCompletionGetter();

  @NotNull
  public static Completions<NewLineCompletionBean> getCompletions(@Nullable final QueryEventBuilder queryEventBuilder,
                                                                  final long maxWaitingTimeInMillis) {
    // Remote-only path: there are no local prefix beans, no model beans and no merging.
    return helper.getCompletions(queryEventBuilder, maxWaitingTimeInMillis);
  }

  @NotNull
  public static Completions<NewLineCompletionBean> getCompletions(@NotNull final Project project,
                                                                  @NotNull final PsiFile file,
                                                                  @Nullable final QueryEventBuilder queryEventBuilder,
                                                                  final long maxWaitingTimeInMillis,
                                                                  String queryText) throws QueryTimeoutException {
    // When the prefix feature is off, an empty result lets the rest of the method run with only
    // model and remote beans.
    Completions<NewLineCompletionBean> beanCompletions = ObrolinUtils.isNewLineByPrefixActive() ? localNewLineCompletionGetter.getCompletions(queryText) : new Completions<>(Result.EMPTY);
    // The classpath check drops classes that the file could not reference.
    List<NewLineCompletionBean> localCompletions = beanCompletions.getCompletions().stream().filter(bean -> bean.getMatchProbability() >= MIN_PROBABILITY_PERCENTAGE).filter(bean -> CompletionUtils.isInClassPath(project, file, bean.getFullyQualifiedClassName())).collect(Collectors.toList());

    // The assignment lookup reuses the original payload's context and passive flag, so it is
    // skipped when no query could be built.
    if (ObrolinUtils.isNewLineRhsByPrefixAvailable() && queryEventBuilder != null) {
      long waitingTime = System.currentTimeMillis();
      localCompletions.stream().limit(MAX_PREFIX_PREDICTIONS_FOR_RHS).forEach(bean -> {
        QueryEventBuilder assignmentQueryEvent = LocalCompletionGetter.makeQuery(project, bean.getFullyQualifiedClassName(), queryEventBuilder.getPayload().getContext(), queryEventBuilder.getPayload().isPassive());
        try {
          // With a 1 ms wait, a slow answer throws QueryTimeoutException, which is caught below,
          // and that bean keeps no assignment.
          final Completions<LocalCompletion> newLineCompletions = LocalCompletionGetter.getCompletions(assignmentQueryEvent, 1L);
          if (newLineCompletions.hasCompletions()) {
            List<LocalCompletion> localCompletionsList = newLineCompletions.getCompletions().stream().filter(c -> CompletionUtils.isCoveredInClassPath(project, file, c)).sorted(Comparator.comparingDouble(LocalCompletion::getWeightedScore).reversed()).collect(Collectors.toList());
            LocalCompletion firstAssignmentCompletion = null;
            LocalCompletion bestAssignmentCompletion = null;

            // Picks the highest-scoring completion whose prolog has no method target and falls
            // back to the top-scored one; e.g. 0.9 with a target and 0.7 without gives the 0.7
            // one. An empty list leaves both null.
            for (LocalCompletion assignmentCompletion : localCompletionsList) {
              if (firstAssignmentCompletion == null) {
                firstAssignmentCompletion = assignmentCompletion;
              }
              if (!assignmentCompletion.isPrologContainsMethodTarget()) {
                bestAssignmentCompletion = assignmentCompletion;
                break;
              }
            }
            // Sets null when the classpath filter removed every completion.
            bean.setAssignmentCompletion(bestAssignmentCompletion != null ? bestAssignmentCompletion : firstAssignmentCompletion, NewLineCompletionBean.NewLineCompletionOrigin.BY_PREFIX);

          }
        } catch (QueryTimeoutException e) {
          // ignore
        }
      });
    }

    // The same matcher filters model and remote beans, so every channel judges matches against the
    // same queryText.
    CaseSensitiveCamelHumpMatcher prefixMatcher = new CaseSensitiveCamelHumpMatcher(queryText);
    List<NewLineCompletionBean> modelCompletions = LocalModel.getModelFor(project).getNewLineCompletions(file, queryEventBuilder, prefixMatcher).getCompletions();
    // Computed before remote results arrive, so it reflects only the local and model channels;
    // when true it halves merged probabilities.
    boolean resultsFromEveryChannel = !localCompletions.isEmpty() && !modelCompletions.isEmpty();
    List<NewLineCompletionBean> prefixedCompletions = new ArrayList<>();
    try {
      helper.getCompletions(queryEventBuilder, maxWaitingTimeInMillis).getCompletions().stream().filter(completionBean -> prefixMatcher.prefixMatches(completionBean.getClassName())).forEach(prefixedCompletions::add);
    } catch (QueryTimeoutException e) {
      // A remote timeout is rethrown only when no other channel produced anything; otherwise the
      // partial results are still returned.
      if(localCompletions.isEmpty() && modelCompletions.isEmpty()) {
        throw e;
      }
    }

    // Grouping goes through a HashMap, so the order of these lists does not carry into the result.
    List<NewLineCompletionBean> mergedCompletions = mergeCompletions(resultsFromEveryChannel, localCompletions, prefixedCompletions, modelCompletions);

    // Highest weighted score comes first; ties keep the HashMap's unspecified order.
    final List<NewLineCompletionBean> sortedCompletions = mergedCompletions.stream().sorted(Comparator.comparingDouble(NewLineCompletionBean::getWeightedScore).reversed()).collect(Collectors.toList());

    return new Completions<>(sortedCompletions);
  }


  /**
   * Groups beans by fully qualified class name; a single bean passes through untouched, and its
   * probability is not divided. Duplicates become a fresh bean whose origin is BOTH when the
   * origins differ, whose names come from the first bean, whose probability comes from BY_PREFIX
   * and whose score comes from PREDICTION. Example: BY_PREFIX (40, 0.3) with PREDICTION (20, 0.8)
   * and every channel active gives BOTH, 40/2=20, 0.8.
   */
  @SafeVarargs
  private static List<NewLineCompletionBean> mergeCompletions(boolean resultsFromEveryChannel, @NotNull final List<NewLineCompletionBean>... completionBeans) {
    Map<String, Collection<NewLineCompletionBean>> completionBeansMap = new HashMap<>();
    Stream.of(completionBeans).flatMap(Collection::stream).forEach(completionBean -> ObrolinUtils.addToMultiMap(completionBeansMap, completionBean.getFullyQualifiedClassName(), completionBean));
    // Integer division applies below, so with multiplier 2 a probability of 31 becomes 15.
    final int multiplier = resultsFromEveryChannel ? 2 : 1;
    return completionBeansMap.values().stream().map(beanList -> {
      if (beanList.size() == 1) {
        return beanList.iterator().next();
      } else {
        NewLineCompletionBean.NewLineCompletionOrigin origin = null;
        String className = null;
        String packageName = null;
        int matchProbability = 0;
        boolean isPrivate = false;
        double weightedScore = 0.0;
        LocalCompletion assignmentCompletion = null;

        for (NewLineCompletionBean completionBean : beanList) {
          NewLineCompletionBean.NewLineCompletionOrigin currentOrigin = completionBean.getOriginEnum();
          if (origin == null) {
            origin = currentOrigin;
          } else if (currentOrigin != origin) {
            origin = NewLineCompletionBean.NewLineCompletionOrigin.BOTH;
          }
          className = (className == null) ? completionBean.getClassName() : className;
          packageName = (packageName == null) ? completionBean.getPackageName() : packageName;
          // For BY_PREFIX beans the last non-zero probability wins, while score and assignment are
          // taken only if none is set yet.
          if (currentOrigin == NewLineCompletionBean.NewLineCompletionOrigin.BY_PREFIX) {
            matchProbability = (completionBean.getMatchProbability() != 0) ? completionBean.getMatchProbability() : matchProbability;
            weightedScore = (weightedScore == 0.0) ? completionBean.getWeightedScore() : weightedScore;
            assignmentCompletion = (assignmentCompletion == null) ? completionBean.getAssignmentCompletion() : assignmentCompletion;
          } else if (currentOrigin == NewLineCompletionBean.NewLineCompletionOrigin.PREDICTION) {
            // LocalLearningNewLineCompletion beans have already counted toward the origin above
            // but contribute no fields.
            if (completionBean instanceof LocalLearningNewLineCompletion) {
              continue;
            }
            // isPrivate follows the last non-skipped PREDICTION bean; prefix beans never set it.
            isPrivate = completionBean.isPrivate();
            matchProbability = (matchProbability == 0) ? completionBean.getMatchProbability() : matchProbability;
            // A non-zero PREDICTION score or a non-null assignment replaces what a prefix bean
            // set, while a PREDICTION probability only fills a zero.
            weightedScore = (completionBean.getWeightedScore() != 0.0) ? completionBean.getWeightedScore() : weightedScore;
            assignmentCompletion = (completionBean.getAssignmentCompletion() != null) ? completionBean.getAssignmentCompletion() : assignmentCompletion;
          }
        }
        // Falls back to PREDICTION when every bean in the group had a null origin.
        NewLineCompletionBean completionBean = new NewLineCompletionBean(ObjectUtils.notNull(origin, NewLineCompletionBean.NewLineCompletionOrigin.PREDICTION));
        completionBean.setClassName(className);
        completionBean.setPackageName(packageName);
        completionBean.setMatchProbability(matchProbability / multiplier);
        completionBean.setPrivate(isPrivate);
        completionBean.setWeightedScore(weightedScore);
        completionBean.setAssignmentCompletion(assignmentCompletion);
        return completionBean;
      }
    }).collect(Collectors.toList());
  }

  /**
   * Returns null when postQuery yields no builder, and getCompletions then has no payload for
   * assignment lookups. Otherwise the builder carries the context of beforeElement, with
   * invocations inside equals ignored, and is marked passive when isPassive is set.
   */
  @Nullable
  public static QueryEventBuilder makeQuery(@NotNull PsiElement beforeElement, boolean isPassive) {
    final QueryEventBuilder queryEventBuilder = JavaEventBuilders.postQuery(LOCAL_COMPLETION_ENDPOINT);
    if (queryEventBuilder != null) {
      InvocationContext invocationContext = InvocationContextHelper.getContext(beforeElement);
      invocationContext.withIgnoreInvocationsInEquals(true);
      queryEventBuilder.withInvocationContext(invocationContext);
      if (isPassive) queryEventBuilder.isPassive();
    }

    return queryEventBuilder;
  }
}
