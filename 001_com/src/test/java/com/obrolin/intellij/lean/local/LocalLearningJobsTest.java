/*
 * Runs the project-code learning three ways: through the LocalLearningAction command sent to
 * TestIde.launcher, through the Welcome pane's button with a UI freeze published as the run
 * starts, and by driving LocalLearningBatchInspectionWrapper over a mocked method graph and
 * reading the saved LocalModel back. Runs are observed through listen(), which subscribes to
 * LocalLearningEventsNotifier on the project's message bus, and through events and output awaited
 * from TestIde. The last test sends a call with no resolvable method to NaiveLearner.
 */
package com.obrolin.intellij.lean.local;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptionsProcessor;
import com.intellij.codeInspection.reference.RefClass;
import com.intellij.codeInspection.reference.RefFile;
import com.intellij.codeInspection.reference.RefGraphAnnotator;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefMethod;
import com.intellij.diagnostic.IdePerformanceListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.util.messages.MessageBusConnection;
import com.obrolin.intellij.common.completion.LightPrefixMatcher;
import com.obrolin.intellij.common.core.TestIde;
import com.obrolin.intellij.common.local.LocalLearningEventsNotifier;
import com.obrolin.intellij.common.local.LocalLearningManagerService;
import com.obrolin.intellij.common.local.RunningStatus;
import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.LocalModelMethodCompletion;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static com.obrolin.intellij.common.core.TestIde.awaitEvent;
import static com.obrolin.intellij.common.core.TestIde.awaitOutput;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

