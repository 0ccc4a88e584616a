/*
 * Builds the local learning model by running one inspection, looked up as "ObrolinLocalLearning",
 * over the project's Java files, and reports statistics when the run ends. runLocalLearning
 * records a new RunningState and then waits until indexing is finished. It then builds a throwaway
 * profile holding that tool and its dependents, copies their settings into it, and starts a global
 * inspection context whose completion callback is learningDone. learningDone marks the state
 * finished, sends the model's statistics from a pooled thread, clears the state and publishes
 * learningDone. getRunningStatus derives IDLE, PENDING or RUNNING from the one volatile
 * runningState field, which all three methods share.
 */
package com.obrolin.intellij.lean.local;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.local.LearningStatistics;
import com.obrolin.intellij.common.local.LocalLearningEventsNotifier;
import com.obrolin.intellij.common.local.LocalLearningManagerService;
import com.obrolin.intellij.common.local.RunningState;
import com.obrolin.intellij.common.local.RunningStatus;
import com.obrolin.intellij.common.local.RunningStatusRetriever;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.StatisticsUtils;
import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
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

public class LocalLearningManagerServiceImpl implements LocalLearningManagerService {
    @NotNull
    private Project project;
    private RunningStatusRetriever retriever;

    /**
     * Null means no run is active; a non-null state with no start time means the run is queued and
     * waiting for smart mode. It is volatile so getRunningStatus, called from any thread, sees the
     * latest reference.
     */
    private volatile RunningState runningState;


