/*
 * Tests of the JavaScript support, run in name order against a test IDE that is started once for
 * the class. The shared state is the project folder written in start(), the JS beta state, and the
 * request log of the IDE's test server, which every check reads. Each test first makes sure JS
 * support is active, then drives one entry point of the plug-in: a VFS event, a completion
 * contributor, a lookup or caret listener, an action, the settings UI or a startup activity. It
 * then waits for the requests, notify events or output lines that should follow. JS PSI and type
 * evaluation are Mockito mocks, and static resolvers are replaced only inside try-with-resources
 * blocks.
 */
package com.obrolin.intellij.javascript;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PlainPrefixMatcher;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Consumer;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.configuration.ObrolinConfigurable;
import com.obrolin.intellij.common.core.TestIde;
import com.obrolin.intellij.common.javascript.JavaScriptBetaManager;
import com.obrolin.intellij.common.javascript.ObrolinJsLookupElementBase;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.javascript.completion.JSCompletionContributor;
import com.obrolin.intellij.javascript.completion.function.JavaScriptPrefetchCompletionListener;
import com.obrolin.intellij.javascript.completion.textual.JSFeatureNotifier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import standin.server.TextualServer;
import unnamed.JSDeepCompletionsFeatureFlag;
import unnamed.TextualCompletionsFeatureFlag;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static com.obrolin.intellij.common.core.TestIde.awaitEvent;
import static com.obrolin.intellij.common.core.TestIde.awaitOutput;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** The JavaScript part's jobs, through the plug-in as obrolin-javascript.xml joins it; JS PSI and types are mocked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JavaScriptJobsTest {
    /**
     * Upper bound in milliseconds for every wait in this class; a wait that reaches it fails its
     * assertion.
     */
    private static final long WAIT = 10_000;
    /**
     * Project root, set in start() before any write() call, since write() resolves every relative
     * path against it.
     */
    private static Path base;

    /**
     * Runs once, before any test: waits for the heartbeat event so the plug-in is up, then writes
     * the project files the later tests read.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
        assertNotNull(awaitEvent("heartbeat", WAIT));
        Thread.sleep(500); // the project-open check (no package.json yet) ends first
        // a made-up project with two dependencies, installed without typings
        base = Paths.get(TestIde.project.getBasePath());
        // lodash and uuid are declared here and installed below without any .d.ts files, which is
        // what f_ expects the typings installer to find.
        write("package.json", "{\"name\": \"demo\", \"dependencies\": {\"lodash\": \"^4.17.21\", \"uuid\": \"^8.3.2\"}}");
        write("node_modules/lodash/package.json", "{\"name\": \"lodash\", \"version\": \"4.17.21\", \"main\": \"lodash.js\"}");
        write("node_modules/uuid/package.json", "{\"name\": \"uuid\", \"version\": \"8.3.2\", \"main\": \"index.js\"}");
        // In app.js, offset 6 is the 'f' and offset 7 the 's' of "fs", which g_ relies on; the
        // file ends in "items." for e_.
        write("app.js", "const fs = require('fs');\nconst items = [1, 2];\nitems.");
    }

    /**
     * Creates the parent folders first, so nested node_modules paths can be written; writeString
     * replaces any earlier content of the file.
     */
    private static void write(String path, String text) throws Exception {
        Files.createDirectories(base.resolve(path).getParent());
        Files.writeString(base.resolve(path), text);
    }

    /**
     * Looked up again on each call, so it always reflects the project's current service.
     */
    private static JavaScriptProjectService service() {
        return JavaScriptProjectService.getForProject(TestIde.project);
    }

    /**
     * Counts the recorded POSTs to /api/ide/notify whose body holds "kind":"<kind>" with both
     * quotes, so "js_beta_join" does not match a longer kind. Tests take a count first and wait
     * for it to grow, so events left by earlier tests cannot pass the check.
     */
    private static long events(String kind) {
        return TestIde.server.requests().stream().filter(r -> r.startsWith("POST /api/ide/notify") && r.contains("\"kind\":\"" + kind + "\"")).count();
    }

    /**
     * Tests the condition before each 50 ms sleep, so a condition that is already true returns at
     * once; the deadline is checked only while it is false.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
        }
    }

    /**
     * Joins the beta only when JS is inactive, then waits, because activation is awaited here
     * rather than assumed to be immediate; this keeps each test from depending on the one before
     * it.
     */
    private static void active() throws InterruptedException {
        if (!service().isJSActive()) JavaScriptBetaManager.setIsInBeta(true, "test");
        await("JS active", service()::isJSActive);
    }

    /** An Array value's type, as the JavaScript plug-in evaluates it. */
    private static JSNamedType arrayType() {
        // Mocked type with the resolved text "Array", an array literal as source and instance
        // context; in b_ this should lead to a request for instance/builtins/Array.
        JSNamedType type = mock(JSNamedType.class);
        when(type.getResolvedTypeText()).thenReturn("Array");
        JSArrayLiteralExpression literal = mock(JSArrayLiteralExpression.class);
        when(type.getSourceElement()).thenReturn(literal);
        when(type.isStaticOrInstance()).thenReturn(JSContext.INSTANCE);
        return type;
    }

    /**
     * Starts from an inactive state with the persistent beta flag set, then publishes a content
     * change for package.json. It expects the JAVASCRIPT_ACTIVE topic to report true, a
     * js_beta_join event carrying moduleTypeIds, and the module reference contributor to apply.
     */
    @Test
    public void a_betaIsJoinedWhenAPackageJsonAppears() throws Exception {
        // Leaves the beta first if an earlier run left JS active, so that activation has to come
        // from the VFS event below.
        if (service().isJSActive()) JavaScriptBetaManager.setIsInBeta(false, "test");
        assertFalse(service().isJSActive());
        ObrolinPersistentState.getInstance().getState().setIsInJSBeta(true);
        AtomicReference<Boolean> heard = new AtomicReference<>();
        TestIde.project.getMessageBus().connect().subscribe(ObrolinJavaScriptActiveNotifier.JAVASCRIPT_ACTIVE, heard::set);
        // Join count before the event, so that only a new js_beta_join satisfies the wait below.
        long joins = events("js_beta_join");
        VirtualFile packageJson = new VirtualFile(base.resolve("package.json").toFile());
        // package.json already exists on disk since start(); this synchronous content-change
        // notification is what the plug-in is expected to react to.
        TestIde.project.getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(List.of(new VFileContentChangeEvent(packageJson)));
        await("JAVASCRIPT_ACTIVE", () -> Boolean.TRUE.equals(heard.get()));
        assertTrue(service().isJSActive());
        await("js_beta_join", () -> events("js_beta_join") > joins);
        assertNotNull(awaitEvent("js_beta_join", WAIT, "moduleTypeIds"));
        assertTrue(new ObrolinJSTypesModuleReferenceContributor().isApplicable(mock(PsiElement.class)));
    }

    /** The IDE's result set; its remaining contributors give the platform's items. */
    private static CompletionResultSet resultSet(List<LookupElement> passed, PrefixMatcher matcher, String... platformItems) {
        // The consumer records every element the contributor passes on into the shared list.
        return new CompletionResultSet(matcher, r -> passed.add(r.getLookupElement()), null) {
            @Override
            public void addElement(LookupElement element) {
                // Wraps with the current matcher and an empty sorter, so the element goes through
                // passResult like any other result.
                passResult(CompletionResult.wrap(element, matcher, CompletionSorter.emptySorter()));
            }

            @Override
            public CompletionResultSet withPrefixMatcher(PrefixMatcher prefixMatcher) {
                // A narrowed set keeps the same list and platform items, so results passed through
                // it are still recorded.
                return resultSet(passed, prefixMatcher, platformItems);
            }

            @Override
            public void runRemainingContributors(CompletionParameters parameters, Consumer<? super CompletionResult> consumer, boolean stop) {
                // Feeds each platform name as a plain LookupElementBuilder item, giving the
                // contributor the platform's own items to mark or pass on.
                for (String item : platformItems) consumer.consume(CompletionResult.wrap(LookupElementBuilder.create(item), matcher, CompletionSorter.emptySorter()));
            }
        };
    }

    /**
     * Completion after "items." where the mocked type resolver says items is an Array: the
     * server's popular Array methods should mark the platform's map, leave length plain and add
     * templates.
     */
    @Test
    public void b_popularMethodsAfterTheDot() throws Exception {
        active();
        // items.|  with items an array
        JSExpression items = mock(JSExpression.class);
        when(items.getText()).thenReturn("items");
        PsiElement dot = mock(PsiElement.class);
        when(dot.getText()).thenReturn(".");
        when(dot.getTextLength()).thenReturn(1);
        // The contributor is expected to walk back from the caret position to the dot and then to
        // the receiver, so the siblings are chained in that order.
        when(dot.getPrevSibling()).thenReturn(items);
        PsiElement position = mock(PsiElement.class);
        when(position.getPrevSibling()).thenReturn(dot);
        when(position.getProject()).thenReturn(TestIde.project);
        PsiFile file = mock(PsiFile.class);
        when(file.getProject()).thenReturn(TestIde.project);
        // Offset 0 and invocation count 1; only the mocked position and file carry meaning here.
        CompletionParameters parameters = new CompletionParameters(position, file, CompletionType.BASIC, 0, 1, mock(Editor.class));
        // Picks the registered contributor by simple class name; orElseThrow fails the test if no
        // such contributor is registered.
        CompletionContributor contributor = (CompletionContributor) ExtensionPointName.create("com.intellij.completion.contributor").getExtensionList().stream()
                .filter(c -> c.getClass().getSimpleName().equals("ObrolinJavaScriptCompletionContributor")).findFirst().orElseThrow();
        List<LookupElement> shown = new ArrayList<>();
        // The static mock is active only inside this block, so getExpressionJSType(items) returns
        // the Array type only while completing.
        try (MockedStatic<JSResolveUtil> resolve = mockStatic(JSResolveUtil.class)) {
            JSNamedType type = arrayType();
            resolve.when(() -> JSResolveUtil.getExpressionJSType(items)).thenReturn(type);
            // the first ask may not wait for the answer; the next finds it cached
            await("popular methods", () -> {
                shown.clear();
                // The list is cleared each round because every fill passes the platform items
                // again; "push" is not among the platform items, so its presence shows the
                // server's answer was used.
                contributor.fillCompletionVariants(parameters, resultSet(shown, new PlainPrefixMatcher("", false), "map", "length"));
                return shown.stream().anyMatch(e -> e.getLookupString().equals("push"));
            });
        }
        // The request path encodes the instance context, the builtins package and the type name
        // Array.
        assertNotNull(TestIde.server.await("/api/assistant/js/completions/methods/v2/instance/builtins/Array", WAIT));
        LookupElement map = shown.stream().filter(e -> e.getLookupString().equals("map")).findFirst().orElseThrow();
        // The platform's map comes back wrapped in ObrolinJsLookupElementBase, while length is
        // passed on unwrapped.
        assertTrue("the platform's map is marked as popular", map instanceof ObrolinJsLookupElementBase);
        assertTrue("length is the platform's own", shown.stream().anyMatch(e -> e.getLookupString().equals("length") && !(e instanceof ObrolinJsLookupElementBase)));
        assertTrue("a popular method with a callback is a template", shown.stream().anyMatch(e -> e.getLookupString().equals("filter($callback$)")));
    }

    /**
     * Joining should prefetch the static PromiseConstructor and instance Console lists. Selecting
     * a function item in a lookup then prefetches the methods of that function's return type.
     */
    @Test
    public void c_methodListsArePrefetchedOnJoiningAndOnLookupSelection() throws Exception {
        active();
        assertNotNull(TestIde.server.await("/api/assistant/js/completions/methods/v2/static/builtins/PromiseConstructor", WAIT));
        assertNotNull(TestIde.server.await("/api/assistant/js/completions/methods/v2/instance/builtins/Console", WAIT));
        // the user picks "chunk" in a completion list of a JS file: its return type's methods are asked for
        PsiFile file = mock(PsiFile.class);
        when(file.getLanguage()).thenReturn(JavascriptLanguage.INSTANCE);
        JSFunctionItem chunk = mock(JSFunctionItem.class);
        when(chunk.isValid()).thenReturn(true);
        JSNamedType returnType = mock(JSNamedType.class);
        when(returnType.getResolvedTypeText()).thenReturn("LoDashWrapper");
        PsiElement declaration = mock(PsiElement.class);
        PsiFile lodash = mock(PsiFile.class);
        // The declaration sits under node_modules/lodash, so the expected request uses the package
        // segment "lodash": instance/lodash/LoDashWrapper.
        when(lodash.getVirtualFile()).thenReturn(new VirtualFile(base.resolve("node_modules/lodash/lodash.js").toFile()));
        when(declaration.getContainingFile()).thenReturn(lodash);
        when(returnType.getSourceElement()).thenReturn(declaration);
        when(chunk.getReturnType()).thenReturn(returnType);
        LookupElement item = LookupElementBuilder.create(chunk, "chunk");
        Lookup lookup = mock(Lookup.class);
        when(lookup.getPsiFile()).thenReturn(file);
        when(lookup.getItems()).thenReturn(List.of(item));
        JavaScriptPrefetchCompletionListener listener = new JavaScriptPrefetchCompletionListener();
        // An "activeLookup" change with the new lookup as its value is what makes the listener
        // attach its own LookupListener, which is captured just below.
        listener.propertyChange(new PropertyChangeEvent(this, "activeLookup", null, lookup));
        ArgumentCaptor<LookupListener> attached = ArgumentCaptor.forClass(LookupListener.class);
        verify(lookup).addLookupListener(attached.capture());
        LookupEvent selected = mock(LookupEvent.class);
        when(selected.getItem()).thenReturn(item);
        // Calls the captured listener directly, as the lookup would when the "chunk" item is
        // chosen.
        attached.getValue().itemSelected(selected);
        assertNotNull(TestIde.server.await("/api/assistant/js/completions/methods/v2/instance/lodash/LoDashWrapper", WAIT));
    }

    /**
     * Completion from a separate textual server started on a free port (0) with a certificate
     * file; system properties point the plug-in at it. The feature flag is switched on only for
     * this test, and finally turns it off and stops the server even on failure.
     */
    @Test
    public void d_deepCompletionsFromTheTextualServer() throws Exception {
        active();
        Path certificate = Files.createTempFile("textual", ".pem");
        TextualServer textual = TextualServer.start(0, certificate);
        System.setProperty("obrolin.textual.server", "127.0.0.1");
        System.setProperty("obrolin.textual.port", String.valueOf(textual.port()));
        System.setProperty("standin.trusted.certificates", certificate.toString());
        TextualCompletionsFeatureFlag flag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
        flag.setIsOn(true);
        try {
            // The caret goes at the end, after "co"; "counter" and "countdown" exist only in the
            // file text, while the platform offers "const".
            String text = "let counter = 0;\ncounter++;\ncountdown();\nx = co";
            write("deep.js", text);
            // The launcher command carries the text length, the end offset, along with the file
            // name.
            TestIde.launcher.command("open deep.js " + text.length());
            Editor editor = FileEditorManager.getInstance(TestIde.project).getSelectedTextEditor();
            CompletionParameters parameters = new CompletionParameters(mock(PsiElement.class), mock(PsiFile.class), CompletionType.BASIC, text.length(), 1, editor);
            CompletionContributor contributor = (CompletionContributor) ExtensionPointName.create("com.intellij.completion.contributor").getExtensionList().stream()
                    .filter(c -> c instanceof JSCompletionContributor).findFirst().orElseThrow();
            List<LookupElement> shown = new ArrayList<>();
            // the first asks go out while connecting; an answer kept from them is shown
            for (long end = System.currentTimeMillis() + 20_000; shown.stream().noneMatch(e -> e.getLookupString().equals("counter")); Thread.sleep(200)) {
                assertTrue("no deep completions: " + textual.messages(), System.currentTimeMillis() < end);
                shown.clear();
                contributor.fillCompletionVariants(parameters, resultSet(shown, new PlainPrefixMatcher("co", false), "const"));
            }
            assertTrue(shown.stream().anyMatch(e -> e.getLookupString().equals("countdown")));
        } finally {
            flag.setIsOn(false);
            textual.stop();
        }
    }

    /**
     * Types '.' through the editor's typed-action handler in app.js; the data context answers only
     * "psi.File", with a mocked JS file. Exactly one new "auto-popup BASIC" line must appear in
     * the output.
     */
    @Test
    public void e_typingInJavaScriptOpensTheMemberPopup() throws Exception {
        active();
        TextualCompletionsFeatureFlag flag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
        flag.setIsOn(true);
        try {
            TestIde.launcher.command("open app.js " + Files.readString(base.resolve("app.js")).length());
            Editor editor = FileEditorManager.getInstance(TestIde.project).getSelectedTextEditor();
            PsiFile file = mock(PsiFile.class);
            when(file.getLanguage()).thenReturn(JavascriptLanguage.INSTANCE);
            when(file.getProject()).thenReturn(TestIde.project);
            // split with limit -1 keeps trailing empty pieces, so it yields occurrences + 1:
            // output with two occurrences gives 3 pieces, and the next count must be 4.
            int before = TestIde.output().split("auto-popup BASIC", -1).length;
            EditorActionManager.getInstance().getTypedAction().getHandler().execute(editor, '.', id -> id.equals("psi.File") ? file : null);
            assertEquals(before + 1, TestIde.output().split("auto-popup BASIC", -1).length);
        } finally {
            flag.setIsOn(false);
        }
    }

    /**
     * Waits up to 60 s for typings of both packages to be installed. It then checks the folder
     * layout, that one "Obrolin" synthetic library holds both folders, and that require('lodash')
     * resolves to the folder holding the typings.
     */
    @Test
    public void f_missingTypingsAreInstalledFromTheRegistryAndIndexed() throws Exception {
        active();
        // the maintainer started on joining finds lodash and uuid without typings and installs @types for them
        Map<String, String> installed = MissingTypingsInstaller.getPackageToInstallationPath(TestIde.project);
        // The map is read again each round while the installer fills it; the size check after the
        // loop reports the map's contents when the wait runs out.
        for (long end = System.currentTimeMillis() + 60_000; installed.size() < 2 && System.currentTimeMillis() < end; ) Thread.sleep(200);
        assertEquals(installed.toString(), 2, installed.size());
        for (String name : List.of("lodash", "uuid")) {
            // Backslashes are turned into slashes so Windows paths match; for example
            // .../obrolin-types/lodash/4.17.21/@types/lodash matches.
            assertTrue(installed.get(name), installed.get(name).replace('\\', '/').matches(".*/obrolin-types/" + name + "/\\d+\\.\\d+\\.\\d+[^/]*/@types/" + name));
            assertTrue("no typings in " + installed.get(name), Files.exists(Paths.get(installed.get(name), "index.d.ts")));
        }
        // indexed: one "Obrolin" library with both folders
        AdditionalLibraryRootsProvider provider = ExtensionPointName.<AdditionalLibraryRootsProvider>create("com.intellij.additionalLibraryRootsProvider").getExtensionList().get(0);
        List<SyntheticLibrary> libraries = new ArrayList<>(provider.getAdditionalProjectLibraries(TestIde.project));
        assertEquals(1, libraries.size());
        assertEquals("Obrolin", ((ObrolinTypeScriptDefinitionFilesRootsProvider.TypesSyntheticLibrary) libraries.get(0)).getPresentableText());
        assertEquals(2, libraries.get(0).getSourceRoots().size());
        // resolved: require('lodash') finds the folder holding the typings
        PsiElement host = mock(PsiElement.class);
        when(host.getProject()).thenReturn(TestIde.project);
        PsiManager manager = mock(PsiManager.class);
        PsiDirectory typesDir = mock(PsiDirectory.class);
        // The parent of the lodash install path is the @types folder; only that folder is mapped
        // to a directory, so it is the one expected from computeDefaultContexts.
        when(manager.findDirectory(new VirtualFile(Paths.get(installed.get("lodash")).getParent().toFile()))).thenReturn(typesDir);
        when(host.getManager()).thenReturn(manager);
        ObrolinJSTypesModuleReferenceContributor contributor = (ObrolinJSTypesModuleReferenceContributor) ExtensionPointName.create("JavaScript.moduleReferenceContributor").getExtensionList().get(0);
        assertEquals(List.of(typesDir), new ArrayList<>(contributor.new ObrolinJSTypesModuleFileReferenceSet("lodash", host, 1, null, null).computeDefaultContexts()));
        // A relative path such as "./local" is expected to yield no references from this
        // contributor.
        assertEquals(0, contributor.getReferences(host, null, "./local", 1, false, null).length);
    }

    /**
     * Invokes the search action with the caret on "fs" in app.js. The mocked resolver gives a
     * TypeScript module type whose external module text is "fs" in quotes, and the action is
     * expected to open the browser on /code/javascript/modules/fs and send a JS query.
     */
    @Test
    public void g_searchOnObrolinOpensTheBrowserForTheElementAtTheCaret() throws Exception {
        active();
        // the caret on "fs" of  const fs = require('fs')
        PsiElement leaf = mock(PsiElement.class);
        JSExpression fs = mock(JSExpression.class);
        when(leaf.getParent()).thenReturn(fs);
        PsiFile file = mock(PsiFile.class);
        when(file.getLanguage()).thenReturn(JavascriptLanguage.INSTANCE);
        // Offset 7 is the 's' of "fs" in app.js, matching the caret placed by the launcher command
        // below.
        when(file.findElementAt(7)).thenReturn(leaf);
        JSNamedType moduleType = mock(JSNamedType.class);
        when(moduleType.isTypeScript()).thenReturn(true);
        TypeScriptModule module = mock(TypeScriptModule.class);
        when(module.getExternalModuleText()).thenReturn("\"fs\"");
        when(moduleType.getSourceElement()).thenReturn(module);
        TestIde.launcher.command("open app.js 7");
        Editor editor = FileEditorManager.getInstance(TestIde.project).getSelectedTextEditor();
        AnAction action = ActionManager.getInstance().getAction("ObrolinJavaScriptSearch");
        // The data context answers only the file, editor and project keys, and null for any other
        // key.
        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "EditorPopup",
                id -> id.equals(CommonDataKeys.PSI_FILE.getName()) ? file : id.equals(CommonDataKeys.EDITOR.getName()) ? editor
                        : id.equals(CommonDataKeys.PROJECT.getName()) ? TestIde.project : null);
        try (MockedStatic<JSResolveUtil> resolve = mockStatic(JSResolveUtil.class)) {
            resolve.when(() -> JSResolveUtil.getExpressionJSType(fs)).thenReturn(moduleType);
            // update() must leave the action visible and enabled before actionPerformed is called,
            // as the platform would do.
            action.update(event);
            assertTrue(event.getPresentation().isVisible() && event.getPresentation().isEnabled());
            action.actionPerformed(event);
        }
        assertTrue(awaitOutput("[browser] " + TestIde.base + "/code/javascript/modules/fs", WAIT));
        assertNotNull(TestIde.server.await(r -> r.startsWith("POST /api/ide/query") && r.contains("/code/javascript/modules/fs") && r.contains("\"language\":\"JS\""), WAIT));
    }

    /**
     * Depth-first search in child order for a button whose text equals the given text exactly;
     * non-containers have no children, and the result is null when nothing matches.
     */
    private static AbstractButton find(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            AbstractButton found = find(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The settings checkbox turns JS off and back on. Clicks run on the EDT through invokeAndWait,
     * so the state is checked right after each click. Turning off must emit js_beta_leave,
     * not_in_beta with subKind configuration, and configuration_changed with enable_js.
     */
    @Test
    public void h_settingsSectionSwitchesJavaScriptSupport() throws Exception {
        active();
        AbstractButton box = find(new ObrolinConfigurable().createComponent(), "Enable JavaScript support");
        assertNotNull("no Javascript section", box);
        assertTrue(box.isSelected());
        long leaves = events("js_beta_leave");
        SwingUtilities.invokeAndWait(box::doClick);
        assertFalse(service().isJSActive());
        await("js_beta_leave", () -> events("js_beta_leave") > leaves);
        assertNotNull(awaitEvent("not_in_beta", WAIT, "\"subKind\":\"configuration\""));
        assertNotNull(awaitEvent("configuration_changed", WAIT, "enable_js"));
        // Re-enabling leaves JS active for the tests that follow.
        SwingUtilities.invokeAndWait(box::doClick);
        assertTrue(service().isJSActive());
    }

    /**
     * Runs the JSFeatureNotifier startup activity and expects the deep-completions balloon to
     * appear. Its "Agree & Enable" action must switch the flag on, after which the flag is reset.
     */
    @Test
    public void i_deepCompletionsBalloonOffersToEnableThem() throws Exception {
        active();
        JSDeepCompletionsFeatureFlag flag = FeatureFlagService.getInstance().getFeatureFlag(JSDeepCompletionsFeatureFlag.class);
        StartupActivity notifier = ExtensionPointName.<StartupActivity>create("com.intellij.postStartupActivity").getExtensionList().stream()
                .filter(a -> a instanceof JSFeatureNotifier).findFirst().orElseThrow();
        // the JS balloon is for IDEs where Java's deep completions are off
        try (MockedStatic<ObrolinUtils> utils = mockStatic(ObrolinUtils.class, CALLS_REAL_METHODS)) {
            utils.when(ObrolinUtils::isEnableJavaTextualCompletions).thenReturn(false);
            utils.when(ObrolinUtils::getGeneration).thenReturn(100);
            notifier.runActivity(TestIde.project);
            assertTrue(awaitOutput("[notification] Enable deep completions (beta) ?", WAIT));
            assertNotNull(awaitEvent("deepCompletionsPopup-shown", WAIT));
            TestIde.launcher.command("notification Agree & Enable");
            // Checked right after the launcher command, so enabling must happen within the
            // notification action itself.
            assertTrue(flag.isOn());
        }
        assertNotNull(awaitEvent("deepCompletionsPopup-enableAction", WAIT));
        flag.setIsOn(false);
    }

    /**
     * A caret move fed straight to the multicaster should prefetch both static and instance method
     * lists for the LoDashStatic type of the variable in scope.
     */
    @Test
    public void j_caretMovePrefetchesTheMethodListsOfVariablesInScope() throws Exception {
        active();
        // the caret moves to the end of  const _ = require('lodash');\n_  where _ is lodash's LoDashStatic
        String text = "const _ = require('lodash');\n_";
        JSVariable variable = mock(JSVariable.class);
        PsiElement declaration = mock(PsiElement.class);
        PsiFile lodash = mock(PsiFile.class);
        when(lodash.getVirtualFile()).thenReturn(new VirtualFile(base.resolve("node_modules/lodash/lodash.js").toFile()));
        when(declaration.getContainingFile()).thenReturn(lodash);
        JSNamedType type = mock(JSNamedType.class);
        when(type.getResolvedTypeText()).thenReturn("LoDashStatic");
        when(type.getSourceElement()).thenReturn(declaration);
        JSTypeEvaluationResult evaluated = mock(JSTypeEvaluationResult.class);
        when(evaluated.getType()).thenReturn(type);
        PsiFile file = mock(PsiFile.class);
        when(file.getLanguage()).thenReturn(JavascriptLanguage.INSTANCE);
        PsiElement leaf = mock(PsiElement.class);
        when(leaf.getContainingFile()).thenReturn(file);
        when(file.findElementAt(text.length() - 1)).thenReturn(leaf);
        // Walking the file's children visits only the one mocked variable, whose type is then
        // evaluated through the static mock.
        doAnswer(i -> {
            i.<PsiElementVisitor>getArgument(0).visitElement(variable);
            return null;
        }).when(file).acceptChildren(any());
        Document document = mock(Document.class);
        when(document.getCharsSequence()).thenReturn(text);
        PsiDocumentManager documents = mock(PsiDocumentManager.class);
        when(documents.getPsiFile(document)).thenReturn(file);
        Project project = mock(Project.class);
        // The mocked project returns this manager when asked for its PsiDocumentManager service,
        // so the document leads to the mocked JS file.
        when(project.getService(PsiDocumentManager.class)).thenReturn(documents);
        Editor editor = mock(Editor.class);
        when(editor.getProject()).thenReturn(project);
        when(editor.getDocument()).thenReturn(document);
        LogicalPosition to = new LogicalPosition(1, 1);
        when(editor.logicalPositionToOffset(to)).thenReturn(text.length());
        CaretEvent event = mock(CaretEvent.class);
        when(event.getEditor()).thenReturn(editor);
        when(event.getNewPosition()).thenReturn(to);
        try (MockedStatic<JSTypeEvaluator> evaluator = mockStatic(JSTypeEvaluator.class)) {
            evaluator.when(() -> JSTypeEvaluator.getElementType(variable)).thenReturn(evaluated);
            ((CaretListener) EditorFactory.getInstance().getEventMulticaster()).caretPositionChanged(event);
        }
        assertNotNull(TestIde.server.await("/api/assistant/js/completions/methods/v2/static/lodash/LoDashStatic", WAIT));
        assertNotNull(TestIde.server.await("/api/assistant/js/completions/methods/v2/instance/lodash/LoDashStatic", WAIT));
    }
}