/** "Learn project code": the run from the action and from the Welcome pane through the stand-in IDE, and the learner with mocked PSI. */
public class LocalLearningJobsTest {
    /**
     * Milliseconds to wait for a latch, an event or output.
     */
    private static final long WAIT = 10_000;

    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
    }

    @Test
    public void learnProjectCodeActionSavesTheModelAndReports() throws Exception {
        LocalLearningManagerService manager = LocalLearningManagerService.getInstance(TestIde.project);
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // The callbacks record the manager's status on start and on finish; the finish callback
        // also releases the latch.
        MessageBusConnection connection = listen(() -> seen.add("started " + manager.getRunningStatus()), () -> {
            seen.add("done " + manager.getRunningStatus());
            done.countDown();
        });
        TestIde.launcher.command("action LocalLearningAction");
        // await returns false once WAIT has passed, which fails the test if the run never
        // finishes.
        assertTrue(done.await(WAIT, TimeUnit.MILLISECONDS));
        // Disconnecting keeps later runs from adding entries to seen.
        connection.disconnect();
        assertEquals(List.of("started RUNNING", "done IDLE"), seen);
        assertNotNull(awaitEvent("run_local_learning", WAIT, "\"source\":\"action\""));
        // the stand-in has no parser: the pass over the project's files learns nothing and says so
        assertNotNull(awaitEvent("local-learning-statistics-finished", WAIT, "\"numberOfMethods\":0", "\"numberOfSourceFiles\":0", "\"timeItTook\":0"));
        // A finished run leaves the model file in the project's external configuration directory.
        assertTrue(ProjectUtil.getExternalConfigurationDir(TestIde.project).resolve("obrolin-local.model").toFile().isFile());
        assertNotNull(manager.getLastRun());
    }

    @Test
    public void uiFreezeStopsTheRunFromTheWelcomePane() throws Exception {
        LocalLearningManagerService manager = LocalLearningManagerService.getInstance(TestIde.project);
        CountDownLatch done = new CountDownLatch(1);
        // the IDE freezes as the pass starts
        MessageBusConnection connection = listen(() -> ApplicationManager.getApplication().invokeLater(() ->
                ApplicationManager.getApplication().getMessageBus().syncPublisher(IdePerformanceListener.TOPIC).uiFreezeStarted()), done::countDown);
        AbstractButton button = welcomePaneButton("Learn Project Code");
        AtomicReference<RunningStatus> requested = new AtomicReference<>();
        // The click and the status read run in one event-thread task, so the status is read before
        // any work the click queues on that thread.
        SwingUtilities.invokeAndWait(() -> {
            button.doClick();
            requested.set(manager.getRunningStatus());
        });
        assertEquals(RunningStatus.PENDING, requested.get());
        assertTrue(done.await(WAIT, TimeUnit.MILLISECONDS));
        connection.disconnect();
        // After the freeze the run is back to IDLE.
        assertEquals(RunningStatus.IDLE, manager.getRunningStatus());
        assertNotNull(awaitEvent("run_local_learning", WAIT, "\"source\":\"sidepanel-button\""));
        assertNotNull(awaitEvent("ui_freeze", WAIT, "\"source\":\"local-learning\""));
        assertNotNull(awaitEvent("local-learning-statistics-canceled", WAIT));
        assertTrue(awaitOutput("[notification] Obrolin Local alert: Learning stopped", WAIT));
    }

    @Test
    public void learnerFillsTheSavedModelThatFeedsCompletions() {
        Project project = mock(Project.class);
        // The project name differs on each run.
        when(project.getName()).thenReturn("learner-" + System.nanoTime());
        JavaPsiFacade facade = mock(JavaPsiFacade.class);
        // Any class name resolves to a mock class.
        when(facade.findClass(anyString(), any())).thenReturn(mock(PsiClass.class));
        when(project.getService(JavaPsiFacade.class)).thenReturn(facade);
        // App.run() { Repo repo = ...; List<String> names = ...; repo.save(); }
        PsiMethod save = method("save", "com.acme.Repo");
        PsiMethod run = method("run", "com.acme.App");
        PsiMethodCallExpression call = mock(PsiMethodCallExpression.class);
        PsiReferenceExpression callee = mock(PsiReferenceExpression.class);
        when(call.getMethodExpression()).thenReturn(callee);
        // The callee refers to save and to nothing else.
        when(callee.isReferenceTo(save)).thenReturn(true);
        PsiLocalVariable repo = local("com.acme.Repo"), names = local("java.util.List<java.lang.String>");
        // Walking run() visits repo, then names, then the call to save.
        doAnswer(walk -> {
            JavaElementVisitor visitor = walk.getArgument(0);
            visitor.visitLocalVariable(repo);
            visitor.visitLocalVariable(names);
            visitor.visitMethodCallExpression(call);
            return null;
        }).when(run).accept(any());
        // Repo owns save() and App owns run().
        RefClass repoRef = refClass("com.acme.Repo"), appRef = refClass("com.acme.App");
        RefMethod saveRef = refMethod("save()", save, repoRef), runRef = refMethod("run()", run, appRef);

        LocalLearningBatchInspectionWrapper tool = new LocalLearningBatchInspectionWrapper();
        GlobalInspectionContext context = mock(GlobalInspectionContext.class);
        when(context.getProject()).thenReturn(project);
        // initialize gives the tool the context's project.
        tool.initialize(context);
        RefManager refManager = mock(RefManager.class);
        when(refManager.getProject()).thenReturn(project);
        RefGraphAnnotator annotator = tool.getAnnotator(refManager);
        // One file is reported to the annotator before the references.
        annotator.onInitialize(mock(RefFile.class));
        // run() references both save() and the class Repo.
        annotator.onMarkReferenced(saveRef, runRef, false);
        annotator.onMarkReferenced(repoRef, runRef, false);
        // runInspection does the learning over what the annotator collected and saves the model.
        tool.runInspection(mock(AnalysisScope.class), mock(InspectionManager.class), context, mock(ProblemDescriptionsProcessor.class));

        // read back from obrolin-local.model
        LocalModel model = LocalModel.getModelFor(project);
        assertNotNull(model.getLastModified());
        assertEquals(1, model.getLearningStatistics().getTotalSourceFiles());
        assertEquals(1, model.getLearningStatistics().getTotalLocalTypes());
        // Deep stubs let the chained payload getters be stubbed; the query asks for Repo's methods
        // with no variables in context.
        QueryEventBuilder event = mock(QueryEventBuilder.class, RETURNS_DEEP_STUBS);
        when(event.getPayload().getQualifiedClassName()).thenReturn("com.acme.Repo");
        when(event.getPayload().getContext().getVariables()).thenReturn(Collections.emptyList());
        List<MethodCompletionBean> methods = model.getMethodCompletions(event).getCompletions();
        assertEquals(1, methods.size());
        assertTrue(methods.get(0) instanceof LocalModelMethodCompletion);
        assertEquals("save", methods.get(0).getMethodSignature().getMethodName());
        // The single learned method gets a weighted score of exactly 1.0.
        assertEquals(1.0, methods.get(0).getWeightedScore(), 0);
        // A matcher that accepts every prefix, so no new-line item is filtered out.
        LightPrefixMatcher any = mock(LightPrefixMatcher.class);
        when(any.prefixMatches(anyString())).thenReturn(true);
        List<NewLineCompletionBean> lines = model.getNewLineCompletions(mock(PsiFile.class), event, any).getCompletions();
        // Sorting makes the check independent of order. The generic List<String> is counted as
        // java.util.List, and Repo and List get 50 each.
        assertEquals(List.of("com.acme.Repo 50 local-learning", "java.util.List 50 local-learning"), lines.stream()
                .map(l -> l.getFullyQualifiedClassName() + " " + l.getMatchProbability() + " " + l.getOrigin()).sorted().collect(Collectors.toList()));
    }

    @Test
    public void olderLearnerRecordsACallThatDoesNotResolve() {
        // A fresh, empty model for a mock project.
        NaiveLearner learner = new NaiveLearner(new LocalModel(mock(Project.class)));
        learner.process(mock(PsiMethodCallExpression.class));
        // The call resolves to nothing and is counted under the null key, with one frequency.
        assertEquals(1, learner.getModel().getHistogram().get(null).getFrequencies().size());
    }

    /**
     * The connection is the caller's to disconnect; until then, every run on this project reaches
     * the callbacks.
     */
    private static MessageBusConnection listen(Runnable started, Runnable done) {
        MessageBusConnection connection = TestIde.project.getMessageBus().connect();
        connection.subscribe(LocalLearningEventsNotifier.LOCAL_LEARNING_EVENTS, new LocalLearningEventsNotifier() {
            @Override
            public void learningStarted() {
                started.run();
            }

            @Override
            public void learningDone() {
                done.run();
            }
        });
        return connection;
    }

    private static AbstractButton welcomePaneButton(String text) throws Exception {
        AtomicReference<AbstractButton> button = new AtomicReference<>();
        // On the event thread, shows the plug-in's tool window and searches each content named
        // "Welcome" for the button.
        SwingUtilities.invokeAndWait(() -> {
            var window = ToolWindowManager.getInstance(TestIde.project).getToolWindow("Obrolin");
            window.show(null);
            for (var content : window.getContentManager().getContents()) {
                if ("Welcome".equals(content.getDisplayName())) button.set(find(content.getComponent(), text));
            }
        });
        // Fails the test when no visible button with that text exists.
        assertNotNull("no button " + text, button.get());
        return button.get();
    }

    /**
     * Depth-first search: it returns the first visible button whose text equals the given text,
     * and a component that is not a container has no children to search.
     */
    private static AbstractButton find(Component c, String text) {
        if (c instanceof AbstractButton && c.isVisible() && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            AbstractButton found = find(child, text);
            if (found != null) return found;
        }
        return null;
    }

    private static PsiMethod method(String name, String className) {
        PsiClass owner = mock(PsiClass.class);
        when(owner.getQualifiedName()).thenReturn(className);
        // Deep stubs let getParameterList().getParameters() be stubbed in one chain; the method
        // has no parameters.
        PsiMethod method = mock(PsiMethod.class, RETURNS_DEEP_STUBS);
        when(method.getName()).thenReturn(name);
        when(method.getContainingClass()).thenReturn(owner);
        when(method.getParameterList().getParameters()).thenReturn(new PsiParameter[0]);
        return method;
    }

    private static PsiLocalVariable local(String type) {
        // A valid type whose canonical text is the given name; the variable's name is left
        // unstubbed.
        PsiType psiType = mock(PsiType.class);
        when(psiType.isValid()).thenReturn(true);
        when(psiType.getCanonicalText()).thenReturn(type);
        PsiLocalVariable variable = mock(PsiLocalVariable.class);
        when(variable.getType()).thenReturn(psiType);
        return variable;
    }

    private static RefClass refClass(String name) {
        RefClass ref = mock(RefClass.class);
        // The qualified and external names are the same string.
        when(ref.getQualifiedName()).thenReturn(name);
        when(ref.getExternalName()).thenReturn(name);
        return ref;
    }

    private static RefMethod refMethod(String name, PsiMethod method, RefClass owner) {
        RefMethod ref = mock(RefMethod.class);
        // The name carries its parentheses, e.g. "save()", and the PSI element is the given
        // method.
        when(ref.getName()).thenReturn(name);
        when(ref.getPsiElement()).thenReturn(method);
        when(ref.getOwnerClass()).thenReturn(owner);
        return ref;
    }
}
