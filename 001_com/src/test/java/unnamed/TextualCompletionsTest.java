/*
 * Runs textual (deep) completions end to end against a local textual server that is started once
 * per class and wired in through system properties. Each test drives either a bare
 * CompletionConnection, the client bound to TextQueryRunnerService, or a completion contributor
 * registered in the IDE. It then checks both the lines the server logged and what the editor or
 * lookup shows. Server log lines start with a connection prefix such as "#3 ", which await returns
 * so that later waits match only that connection. The signed-in token and the feature flag are
 * shared between tests, so every test that turns the flag on turns it off at its end. Every test
 * that starts a connection directly stops it by clearing its running field.
 */
package unnamed;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.javascript.JavaScriptBetaManager;
import com.obrolin.intellij.common.completion.textual.TextQueryRunnerService;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.core.TestIde;
import com.obrolin.intellij.lean.assistant.completion.local.textual.ContributorJavaEditorContext;
import com.obrolin.intellij.lean.assistant.completion.local.textual.JavaCompletionsMediator;
import com.obrolin.intellij.lean.assistant.completion.local.textual.JavaTextualCompletionContributor;
import com.obrolin.intellij.javascript.JavaScriptProjectService;
import com.obrolin.intellij.javascript.completion.JSCompletionContributor;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.OffsetMap;
import com.intellij.codeInsight.completion.PlainPrefixMatcher;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedStatic;
import standin.server.TextualServer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** Textual completions against the textual server stand-in, in the stand-in IDE. */
public class TextualCompletionsTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    /**
     * One server serves every test in the class; tests tell their traffic apart by token and
     * connection prefix.
     */
    private static TextualServer textual;

    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
        // The same textual.pem path given to the server is named below as the trusted
        // certificates, and port() supplies the port the server actually listens on.
        textual = TextualServer.start(0, folder.newFile("textual.pem").toPath());
        // These properties are set in @BeforeClass, so they are in place before any test creates a
        // connection.
        System.setProperty("obrolin.textual.server", "127.0.0.1");
        System.setProperty("obrolin.textual.port", String.valueOf(textual.port()));
        System.setProperty("standin.trusted.certificates", folder.getRoot() + "/textual.pem");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Runs once after all tests; connections still running at that point see the server go
        // away.
        textual.stop();
    }

    /** The "#n " connection number of the first line matching, waiting up to 10 s. */
    private static String await(String suffix) {
        // Yields null when no matching line appears within 10000 ms, which the assertion turns
        // into a failure that lists every message the server logged.
        String line = textual.await(l -> l.endsWith(suffix), 10_000);
        assertNotNull("textual server never logged '" + suffix + "': " + textual.messages(), line);
        // Keeps everything up to and including the first space, e.g. "#3 ZetaAuth guest-alive
        // accepted" gives "#3 ", which callers prepend to a suffix to wait on that one connection.
        return line.substring(0, line.indexOf(' ') + 1);
    }

    private static CompletionConnection connection(String token, Optional<Duration> idle) {
        // The handler ignores incoming messages and the three durations are kept short so tests
        // finish fast; an idle value makes the connection drop after that long without a request,
        // as goesIdleAndWakesOnARequest checks.
        CompletionConnection c = new CompletionConnection(token, h -> {}, Duration.ofMillis(100), Duration.ofMillis(300), Duration.ofMillis(100), idle);
        c.start();
        return c;
    }

    private static Editor open(String name, String text) throws Exception {
        // The file is written into the project's base directory first, because the launcher's open
        // command opens it by name relative to the project.
        Files.writeString(Paths.get(TestIde.project.getBasePath(), name), text);
        TestIde.launcher.command("open " + name + " " + text.length());
        // The editor selected after the open command is taken to be the file just opened.
        return FileEditorManager.getInstance(TestIde.project).getSelectedTextEditor();
    }

    @Test
    public void connectsAuthenticatesAndKeepsAlive() {
        // With no idle timeout the connection must stay up on its own, which the ping below shows.
        CompletionConnection c = connection("guest-alive", Optional.empty());
        String n = await("ZetaAuth guest-alive accepted");
        // The ping must carry the same prefix n, so it comes over the connection that
        // authenticated rather than a new one.
        await(n + "Ping");
        assertTrue(c.isConnected());
        // Clearing running stops the connection's loop so it does not outlive the test.
        c.running = false;
    }

    @Test
    public void reconnectsAfterTheConnectionDrops() throws Exception {
        CompletionConnection c = connection("guest-drop", Optional.empty());
        String first = await("ZetaAuth guest-drop accepted");
        // The server closes every open connection at once, including any left over from other
        // tests.
        textual.dropConnections();
        await(first + "disconnect");
        // Another accepted line for the same token whose prefix differs from the first proves that
        // a new connection was opened.
        String second = textual.await(l -> l.endsWith("ZetaAuth guest-drop accepted") && !l.startsWith(first), 10_000);
        assertNotNull("no reconnect: " + textual.messages(), second);
        c.running = false;
    }

    @Test
    public void goesIdleAndWakesOnARequest() throws Exception {
        // After 500 ms without a request the connection disconnects, which the second await waits
        // for.
        CompletionConnection c = connection("guest-idle", Optional.of(Duration.ofMillis(500)));
        String first = await("ZetaAuth guest-idle accepted");
        await(first + "disconnect");
        // Sending while idle must reconnect; the caret is at offset 4, the end of "int ".
        c.send(CompletionContext2.fromEditor(new DefaultEditorContext(4, open("Idle.java", "int "), false), 1000));
        assertNotNull("no wake-up: " + textual.messages(),
                textual.await(l -> l.endsWith("ZetaAuth guest-idle accepted") && !l.startsWith(first), 10_000));
        c.running = false;
    }

    /** Signs in, turns the flag on (the service, bound at start, connects) and waits until connected. */
    private static CompletionConnection serviceConnected(String email) throws Exception {
        // The token is "user." followed by the URL-safe, unpadded Base64 of the address's UTF-8
        // bytes.
        AuthTokenHandler.instance().updateToken("user." + Base64.getUrlEncoder().withoutPadding().encodeToString(email.getBytes(StandardCharsets.UTF_8)));
        AuthTokenHandler.instance().validateToken();
        FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class).setIsOn(true);
        // The cast ties the test to TextualCompletionClient being the connection the service hands
        // out.
        CompletionConnection c = ((TextualCompletionClient) TextQueryRunnerService.getConnection()).connection;
        // After the server accepts the current token, the loop polls every 10 ms until the
        // connection is up and carries that same token, because right after a re-sign-in the
        // connection may still hold the previous one.
        await("ZetaAuth " + AuthTokenHandler.instance().getToken() + " accepted");
        while (!c.isConnected() || !AuthTokenHandler.instance().getToken().equals(c.token)) Thread.sleep(10);
        return c;
    }

    @Test
    public void serviceFollowsTheFlagAndReconnectsOnANewToken() throws Exception {
        serviceConnected("dev@example.com");
        // A second sign-in changes the token, so serviceConnected returns only once the service
        // has reconnected with the new token.
        CompletionConnection c = serviceConnected("ops@example.com");
        FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class).setIsOn(false);
        // Turning the flag off must stop the connection the service had started.
        assertFalse(c.running);
    }

    @Test
    public void javaTypingPrefetchesAndTheContributorShowsScoredCompletions() throws Exception {
        serviceConnected("dev@example.com");
        CountDownLatch answered = new CountDownLatch(1);
        // The latch opens on the first answer the client receives, i.e. once the prefetch has been
        // answered.
        TextQueryRunnerService.getConnection().forEachContext(answer -> answered.countDown());
        String text = "String name = \"x\";\nname.length();\nna";
        Editor editor = open("Typing.java", text);
        // A Java PsiFile that has an element at every offset is handed to the typed handler
        // through the "psi.File" data key.
        PsiFile file = mock(PsiFile.class);
        when(file.getLanguage()).thenReturn(JavaLanguage.INSTANCE);
        when(file.findElementAt(anyInt())).thenReturn(mock(PsiElement.class));
        // Typing 'a' as a user would triggers the prefetch that the server then logs.
        EditorActionManager.getInstance().getTypedAction().getHandler().execute(editor, 'a', id -> id.equals("psi.File") ? file : null);
        // The server saw the token "na" and answered with the single word "name".
        await("Typing.java token=na -> [name]");
        assertTrue(answered.await(10, TimeUnit.SECONDS));

        CompletionResultSet result = mock(CompletionResultSet.class);
        when(result.getPrefixMatcher()).thenReturn(new PlainPrefixMatcher("na", true));
        // The mediator answers from the cached prefetch; each item is rendered as its text plus
        // weighted score.
        List<String> shown = JavaCompletionsMediator.INSTANCE.complete(new ContributorJavaEditorContext(text.length(), 'a', editor, mock(PsiElement.class), false),
                new CompletionContextImpl(result)).stream().map(c -> c.getText() + " " + c.getWeightedScore()).collect(Collectors.toList());
        // "name" is the only candidate, so it carries the full score 1.0.
        assertEquals(List.of("name 1.0"), shown);
        // The mediator must ask for a restart on any prefix change, so the list is recomputed as
        // the user keeps typing.
        verify(result).restartCompletionOnAnyPrefixChange();
        FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class).setIsOn(false);
    }

    @Test
    public void deepCompletionsContinueIdentifiersOfTheContext() throws Exception {
        // A client built directly with its own token, bypassing the service and the feature flag.
        TextualCompletionClient client = new TextualCompletionClient("guest-deep");
        client.connection.start();
        // Waits for the server to accept the token, then polls until the connection reports
        // connected.
        await("ZetaAuth guest-deep accepted");
        while (!client.connection.isConnected()) Thread.sleep(10);
        TextualCompletionsState state = new TextualCompletionsState(client);
        CountDownLatch answered = new CountDownLatch(1);
        client.forEachContext(answer -> answered.countDown());
        String text = "int counter = 0;\ncounter++;\ncountdown();\ncounter = co";
        Editor editor = open("Deep.java", text);
        // The caret is at the end of the text, right after "co".
        CompletionContext2 request = CompletionContext2.fromEditor(new DefaultEditorContext(text.length(), editor, false), 1000);
        // The current token keeps the space before the word, so it is " co".
        assertEquals(" co", request.currentToken);
        // The first call only sends the request; no answer is cached yet, so nothing is offered.
        assertTrue(state.complete(request).items().isEmpty());
        // Both answers keep the leading space as well.
        await("token= co -> [ counter,  countdown]");
        assertTrue(answered.await(10, TimeUnit.SECONDS));

        // the user typed "u" meanwhile: the earlier answer, narrowed
        editor.getDocument().insertString(text.length(), "u");
        // Typing "u" moves the caret one further; the state narrows the earlier answer instead of
        // waiting for a new one.
        SuggestionSet result = state.complete(CompletionContext2.fromEditor(new DefaultEditorContext(text.length() + 1, editor, false), 1000));
        List<String> texts = result.advance().top(5, p -> p.score() > 0.01).map(p -> p.text + " " + Math.round(p.score() * 100)).collect(Collectors.toList());
        // Only what is left to type is shown: " counter" minus " cou" gives "nter", " countdown"
        // gives "ntdown", with their scores as percentages.
        assertEquals(List.of("nter 75", "ntdown 25"), texts);
        client.connection.running = false;
    }

    /** Asks the contributor plugin.xml registers until the server's answer is cached (the first asks only send the request). */
    private static List<LookupElement> fill(Class<?> type, CompletionParameters parameters, String prefix) throws InterruptedException {
        // Picks the first contributor registered under the completion contributor extension point
        // that is an instance of type, and throws if there is none.
        CompletionContributor contributor = (CompletionContributor) ExtensionPointName.create("com.intellij.completion.contributor").getExtensionList().stream()
                .filter(type::isInstance).findFirst().orElseThrow();
        List<LookupElement> shown = new ArrayList<>();
        // Asks again every 100 ms until something is shown or 10 s have passed; on timeout the
        // returned list is empty.
        for (long end = System.currentTimeMillis() + 10_000; shown.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            contributor.fillCompletionVariants(parameters, new CompletionResultSet(new PlainPrefixMatcher(prefix, false), r -> shown.add(r.getLookupElement()), null) {
                @Override
                public void addElement(LookupElement element) {
                    shown.add(element);
                }

                // Returning this keeps any narrowed result set the contributor derives collecting
                // into shown.
                @Override
                public CompletionResultSet withPrefixMatcher(PrefixMatcher matcher) {
                    return this;
                }
            });
        }
        return shown;
    }

    /** Each item as the lookup draws it: text, then type or tail text. */
    private static List<String> drawn(List<LookupElement> shown) {
        return shown.stream().map(e -> {
            LookupElementPresentation p = new LookupElementPresentation();
            e.renderElement(p);
            // Uses the type text when one is set and otherwise the trimmed tail text, e.g. "add
            // 50%" or "total … 25%".
            return p.getItemText() + " " + (p.getTypeText() != null ? p.getTypeText() : p.getTailText().trim());
        }).collect(Collectors.toList());
    }

    private static int autoPopups() {
        // The split with limit -1 keeps trailing empty parts, so the result is the number of
        // occurrences plus one; callers only compare differences, so the extra one cancels out.
        return TestIde.output().split("auto-popup BASIC", -1).length;
    }

    @Test
    public void jsDeepCompletionsAreCheckedAgainstTheQualifiersMembersAndShowTheirScore() throws Exception {
        JavaScriptProjectService js = JavaScriptProjectService.getForProject(TestIde.project);
        // Turns on the JavaScript beta only when JS support is not already active.
        if (!js.isJSActive()) JavaScriptBetaManager.setIsInBeta(true, "test");
        serviceConnected("dev@example.com");
        // Polls every 50 ms and fails once 10 s pass without JS becoming active.
        for (long end = System.currentTimeMillis() + 10_000; !js.isJSActive(); Thread.sleep(50)) assertTrue("JS not active", System.currentTimeMillis() < end);
        String text = "const cart = newCart();\ncart.add(apple);\ncart.add(pear);\ncart.total;\ncart.clear();\ncart.";
        Editor opened = open("cart.js", text);
        // the PSI at the caret, and "cart" typed with the members add, remove and totalPrice
        PsiFile file = mock(PsiFile.class);
        when(file.findElementAt(anyInt())).thenReturn(mock(PsiElement.class));
        when(file.getProject()).thenReturn(TestIde.project);
        when(file.getLanguage()).thenReturn(JavascriptLanguage.INSTANCE);
        // The project delegates to the test project, except that its PsiDocumentManager returns
        // the mocked file for any document.
        Project project = mock(Project.class, delegatesTo(TestIde.project));
        doReturn(new PsiDocumentManager() {
            @Override
            public PsiFile getPsiFile(Document document) {
                return file;
            }
        }).when(project).getService(PsiDocumentManager.class);
        // The editor behaves like the opened one but reports the delegating project, so the
        // contributor sees the mocked PSI.
        Editor editor = mock(Editor.class, delegatesTo(opened));
        doReturn(project).when(editor).getProject();
        List<JSRecordType.TypeMember> members = new ArrayList<>();
        for (String name : List.of("add", "remove", "totalPrice")) {
            JSRecordType.PropertySignature member = mock(JSRecordType.PropertySignature.class);
            when(member.getMemberName()).thenReturn(name);
            members.add(member);
        }
        // The type of "cart" is an array type whose record form has the members add, remove and
        // totalPrice.
        JSRecordType record = mock(JSRecordType.class);
        when(record.getTypeMembers()).thenReturn(members);
        JSArrayType type = mock(JSArrayType.class);
        when(type.asRecordType()).thenReturn(record);
        JSExpression cart = mock(JSExpression.class);
        List<LookupElement> shown;
        // The static mocks last only for the try block: parsing "cart" yields the mocked
        // expression, and its type resolves to the array type.
        try (MockedStatic<JSPsiElementFactory> parser = mockStatic(JSPsiElementFactory.class); MockedStatic<JSResolveUtil> types = mockStatic(JSResolveUtil.class)) {
            parser.when(() -> JSPsiElementFactory.createJSExpression(eq("cart"), any())).thenReturn(cart);
            types.when(() -> JSResolveUtil.getExpressionJSType(cart)).thenReturn(type);
            // The caret is right after "cart." and the prefix is empty.
            shown = fill(JSCompletionContributor.class, new CompletionParameters(mock(PsiElement.class), file, CompletionType.BASIC, text.length(), 1, editor), "");
        }
        // The server suggested add, total and clear.
        await("cart.js token= -> [add, total, clear]");
        // add is a member; total only begins one ("…"); clear is none, so it is dropped
        assertEquals(List.of("add 50%", "total … 25%"), drawn(shown));

        // choosing the partial member reopens the member popup
        int popups = autoPopups();
        // Inserts "total" at the caret as if the item had been chosen; the tail offset set below
        // is just past those 5 characters.
        opened.getDocument().insertString(text.length(), "total");
        OffsetMap offsets = new OffsetMap();
        offsets.addOffset(OffsetMap.TAIL_OFFSET, text.length() + 5);
        // Inserts the second item, total, with Enter as the completion character.
        shown.get(1).handleInsert(new InsertionContext(offsets, '\n', file, opened));
        // Exactly one new auto-popup is logged.
        assertEquals(popups + 1, autoPopups());
        // typing at a line's end after ';' opens nothing
        opened = open("done.js", "cart.add(apple);");
        EditorActionManager.getInstance().getTypedAction().getHandler().execute(opened, ';', id -> id.equals("psi.File") ? file : null);
        // The count is unchanged after typing ';'.
        assertEquals(popups + 1, autoPopups());
        FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class).setIsOn(false);
    }

    @Test
    public void javaContributorCompletesCommentsWithScoredWords() throws Exception {
        serviceConnected("dev@example.com");
        String text = "int counter = 0;\n// reset the cou";
        Editor editor = open("Comment.java", text);
        // A comment element that belongs to the test project is the completion position, so the
        // contributor treats the caret as inside a comment.
        PsiComment comment = mock(PsiComment.class);
        when(comment.getProject()).thenReturn(TestIde.project);
        List<LookupElement> shown = fill(JavaTextualCompletionContributor.class, new CompletionParameters(comment, mock(PsiFile.class), CompletionType.BASIC, text.length(), 1, editor), "cou");
        // "counter" is the only word matching "cou", and it is shown at 100%.
        assertEquals(List.of("counter 100%"), drawn(shown));
        FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class).setIsOn(false);
    }

    @Test
    public void bracketsAreClosedOnInsert() throws Exception {
        // The caret at 8 is the end of "a = foo(".
        Editor editor = open("Brackets.java", "a = foo(");
        // The open "(" has no match, so a ")" is added.
        BracketPairs.completeBrackets("a = ", "foo(", new DefaultEditorContext(8, editor, false));
        assertEquals("a = foo()", editor.getDocument().getText());

        editor = open("Typed.java", "print(len(x)))");
        // The text ends in one ")" too many and the caret at 13 sits before the last one; "print("
        // plus "len(x))" already balance, so the surplus ")" is removed.
        BracketPairs.completeBrackets("print(", "len(x))", new DefaultEditorContext(13, editor, false));
        assertEquals("print(len(x))", editor.getDocument().getText());
    }

    @Test
    public void settingsSectionTogglesTheFlag() {
        TextualCompletionsFeatureFlag flag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
        boolean before = flag.isOn();
        // Searches the settings panel for the button with this exact label.
        AbstractButton box = find(new TextualConfigurable().createComponent(), "Enable deep completions (beta)");
        // The checkbox starts out showing the flag's current state.
        assertEquals(before, box.isSelected());
        box.doClick();
        assertEquals(!before, flag.isOn());
        assertEquals(!before, box.isSelected());
        // The second click restores the flag so later tests see it unchanged.
        box.doClick();
        assertEquals(before, flag.isOn());
    }

    @Test
    public void optInBalloonIsShownOnceAtProjectOpen() {
        // Waits up to 10000 ms for the event; on failure the message lists every request the test
        // IDE's server received.
        assertNotNull("no opt-in balloon event: " + TestIde.server.requests(), TestIde.awaitEvent("deepCompletionsPopup-shown", 10_000));
        assertTrue(TestIde.output().contains("[notification] Enable deep completions (beta) ?"));
    }

    /**
     * Depth-first search of the component tree; returns the first button whose text matches
     * exactly, or null when none does.
     */
    private static AbstractButton find(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
        if (c instanceof JComponent) {
            for (Component child : ((JComponent) c).getComponents()) {
                AbstractButton found = find(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
