package unnamed;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.completion.textual.TextQueryRunnerService;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.core.TestIde;
import com.obrolin.intellij.lean.assistant.completion.local.textual.ContributorJavaEditorContext;
import com.obrolin.intellij.lean.assistant.completion.local.textual.JavaCompletionsMediator;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PlainPrefixMatcher;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.server.TextualServer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** Textual completions against the textual server stand-in, in the stand-in IDE. */
public class TextualCompletionsTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static TextualServer textual;

    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
        textual = TextualServer.start(0, folder.newFile("textual.pem").toPath());
        System.setProperty("obrolin.textual.server", "127.0.0.1");
        System.setProperty("obrolin.textual.port", String.valueOf(textual.port()));
        System.setProperty("standin.trusted.certificates", folder.getRoot() + "/textual.pem");
    }

    @AfterClass
    public static void stop() throws Exception {
        textual.stop();
    }

    /** The "#n " connection number of the first line matching, waiting up to 10 s. */
    private static String await(String suffix) {
        String line = textual.await(l -> l.endsWith(suffix), 10_000);
        assertNotNull("textual server never logged '" + suffix + "': " + textual.messages(), line);
        return line.substring(0, line.indexOf(' ') + 1);
    }

    private static CompletionConnection connection(String token, Optional<Duration> idle) {
        CompletionConnection c = new CompletionConnection(token, h -> {}, Duration.ofMillis(100), Duration.ofMillis(300), Duration.ofMillis(100), idle);
        c.start();
        return c;
    }

    private static Editor open(String name, String text) throws Exception {
        Files.writeString(Paths.get(TestIde.project.getBasePath(), name), text);
        TestIde.launcher.command("open " + name + " " + text.length());
        return FileEditorManager.getInstance(TestIde.project).getSelectedTextEditor();
    }

    @Test
    public void connectsAuthenticatesAndKeepsAlive() {
        CompletionConnection c = connection("guest-alive", Optional.empty());
        String n = await("ZetaAuth guest-alive accepted");
        await(n + "Ping");
        assertTrue(c.isConnected());
        c.running = false;
    }

    @Test
    public void reconnectsAfterTheConnectionDrops() throws Exception {
        CompletionConnection c = connection("guest-drop", Optional.empty());
        String first = await("ZetaAuth guest-drop accepted");
        textual.dropConnections();
        await(first + "disconnect");
        String second = textual.await(l -> l.endsWith("ZetaAuth guest-drop accepted") && !l.startsWith(first), 10_000);
        assertNotNull("no reconnect: " + textual.messages(), second);
        c.running = false;
    }

    @Test
    public void goesIdleAndWakesOnARequest() throws Exception {
        CompletionConnection c = connection("guest-idle", Optional.of(Duration.ofMillis(500)));
        String first = await("ZetaAuth guest-idle accepted");
        await(first + "disconnect");
        c.send(CompletionContext2.fromEditor(new DefaultEditorContext(4, open("Idle.java", "int "), false), 1000));
        assertNotNull("no wake-up: " + textual.messages(),
                textual.await(l -> l.endsWith("ZetaAuth guest-idle accepted") && !l.startsWith(first), 10_000));
        c.running = false;
    }

    /** Signs in, turns the flag on (the service, bound at start, connects) and waits until connected. */
    private static CompletionConnection serviceConnected(String email) throws Exception {
        AuthTokenHandler.instance().updateToken("user." + Base64.getUrlEncoder().withoutPadding().encodeToString(email.getBytes(StandardCharsets.UTF_8)));
        AuthTokenHandler.instance().validateToken();
        FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class).setIsOn(true);
        CompletionConnection c = ((TextualCompletionClient) TextQueryRunnerService.getConnection()).connection;
        await("ZetaAuth " + AuthTokenHandler.instance().getToken() + " accepted");
        while (!c.isConnected() || !AuthTokenHandler.instance().getToken().equals(c.token)) Thread.sleep(10);
        return c;
    }

    @Test
    public void serviceFollowsTheFlagAndReconnectsOnANewToken() throws Exception {
        serviceConnected("dev@example.com");
        CompletionConnection c = serviceConnected("ops@example.com");
        FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class).setIsOn(false);
        assertFalse(c.running);
    }

    @Test
    public void javaTypingPrefetchesAndTheContributorShowsScoredCompletions() throws Exception {
        serviceConnected("dev@example.com");
        CountDownLatch answered = new CountDownLatch(1);
        TextQueryRunnerService.getConnection().forEachContext(answer -> answered.countDown());
        String text = "String name = \"x\";\nname.length();\nna";
        Editor editor = open("Typing.java", text);
        PsiFile file = mock(PsiFile.class);
        when(file.getLanguage()).thenReturn(JavaLanguage.INSTANCE);
        when(file.findElementAt(anyInt())).thenReturn(mock(PsiElement.class));
        EditorActionManager.getInstance().getTypedAction().getHandler().execute(editor, 'a', id -> id.equals("psi.File") ? file : null);
        await("Typing.java token=na -> [name]");
        assertTrue(answered.await(10, TimeUnit.SECONDS));

        CompletionResultSet result = mock(CompletionResultSet.class);
        when(result.getPrefixMatcher()).thenReturn(new PlainPrefixMatcher("na", true));
        List<String> shown = JavaCompletionsMediator.INSTANCE.complete(new ContributorJavaEditorContext(text.length(), 'a', editor, mock(PsiElement.class), false),
                new CompletionContextImpl(result)).stream().map(c -> c.getText() + " " + c.getWeightedScore()).collect(Collectors.toList());
        assertEquals(List.of("name 1.0"), shown);
        verify(result).restartCompletionOnAnyPrefixChange();
        FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class).setIsOn(false);
    }

    @Test
    public void deepCompletionsContinueIdentifiersOfTheContext() throws Exception {
        TextualCompletionClient client = new TextualCompletionClient("guest-deep");
        client.connection.start();
        await("ZetaAuth guest-deep accepted");
        while (!client.connection.isConnected()) Thread.sleep(10);
        TextualCompletionsState state = new TextualCompletionsState(client);
        CountDownLatch answered = new CountDownLatch(1);
        client.forEachContext(answer -> answered.countDown());
        String text = "int counter = 0;\ncounter++;\ncountdown();\ncounter = co";
        Editor editor = open("Deep.java", text);
        CompletionContext2 request = CompletionContext2.fromEditor(new DefaultEditorContext(text.length(), editor, false), 1000);
        assertEquals(" co", request.currentToken);
        assertTrue(state.complete(request).items().isEmpty());
        await("token= co -> [ counter,  countdown]");
        assertTrue(answered.await(10, TimeUnit.SECONDS));

        // the user typed "u" meanwhile: the earlier answer, narrowed
        editor.getDocument().insertString(text.length(), "u");
        SuggestionSet result = state.complete(CompletionContext2.fromEditor(new DefaultEditorContext(text.length() + 1, editor, false), 1000));
        List<String> texts = result.advance().top(5, p -> p.score() > 0.01).map(p -> p.text + " " + Math.round(p.score() * 100)).collect(Collectors.toList());
        assertEquals(List.of("nter 75", "ntdown 25"), texts);
        client.connection.running = false;
    }

    @Test
    public void bracketsAreClosedOnInsert() throws Exception {
        Editor editor = open("Brackets.java", "a = foo(");
        BracketPairs.completeBrackets("a = ", "foo(", new DefaultEditorContext(8, editor, false));
        assertEquals("a = foo()", editor.getDocument().getText());

        editor = open("Typed.java", "print(len(x)))");
        BracketPairs.completeBrackets("print(", "len(x))", new DefaultEditorContext(13, editor, false));
        assertEquals("print(len(x))", editor.getDocument().getText());
    }

    @Test
    public void settingsSectionTogglesTheFlag() {
        TextualCompletionsFeatureFlag flag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
        boolean before = flag.isOn();
        AbstractButton box = find(new TextualConfigurable().createComponent(), "Enable deep completions (beta)");
        assertEquals(before, box.isSelected());
        box.doClick();
        assertEquals(!before, flag.isOn());
        assertEquals(!before, box.isSelected());
        box.doClick();
        assertEquals(before, flag.isOn());
    }

    @Test
    public void optInBalloonIsShownOnceAtProjectOpen() {
        assertNotNull("no opt-in balloon event: " + TestIde.server.requests(), TestIde.awaitEvent("deepCompletionsPopup-shown", 10_000));
        assertTrue(TestIde.output().contains("[notification] Enable deep completions (beta) ?"));
    }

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