    public LocalLearningManagerServiceImpl(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public void runLocalLearning() {

        // A call while a run is active only logs and returns, keeping the active run's state.
        if (runningState != null){
            ObrolinUtils.LOG.warn("Error! inspection already running. Invalid state. " , new Exception("Invalid state - learning already running"));
            return;
        }

        // The state is set before the work is scheduled, so a second call made during the
        // dumb-mode wait is already rejected and status reports PENDING.
        runningState = new RunningState();

        final InspectionManagerEx inspectionManager;
        final InspectionToolWrapper inspectionTool;
        AnalysisScope scope;

        // The tool wrapper is resolved from the project's current profile on the caller's thread
        // and captured by the deferred lambda below.
        inspectionTool = InspectionProjectProfileManager.getInstance(project).getCurrentProfile().getInspectionTool("ObrolinLocalLearning", project);
        inspectionManager = (InspectionManagerEx) InspectionManager.getInstance(project);
        // The scope is limited to Java files, so only those are visited by the inspection.
        scope= new AnalysisScope(new JavaFilesSearchScope(project), project);

        DumbService dumbService = DumbService.getInstance(project);
        // The inspection is deferred until indexing is done, so the learning pass can resolve
        // method calls through the index.
        dumbService.smartInvokeLater(() ->
        {
                    InspectionProfileImpl currentProfile = InspectionProfileManager.getInstance().getCurrentProfile();

                    Set<InspectionToolWrapper> inspections = new LinkedHashSet<>();

                    inspections.add(inspectionTool);
                    // Dependent inspections are appended after the learning tool; the
                    // LinkedHashSet keeps the learning tool first and drops duplicates.
                    currentProfile.collectDependentInspections(inspectionTool, inspections, inspectionManager.getProject());
                    List<InspectionToolWrapper> toolWrappers = inspections.size() == 1 ? Collections.singletonList(inspections.iterator().next()) : new ArrayList<>(inspections);
                    // The run uses a simple profile built just from these wrappers and named after
                    // the tool's display name, rather than the user's profile.
                    InspectionProfileImpl profileCopy = InspectionProfileKt.createSimple(inspectionTool.getDisplayName(), inspectionManager.getProject(), toolWrappers);
                    // Settings pass through one shared element, emptied before each tool writes,
                    // from each current tool into its twin in the copy. On a write or read failure
                    // the loop stops quietly and the copy keeps the settings it already has.
                    try {
                        Element toCopy = new Element("toCopy");
                        for (InspectionToolWrapper toolToCopy : toolWrappers ) {
                            InspectionToolWrapper e = toolToCopy;
                            toCopy.removeContent();
                            toCopy.getAttributes().clear();
                            e.getTool().writeSettings(toCopy);
                            final InspectionToolWrapper tool = profileCopy.getInspectionTool(e.getShortName(), inspectionManager.getProject());
                            tool.getTool().readSettings(toCopy);
                        }
                    } catch (WriteExternalException | InvalidDataException ignore) {
                    }

                    profileCopy.setSingleTool(inspectionTool.getShortName());
                    // The callback's flag selects the event name sent in learningDone: true gives
                    // "finished", false gives "canceled".
                    GlobalInspectionContextImpl globalContext = new ObrolinLocalLearningGlobalInspectionContextImpl(inspectionManager.getProject(),
                            inspectionManager.getContentManager(),
                            finished -> learningDone(finished, scope));
                    // The context is added to the manager's running contexts before it is given
                    // its scope and profile.
                    inspectionManager.getRunningContexts().add(globalContext);
                    globalContext.setCurrentScope(scope);
                    globalContext.setExternalProfile(profileCopy);

                    // Recording the start time here is what moves getRunningStatus from PENDING to
                    // RUNNING.
                    runningState.started();
                    project.getMessageBus().syncPublisher(LocalLearningEventsNotifier.LOCAL_LEARNING_EVENTS).learningStarted();

                    globalContext.doInspections(scope);
                });
    }

    /**
     * Values from runningState are read into locals before the field is cleared below, because the
     * pooled task runs later and may find the field null.
     */
    private void learningDone(boolean finished, AnalysisScope scope) {

        runningState.finished();

        final LocalModel localModel = LocalModel.getModelFor(project);

        final LearningStatistics learningStatistics = localModel.getLearningStatistics();
        final long elapsed = runningState.getElapsed();

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            IdeMessageEventBuilder ideMessageEventBuilder =
                    AssistantBridge.instance().getIdeMessageEventBuilder("local-learning-statistics-" + (finished ? "finished" : "canceled"), project);
            if (learningStatistics != null) {
                learningStatistics.fillPayloadWithTotalSourceFiles(ideMessageEventBuilder.getPayload());
                learningStatistics.fillPayloadWithTotalTypes(ideMessageEventBuilder.getPayload());
            }
            // The elapsed value divided by 60, rounded down: 150 gives 2, and 59 gives 0.
            int minutes = (int) Math.floor(elapsed / 60.0d);
            Map<?, NaiveClassModel> histogram = localModel.getHistogram();
            // Counts entries across all classes' frequency maps: two classes with 3 and 4 entries
            // give 7.
            int methodCount = histogram.values().stream().mapToInt(t -> t.getFrequencies().size()).sum();
            int frequencyTotal = histogram.values().stream().mapToInt(t -> t.getFrequencies().values().stream().mapToInt(Integer::intValue).sum()).sum();
            // Only classes whose frequencies add up to more than 10 count; a class totalling
            // exactly 10 is left out.
            long classCount = histogram.values().stream().filter(t -> t.getFrequencies().values().stream().mapToInt(Integer::intValue).sum() > 10).count();
            String fileSizeBucket = StatisticsUtils.getFileSizeBucket(localModel.getSize());

            ideMessageEventBuilder.withNonNullProperty("timeItTook", elapsed)
                    .withNonNullProperty("timeItTookBucket", minutes)
                    .withNonNullProperty("numberOfMethods", methodCount)
                    .withNonNullProperty("totalFrequencies", frequencyTotal)
                    .withNonNullProperty("numberOfClassesWithMoreThan10Frequencies", classCount)
                    .withNonNullProperty("fileSizeBucket", fileSizeBucket);
            // The asynchronous result is not awaited.
            ideMessageEventBuilder.asStringAsync();
        });
        // Clearing the state lets the next runLocalLearning call proceed and makes
        // getRunningStatus return IDLE.
        runningState = null;

        // Published after the state is cleared, so a listener that queries the status sees IDLE.
        scope.getProject().getMessageBus().syncPublisher(LocalLearningEventsNotifier.LOCAL_LEARNING_EVENTS).learningDone();
    }

    @Override
    public RunningStatus getRunningStatus() {
        // The volatile field is read once, so both checks look at the same state even if a run
        // ends meanwhile.
        final RunningState state = runningState;
        if (state == null){
            return RunningStatus.IDLE;
        }
        if (state.getStarted() != 0){
            return RunningStatus.RUNNING;
        }
        return RunningStatus.PENDING;
   }

    @Override
    public Date getLastRun() {
        return LocalModel.getModelFor(project).getLastModified();
    }
}
