/*
 * Drives the search features' client classes end to end against the shared test server. The class
 * sets up the IDE once, signs in as a named test account, and keeps the outcome of token
 * validation for the first test to assert. Each test runs a real task or action against a mocked
 * Project whose services it stubs, then verifies what reached the mocked views, using timeouts
 * where the work finishes on another thread. The class signs out at the end because the IDE and
 * its login state are shared with the other test classes in the JVM.
 */
package com.obrolin.intellij.actions;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.core.TestIde;
import com.obrolin.intellij.core.Login;
import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.intellij.core.Save;
import com.obrolin.intellij.core.Typeahead;
import com.obrolin.intellij.settings.SettingsPersistence;
import com.obrolin.intellij.tasks.CrossReferenceTask;
import com.obrolin.intellij.tasks.SearchByIdTask;
import com.obrolin.intellij.tasks.SearchTask;
import com.obrolin.intellij.typeahead.TypeaheadElement;
import com.obrolin.intellij.usages.ObrolinUsage;
import com.obrolin.intellij.view.ObrolinCodeFragmentView;
import com.obrolin.intellij.view.ObrolinRelatedView;
import com.obrolin.intellij.xref.XRefItem;
import com.obrolin.service.client.SearchResults;
import com.obrolin.service.model.UserInfo;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageViewManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import standin.server.VendorServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.*;

/** The older search part's client calls, made by its own classes against the server stand-in. */
public class ObrolinSearchClientTest {
    private static VendorServer server;
    /**
     * Recorded once in start, so the login test checks this result instead of validating again.
     */
    private static boolean loggedIn;
    /**
     * One static mock serves every test, and the service stubs a test adds stay in place for the
     * tests that run after it.
     */
    private static final Project project = mock(Project.class);
    /**
     * Returned as the code-fragment view service, so the search tests can verify the results
     * handed to it.
     */
    private static final ObrolinCodeFragmentView view = mock(ObrolinCodeFragmentView.class);

    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
        server = TestIde.server;
        // No plugin.xml entry makes this part's settings service, so the test supplies it.
        Application app = spy(ApplicationManager.getApplication());
        doReturn(new SettingsPersistence()).when(app).getService(SettingsPersistence.class);
        ApplicationManager.setApplication(app);
        new ObrolinMain().initComponent();
        when(project.getService(ObrolinCodeFragmentView.class)).thenReturn(view);

