/*
 * Runs a single inspection pass over the project's Java files with the local-learning inspection
 * and reports how it went. runLocalLearning first sets a shared RunningState. Once indexing
 * allows, it builds a profile holding that tool and its dependents, copies their settings in and
 * starts a global inspection context. The completion callback clears the state, records the index
 * status, sends a statistics event on a pooled thread and publishes learningDone. getRunningStatus
 * reads the same state to report idle, pending or running, and only one run may be in flight at a
 * time.
 */
package unnamed;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.local.LearningStatistics;
import com.obrolin.intellij.common.local.LocalLearningEventsNotifier;
import com.obrolin.intellij.common.local.LocalLearningManagerService;
import com.obrolin.intellij.common.local.RunningState;
import com.obrolin.intellij.common.local.RunningStatus;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.StatisticsUtils;
import com.obrolin.intellij.lean.local.LocalModel;
import com.obrolin.intellij.lean.local.NaiveClassModel;
import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ex.InspectionManagerEx;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionProfileKt;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.impl.search.JavaFilesSearchScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public final class LocalLearningManagerImpl implements LocalLearningManagerService
{
  @NotNull
  private Project project;
  /**
   * Non-null exactly while a run is pending or in progress. It is volatile so that a value set or
   * cleared by the callback is seen by callers of getRunningStatus on other threads.
   */
  private volatile RunningState runningState;

  @SuppressWarnings("unused")
  public LocalLearningManagerImpl(@NotNull Project project) {
    this.project = project;
  }

  @Override
  public final void runLocalLearning()
  {
    // A second call while a run is pending or running is only logged and returns, so runs never
    // overlap.
    if (runningState != null)
    {
      ObrolinUtils.LOG.warn("Error! inspection already running. Invalid state. ", new Exception("Invalid state - learning already running"));
      return;
    }

    // Set before scheduling, so status queries already see a non-null state, reported as PENDING
    // as long as getStarted() returns zero.
    runningState = new RunningState();

    // The tool, manager and scope are resolved now and captured by the deferred task; the scope
    // covers the project's Java files.
    final InspectionToolWrapper inspectionTool = InspectionProjectProfileManager.getInstance(project).getCurrentProfile().getInspectionTool("ObrolinLocalLearning", project);
    final InspectionManagerEx inspectionManager = (InspectionManagerEx)InspectionManager.getInstance(project);
    final AnalysisScope scope = new AnalysisScope(new JavaFilesSearchScope(project), project);

    // Deferred until the IDE leaves dumb mode, because inspections need the indexes.
    DumbService.getInstance(project).smartInvokeLater(() -> {

      final InspectionProfileImpl currentProfile = InspectionProfileManager.getInstance().getCurrentProfile();

      Set<InspectionToolWrapper> toolsToRun = new LinkedHashSet<>();
      toolsToRun.add(inspectionTool);

      // Adds the inspections the main tool depends on; the LinkedHashSet keeps the main tool first
      // and drops duplicates.
      currentProfile.collectDependentInspections(inspectionTool, toolsToRun, inspectionManager.getProject());

      // With no dependents this is a single-element list; otherwise it is a copy in insertion
      // order.
      List<InspectionToolWrapper> tools = toolsToRun.size() == 1 ? Collections.singletonList(toolsToRun.iterator().next()) : new ArrayList<>(toolsToRun);

      // dummy profile with proper name
      final InspectionProfileImpl localProfile = InspectionProfileKt.createSimple(inspectionTool.getDisplayName(), inspectionManager.getProject(), tools);

      // One scratch element is reused for every tool, which is why it is emptied of content and
      // attributes before each write, so one tool's settings never leak into the next.
      final Element inspectionElement = new Element("toCopy");

      // copy each tool's settings into the new profile
      try {
        // A write or read failure stops the remaining copies, but the run still goes ahead with
        // what was already copied.
        for (InspectionToolWrapper toolWrapper : tools) {
          inspectionElement.removeContent();
          inspectionElement.getAttributes().clear();
          toolWrapper.getTool().writeSettings(inspectionElement);

          final InspectionToolWrapper tool = localProfile.getInspectionTool(toolWrapper.getShortName(), inspectionManager.getProject());
          tool.getTool().readSettings(inspectionElement);
        }
      } catch (WriteExternalException | InvalidDataException e) {
        //ignore
      }

      // Marks the profile as running the local-learning tool alone.
      localProfile.setSingleTool(inspectionTool.getShortName());

      // The callback gets whether the pass completed or was cancelled. It ends the run, reads the
      // elapsed time and takes the model before handing work to a pooled thread.
      ObrolinLocalLearningGlobalInspectionContextImpl inspectionContext = new ObrolinLocalLearningGlobalInspectionContextImpl(inspectionManager.getProject(), inspectionManager.getContentManager(), (completed) -> {

        runningState.finished();
        LocalModel modelFor = LocalModel.getModelFor(project);
        LearningStatistics learningStatistics = modelFor.getLearningStatistics();
        long elapsed = runningState.getElapsed();
        ObrolinPersistentState persistentState = ObrolinPersistentState.getInstance();
        // Read before markProjectIndexStatus, so the event reflects the state as it was before
        // this run was recorded.
        boolean firstRun = !persistentState.hasProjectIndexingData();
        persistentState.markProjectIndexStatus(project, completed);

        // Statistics are gathered and sent off the callback's thread; any failure there is only
        // logged and does not affect how the run ends.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          try {
            IdeMessageEventBuilder ideMessageEventBuilder = AssistantBridge.instance().getIdeMessageEventBuilder("local-learning-statistics-" + (completed ? "finished" : "canceled"), project);

            if (learningStatistics != null)
            {
              learningStatistics.fillPayloadWithTotalSourceFiles(ideMessageEventBuilder.getPayload());
              learningStatistics.fillPayloadWithTotalTypes(ideMessageEventBuilder.getPayload());
            }

            // The bucket is elapsed divided by 60 and rounded down, e.g. 150 gives 2.5, which
            // becomes bucket 2.
            int timeItTookBucket = (int) Math.floor(((double) elapsed / (double) 60));
            final Map<String, NaiveClassModel> histograms = modelFor.getHistogram();
            // Counts frequency entries across all class models. totalFrequencies sums their
            // counts, and the next metric counts classes whose summed counts exceed 10, e.g.
            // counts 4, 5 and 3 sum to 12, so that class is included.
            int numberOfMethods = histograms.values().stream().mapToInt(v -> v.getFrequencies().size()).sum();
            int totalFrequencies = histograms.values().stream().mapToInt(fs -> fs.getFrequencies().values().stream().mapToInt(Integer::intValue).sum()).sum();
            long numberOfClassesWithMoreThan10Frequencies = histograms.values().stream().filter(fs -> fs.getFrequencies().values().stream().mapToInt(Integer::intValue).sum() > 10).count();
            String fileSizeBucket = StatisticsUtils.getFileSizeBucket(modelFor.getSize());

            ideMessageEventBuilder.withNonNullProperty("timeItTook", elapsed)
              .withNonNullProperty("timeItTookBucket", timeItTookBucket)
              .withNonNullProperty("numberOfMethods", numberOfMethods)
              .withNonNullProperty("totalFrequencies", totalFrequencies)
              .withNonNullProperty("numberOfClassesWithMoreThan10Frequencies", numberOfClassesWithMoreThan10Frequencies)
              .withNonNullProperty("fileSizeBucket", fileSizeBucket)
              .withNonNullProperty("firstRun", firstRun);

            ideMessageEventBuilder.asStringAsync();
          } catch (Throwable e) {
            ObrolinUtils.LOG.warn("Failed to process successful learning result", e);
          }
        });

        // Cleared before learningDone is published, so listeners reacting to the event see IDLE
        // and may start another run.
        runningState = null;
        scope.getProject().getMessageBus().syncPublisher(LocalLearningEventsNotifier.LOCAL_LEARNING_EVENTS).learningDone();
      });

      // The context is registered with the manager and given its scope and the copied profile
      // before any inspection starts.
      inspectionManager
        .getRunningContexts()
        .add(inspectionContext);

      inspectionContext.setCurrentScope(scope);
      inspectionContext.setExternalProfile(localProfile);

      // started() is called only here, just before the inspection begins; status queries treat a
      // non-zero getStarted() as RUNNING.
      runningState.started();
      project.getMessageBus().syncPublisher(LocalLearningEventsNotifier.LOCAL_LEARNING_EVENTS).learningStarted();

      inspectionContext.doInspections(scope);
    });
  }

  @Override
  @NotNull
  public final RunningStatus getRunningStatus()
  {
    RunningStatus result;

    // A null state is IDLE, a non-zero getStarted() is RUNNING, and anything else is PENDING.
    if (runningState == null)
      result = RunningStatus.IDLE;
    else if (runningState.getStarted() != 0)
      result = RunningStatus.RUNNING;
    else
      result = RunningStatus.PENDING;

    return result;
  }

  @Override
  public final Date getLastRun()
  {
    return LocalModel.getModelFor(project).getLastModified();
  }
}
