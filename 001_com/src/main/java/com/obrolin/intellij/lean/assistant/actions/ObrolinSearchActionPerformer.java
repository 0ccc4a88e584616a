/*
 * Builds story search queries from either a completion data provider or the caret position, runs
 * them on a pooled thread and keeps per-project search state in the project's user data. A search
 * moves from INITIATED, stored and published on the message bus with its builder, to DONE, stored
 * and published with the resulting Stories. After that an analytics event reports criteria and
 * story counts. When the stories feature is not permitted, the query string is executed through
 * JavaEventBuilders and logged with uiTarget "web" instead. Each phase replaces the stored state
 * object rather than mutating it, and getState creates a NONE entry on first read.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.model.ICompletionSearchQueryData;
import com.obrolin.intellij.common.model.ICompletionSearchQueryDataProvider;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.model.Stories;
import com.obrolin.intellij.common.model.Story;
import com.obrolin.intellij.common.requests.QueryTrigger;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.intellij.common.requests.StoriesPayload;
import com.obrolin.intellij.common.responses.StoriesResponseBuilder;
import com.obrolin.intellij.common.search.SearchInitiatedNotifier;
import com.obrolin.intellij.common.search.StoriesFilter;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.search.SearchCompleteNotifier;
import com.obrolin.intellij.lean.xref.CrossRefByDeclaration;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.java.JavaXRefResolver;
import com.google.common.base.Strings;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinSearchActionPerformer {

  /**
   * The single key holding each project's current search phase and query.
   */
  private static final Key<ObrolinProjectSearchState> OBROLIN_PROJECT_SEARCH_STATE_KEY =
      new Key<>("OBROLIN_PROJECT_SEARCH_STATE_KEY");

  /**
   * Runs a raw query string directly, without builders, stored state or bus notifications.
   */
  public static void perform(String queryString, @Nullable Project project) {
    JavaEventBuilders.executeQuery(queryString, project);
  }

  /**
   * Needs both a project and an editor from the event, otherwise does nothing; a null builder from
   * makeQuery also ends the action without effect.
   */
  public static void perform(
      AnActionEvent event, QueryTrigger queryTrigger, ICompletionSearchQueryDataProvider searchDataProvider) {
    final Project project = event.getData(PlatformDataKeys.PROJECT);
    final Editor editor = event.getData(PlatformDataKeys.EDITOR);
    if (project == null || editor == null) return;
    final StoriesEventBuilder builder = makeQuery(event, project, editor, searchDataProvider);
    if (builder != null) {
      builder.withTrigger(queryTrigger);
      // Without the stories feature the query goes down the web path, and its analytics event has
      // no story counts. Otherwise the side panel path runs the query in the background and then
      // returns focus to the editor.
      if (!ObrolinUtils.isStoriesFeaturePermitted()) {
        JavaEventBuilders.executeQuery(builder.getCriteriaQueryString(), project);
        postQueryEvent(project, builder, "web", null);
      } else {
        // The task runs on the pooled thread after results are published, so the focus request is
        // posted back to the event dispatch thread with invokeLater.
        showStories(project, builder, () -> ApplicationManager.getApplication().invokeLater(() -> editor.getContentComponent().requestFocusInWindow()));
      }
    }
  }

  /**
   * A provider takes precedence over the caret. Each provider entry becomes a method criterion
   * when it has a method name, and a class criterion when the name is null or empty. Without a
   * provider the caret is resolved. Null is returned when resolution fails, finds no item, or
   * throws a RuntimeException.
   */
  @Nullable
  private static StoriesEventBuilder makeQuery(AnActionEvent event, @NotNull Project project,
      @NotNull Editor editor, @Nullable ICompletionSearchQueryDataProvider searchDataProvider) {
    try {
      if (searchDataProvider != null) {
        final StoriesEventBuilder eventBuilder = JavaEventBuilders.storiesEventBuilder();
        for (ICompletionSearchQueryData searchData : searchDataProvider.getSearchQueryData()) {
          if (Strings.isNullOrEmpty(searchData.getMethodName())) {
            eventBuilder.addClass(searchData.getClassName(), searchData.getFullyQualifiedClassName());
          } else {
            eventBuilder.addMethod(searchData.getMethodName(), searchData.getClassName(),
                searchData.getFullyQualifiedClassName());
          }
        }
        return eventBuilder;
      }
      InvocationContextExtractor invocationContextExtractor = new InvocationContextExtractor();
      // extract returns false during indexing, without a PSI file or on IndexNotReadyException; it
      // can also return true with no item resolved, hence the second check.
      if (invocationContextExtractor.extract(event, project, editor)
          && invocationContextExtractor.getxRefItem() != null) {
        final XRefItem xRefItem = invocationContextExtractor.getxRefItem();
        return createBuilder(project, xRefItem.getClassName(),
            xRefItem.getMethodName(), xRefItem.getQualifiedClassName());
      }
      return null;
    } catch (RuntimeException e) {
      ObrolinUtils.LOG.warn("RuntimeException in makeQuery", e);
      return null;
    }
  }

  private static StoriesEventBuilder createBuilder(@NotNull Project project,
      @NotNull String className,
      @Nullable String methodName,
      @NotNull String qualifiedClassName) {
      return JavaEventBuilders.storiesEventBuilder(className, qualifiedClassName, methodName);
  }

  /**
   * Sends an analytics event to "/api/ide/query" carrying the original payload, the UI target,
   * per-type criteria counts and, when stories are given, displayed and manual story counts.
   * Criteria of other types count in neither total, so criteriaCount can be below the payload
   * length; two METHOD and one CLASS criteria give 2, 1 and 3.
   */
  private static void postQueryEvent(@NotNull Project project,
                                     @NotNull StoriesEventBuilder storiesEventBuilder,
                                     String uiTarget, @Nullable final Stories stories) {
    final StoriesEventBuilder builder = JavaEventBuilders.storiesEventBuilder("/api/ide/query")
    .withPayload(storiesEventBuilder.getPayload())
    .withNonNullProperty("uiTarget", uiTarget);
    AssistantBridge.instance().attachProjectToEvent(builder, project);
    // Atomic counters are used because the lambda below cannot reassign captured locals.
    final AtomicInteger methodCount = new AtomicInteger(0), classCount = new AtomicInteger(0);
    Arrays.stream(storiesEventBuilder.getPayload().getCriteria()).forEach(criterion -> {
      if (criterion.getCriterionType() == StoriesPayload.CriterionTypes.METHOD) {
        methodCount.getAndIncrement();
      } else if (criterion.getCriterionType() == StoriesPayload.CriterionTypes.CLASS) {
        classCount.getAndIncrement();
      }
    });
    if (stories != null) {
      // Counts are taken after StoriesFilter, so they describe what is displayed rather than the
      // raw result.
      List<Story> stories2 = new StoriesFilter(stories).getFilteredStories();
      int displayedStoriesCount = stories2.size();
      long manualStoriesCount = stories2.stream().filter(Story::isManual).count();
      builder.withNonNullProperty("displayedStoriesCount", displayedStoriesCount);
      builder.withNonNullProperty("manualStoriesCount", manualStoriesCount);
    }
    builder.withNonNullProperty("methodCriteriaCount", methodCount.intValue())
        .withNonNullProperty("classCriteriaCount", classCount.intValue())
        .withNonNullProperty("criteriaCount", Integer.valueOf(methodCount.intValue() + classCount.intValue()))
        .withNonNullProperty("language", Language.JAVA.toString())
        .asStringAsync();
  }

  /**
   * Any Throwable from the request is logged and replaced by a Stories with Result.ERROR, so a
   * failed query still reaches the completion listeners.
   */
  @SuppressWarnings("ConstantConditions")
  private static Stories executeQuery(@NotNull StoriesEventBuilder eventBuilder) {
    Stories resultStories;
    try {
      ObrolinUtils.LOG.debug("Request stories event builder: " + eventBuilder);
      resultStories = eventBuilder.fireAndBuild(new StoriesResponseBuilder());
    } catch (Throwable e) {
      ObrolinUtils.LOG.warn("Failed to query for stories", e);
      resultStories = new Stories(Result.ERROR);
    }
    return resultStories;
  }

  /**
   * NONE before any search, INITIATED while a query runs, DONE once its results were published.
   */
  public enum ObrolinSearchState {
    NONE,
    INITIATED,
    DONE
  }

  public static void showStories(@NotNull Project project, @NotNull StoriesEventBuilder builder) {
    showStories(project, builder, null);
  }

  /**
   * Returns the query of the latest initiated or completed search, or null after clearStories or
   * before any search.
   */
  public static StoriesEventBuilder getBuilderForProject(Project project) {
      return getState(project).getCurrentQuery();
  }

  public static ObrolinSearchState getSearchState(Project project) {
    return getState(project).getState();
  }

  private static ObrolinProjectSearchState getState(Project project) {
    ObrolinProjectSearchState state = project.getUserData(OBROLIN_PROJECT_SEARCH_STATE_KEY);
    if (state == null) {
      state = new ObrolinProjectSearchState(ObrolinSearchState.NONE, null);
      project.putUserData(OBROLIN_PROJECT_SEARCH_STATE_KEY, state);
    }
    return state;
  }


  /**
   * Runs the same two notifications as a search, but with a null builder and IGNORED stories, so
   * listeners reset and the stored query becomes null; no request is sent.
   */
  public static void clearStories(@NotNull Project project) {
    Stories emptyStories = new Stories(Result.IGNORED);
    setProjectStoriesAndPublishSearchInitiated(project, null);
    publishSearchComplete(project, null, emptyStories);
  }

  /**
   * Adds each criterion of the project's current query, in order, to the given builder and copies
   * its criterion metadata, overwriting equal keys. The given builder is mutated and returned.
   * When the builder already has criteria, a statistics event reports its first criterion as the
   * added one. With no current query the builder is returned unchanged.
   */
  public static StoriesEventBuilder mergeWithProjectQuery(@NotNull Project project, StoriesEventBuilder builder) {
    StoriesEventBuilder projectQuery = getBuilderForProject(project);
    if (projectQuery != null) {
      if (builder.hasCriteria()) {
        AssistantBridge.instance()
            .buildStatisticsRequest("criterion-added", "query-executor-criterion-added", project)
            .withAddedCriterion(builder.getPayload().getCriteria()[0]).asStringAsync();
      }
      Arrays.stream(projectQuery.getPayload().getCriteria()).forEachOrdered(criterion -> {
        builder.getPayload().addCriterion(criterion);
      });
      builder.getCriterionMetadataMap().putAll(projectQuery.getCriterionMetadataMap());
    }
    return builder;
  }

  /**
   * Stores INITIATED and notifies on the calling thread, then on a pooled thread queries, stores
   * DONE, notifies, logs the side_panel event and finally runs the task. If any of these steps
   * throws, it is logged and the remaining steps, including the task, are skipped.
   */
  private static void showStories(@NotNull Project project, @NotNull StoriesEventBuilder builder, @Nullable Runnable task) {
    setProjectStoriesAndPublishSearchInitiated(project, builder);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        Stories stories = executeQuery(builder);
        publishSearchComplete(project, builder, stories);
        postQueryEvent(project, builder, "side_panel", stories);
        if (task != null) {
          task.run();
        }
      } catch (Throwable throwable) {
        ObrolinUtils.LOG.warn("Failed to show stories on side panel", throwable);
      }
    });
  }

  private static void publishSearchComplete(@NotNull Project project, @Nullable StoriesEventBuilder storiesEventBuilder, Stories stories){
    // Stored before publishing, so listeners that read getSearchState or getBuilderForProject
    // already see DONE and this builder.
    project.putUserData(OBROLIN_PROJECT_SEARCH_STATE_KEY, new ObrolinProjectSearchState(ObrolinSearchState.DONE,
	    storiesEventBuilder));
    // syncPublisher calls subscribers synchronously on the calling thread, here the pooled thread.
    SearchCompleteNotifier obrolinSearchStoriesComplete = project.getMessageBus()
	.syncPublisher(SearchCompleteNotifier.SEARCH_STORIES_COMPLETE);
    obrolinSearchStoriesComplete.searchStoriesComplete(storiesEventBuilder, stories);
  }

  private static void setProjectStoriesAndPublishSearchInitiated(@NotNull Project project, @Nullable StoriesEventBuilder builder) {
    project.putUserData(OBROLIN_PROJECT_SEARCH_STATE_KEY, new ObrolinProjectSearchState(ObrolinSearchState.INITIATED, builder));
    SearchInitiatedNotifier obrolinSearchInitiated = project.getMessageBus()
        .syncPublisher(SearchInitiatedNotifier.SEARCH_STORIES_INITIATED);
    obrolinSearchInitiated.searchInitiated(builder);
  }

  /**
   * Snapshot of one search's phase and query; the static methods above replace it wholesale rather
   * than using the setters.
   */
  static class ObrolinProjectSearchState {

    private ObrolinSearchState state;
    private StoriesEventBuilder currentQuery;

    public ObrolinProjectSearchState(ObrolinSearchState state, StoriesEventBuilder currentQuery) {
      super();
      this.state = state;
      this.currentQuery = currentQuery;
    }

    public ObrolinSearchState getState() {
      return state;
    }

    public void setState(ObrolinSearchState state) {
      this.state = state;
    }

    public StoriesEventBuilder getCurrentQuery() {
      return currentQuery;
    }

    public void setCurrentQuery(StoriesEventBuilder currentQuery) {
      this.currentQuery = currentQuery;
    }

  }

  /**
   * Resolves the caret into a cross-reference item plus invocation context, read through the
   * getters after extract; the private constructor keeps creation inside the enclosing class.
   */
  static class InvocationContextExtractor {

    private XRefItem xRefItem;

    private InvocationContext context;

    private InvocationContextExtractor() {
    }

    public XRefItem getxRefItem() {
      return xRefItem;
    }

    public InvocationContext getContext() {
      return context;
    }

    public boolean extract(AnActionEvent event,
        @NotNull Project project, @NotNull Editor editor) {

      try {
        if (DumbService.getInstance(project).isDumb()) {
          ObrolinUtils.LOG.debug("ObrolinSearchAction: Dumb service.");
          return false;
        }

        final PsiFile psiFile = event.getData(PlatformDataKeys.PSI_FILE);
        if (psiFile == null) return false;

        final CaretModel model = editor.getCaretModel();
        final int offset = model.getOffset();
        final PsiElement psiElement = psiFile.findElementAt(offset);
        // An element from the data context wins; caret resolution is used only without one and
        // only when the caret sits on an identifier.
        final PsiElement psiClassElement = event.getData(PlatformDataKeys.PSI_ELEMENT);
        // Reset first so a path that resolves nothing leaves a null item.
        xRefItem = null;

        if (psiClassElement != null) {
          xRefItem = JavaXRefResolver.resolve(psiClassElement);
        } else {
          if (psiElement instanceof PsiIdentifier) {
            xRefItem = CrossRefByDeclaration
                .resolveElementAt(psiElement, offset, editor, project);
          }
        }
        final InvocationContextHelper contextHelper = InvocationContextHelper.getInstance(project);
        // The context is filled even when no item was resolved; makeQuery reads only the item.
        context = contextHelper.get(psiElement);

        return true;
      } catch (IndexNotReadyException e) {
        ObrolinUtils.LOG.warn("index not ready");
      }
      return false;
    }
  }
}