        // let the start's own handshake (which signs in as guest) finish before signing in here
        for (int i = 0; i < 100 && !AssistantBridge.instance().isAlive(); i++) Thread.sleep(100);
        String signIn = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestIde.base
                + "/standin/sign_in/search-test?email=ada@example.com")).build(), HttpResponse.BodyHandlers.ofString()).body();
        // The regex keeps only the value of the token field in the JSON reply; if no such field
        // matches, replaceAll returns the whole body unchanged.
        AuthTokenHandler.instance().updateToken(signIn.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1"));
        AuthTokenHandler.instance().newTokenState();
        loggedIn = Login.validateRequestToken();
    }

    /** The IDE is shared with other test classes: they start logged out. */
    @AfterClass
    public static void logout() {
        Login.logout();
    }

    @Test
    public void loginValidatesTheTokenAndUserInfoNamesTheAccountsPack() {
        assertTrue(loggedIn);
        UserInfo user = ObrolinMain.getSearchClient().userInfo();
        assertEquals("ada@example.com", user.getAccountName());
        assertEquals("ada-main", user.getFirstPack());
    }

    @Test
    public void typeaheadGivesThePatternThenTheTasksStartingWithIt() {
        List<String> shown = Typeahead.typeahead("read f").stream().map(e -> e.key + ":" + e.originalText).collect(Collectors.toList());
        // The first entry is the typed pattern itself, with a null key that prints as "null", and
        // the tasks whose text starts with the pattern follow it.
        assertEquals(List.of("null:read f", "read-file:read file", "read-file-lines:read file lines"), shown);
    }

    @Test
    public void searchAndSearchByTaskShowTheirScenarios() {
        // The view may be filled after run returns, hence the timeouts; each verify matches only
        // the setContent call whose scenario ids equal its own one-element list.
        new SearchTask(project, "parse json").run();
        new SearchByIdTask(project, "sort-list", "sort list").run();
        verify(view, timeout(5000)).setContent(argThat(r -> scenarioIds(r).equals(List.of("parse-json"))));
        verify(view, timeout(5000)).setContent(argThat(r -> scenarioIds(r).equals(List.of("sort-list"))));
    }

    @Test
    public void crossReferenceSearchShowsDecryptedUsagesOfTheMethod() {
        UsageViewManager usageView = mock(UsageViewManager.class);
        when(project.getService(UsageViewManager.class)).thenReturn(usageView);
        // Map.Entry is indexed as Map$Entry: the task retries the inner-class name.
        new CrossReferenceTask(null, project, new XRefItem("java.util.Map.Entry", "getKey", null), null).run();
        ArgumentCaptor<Usage[]> usages = ArgumentCaptor.forClass(Usage[].class);
        // Verified without a timeout, so the test expects showUsages to have been called before
        // run returned.
        verify(usageView).showUsages(any(), usages.capture(), any());
        assertTrue(usages.getValue().length > 0);
        for (Usage usage : usages.getValue()) {
            ObrolinUsage u = (ObrolinUsage) usage;
            // Every usage must come back decrypted with a source line ending in the getKey call,
            // and the line is the assertion message so that a failure shows it.
            assertTrue(u.bookmark.isDecrypted());
            assertTrue(u.bookmark.sourceLine, u.bookmark.sourceLine.endsWith(".getKey();"));
        }
    }

    @Test
    public void savedSnippetIsFoundInTheBox() throws Exception {
        Save.performSave(project, "Quicksort in place", "void quicksort(int[] a) {}", "NYI", List.of("sort"));
        // saved once the box has answered (the search results are cached, so search only after that)
        assertTrue(TestIde.awaitOutput("Saved to box", 5000));
        List<String> titles = new ArrayList<>();
        // Polls up to 50 times and stops once any snippet title has been collected; the 100 ms
        // sleep sits in the loop update, so it follows every attempt.
        for (int i = 0; i < 50 && titles.isEmpty(); i++, Thread.sleep(100)) {
            ObrolinMain.getSearchClient().search("quicksort").userSnippets.forEach(s -> titles.add(s.urlTitle()));
        }
        assertEquals(List.of("Quicksort in place"), titles);
    }

    @Test
    public void findRelatedShowsTheMethodsTheSelectionCalls() {
        ToolWindowManager toolWindows = mock(ToolWindowManager.class);
        when(project.getService(ToolWindowManager.class)).thenReturn(toolWindows);
        // Stubbed so that looking up this tool window by id returns a mock instead of null.
        when(toolWindows.getToolWindow("ObrolinView")).thenReturn(mock(ToolWindow.class));
        ObrolinRelatedView related = mock(ObrolinRelatedView.class);
        when(project.getService(ObrolinRelatedView.class)).thenReturn(related);
        // Deep stubs let the chained selection-model call be stubbed in a single statement.
        Editor editor = mock(Editor.class, RETURNS_DEEP_STUBS);
        when(editor.getSelectionModel().getSelectedText()).thenReturn("list.add(x);\nif (ok) Collections.sort(list);");

        // The data context answers only the project and editor keys and returns null for every
        // other id.
        new ObrolinFindRelatedAction().actionPerformed(new AnActionEvent(null,
                id -> id.equals("project") ? project : id.equals("editor") ? editor : null, "EditorPopup", new Presentation()));

        // the search runs off the UI thread, and the view is filled on the UI thread after it
        verify(related, timeout(5000)).setRelatedContent(argThat(refs -> refs.stream().map(r -> r.name).collect(Collectors.toList()).equals(List.of("add", "sort"))));
    }

    /**
     * Reduces results to their scenario ids so the verifications compare plain lists.
     */
    private static List<String> scenarioIds(SearchResults results) {
        return results.scenarios.stream().map(s -> s.id()).collect(Collectors.toList());
    }
}
