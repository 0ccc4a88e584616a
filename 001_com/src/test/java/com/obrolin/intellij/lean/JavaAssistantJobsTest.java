/*
 * Drives the Java assistant's features through the plug-in's registered extensions and actions,
 * with PSI trees built from Mockito mocks and the IDE, its HTTP server and its event log reached
 * through TestIde. The class hook starts that shared IDE once, and each test then builds the
 * elements its feature reads, calls the extension or action, and asserts on what the server
 * received, which events were logged, or which items passed. The covered features are rule
 * annotations, search-popup requests, the snippet tooltip date, the double-Ctrl setting, duplicate
 * filtering and ranking of completions, story completions, the relevant-examples action, and
 * type-argument suggestions. The private helpers build mocked types, modifier lists, methods and
 * classes, plus a completion result set that records the lookup strings it passes.
 */
package com.obrolin.intellij.lean;

import com.google.gson.Gson;
import com.obrolin.intellij.common.model.Story;
import com.intellij.codeInsight.completion.*;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.ide.util.gotoByName.ChooseByNamePopup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.util.Consumer;
import com.obrolin.intellij.common.ui.ObrolinToolWindowContentProvider;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.*;
import com.obrolin.intellij.common.auth.AccountInfo;
import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.auth.UserInfo;
import com.obrolin.intellij.common.core.TestIde;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intellij.openapi.keymap.impl.ModifierKeyDoubleClickHandler;
import com.obrolin.intellij.common.configuration.ObrolinConfigurable;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;

/** The Java assistant's jobs, through the plug-in's classes as plugin.xml joins them; PSI is mocked. */
public class JavaAssistantJobsTest {
    /**
     * Timeout handed to every TestIde and server await call in this class.
     */
    private static final long WAIT = 10_000;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so every test shares one started IDE, its server and its
        // recorded requests and events.
        TestIde.start();
        // A heartbeat event must be reported before any test runs, which shows the started IDE is
        // reporting events.
        assertNotNull(TestIde.awaitEvent("heartbeat", WAIT));
    }

    /** Signs a user with an account in, as the sign-in flow leaves it. */
    private static void signedInWithAccount() throws Exception {
        // UserInfo's no-argument constructor is not public, so it is opened by reflection to build
        // a user the way sign-in would.
        Constructor<UserInfo> constructor = UserInfo.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        UserInfo user = constructor.newInstance();
        user.email = "ada@example.com";
        user.accountInfo = new AccountInfo();
        user.accountInfo.displayName = "ada";
        // The user is written straight into the private userInfo field of the handler that
        // instance() returns, skipping any token exchange.
        Field field = AuthTokenHandler.class.getDeclaredField("userInfo");
        field.setAccessible(true);
        field.set(AuthTokenHandler.instance(), user);
    }

    private static PsiType type(String name) {
        PsiType type = mock(PsiType.class);
        when(type.getCanonicalText()).thenReturn(name);
        // Presentable text is the part after the last dot: "java.util.List" gives "List", while
        // "int" has no dot, so lastIndexOf returns -1 and the whole name is kept.
        when(type.getPresentableText()).thenReturn(name.substring(name.lastIndexOf('.') + 1));
        return type;
    }

    private static PsiModifierList modifiers(String... names) {
        PsiModifierList list = mock(PsiModifierList.class);
        // Annotations are an empty array, so code walking them finds nothing; only the given
        // modifier names answer true, and Mockito answers false for every other name.
        when(list.getAnnotations()).thenReturn(new PsiAnnotation[0]);
        for (String name : names) when(list.hasExplicitModifier(name)).thenReturn(true);
        return list;
    }

    /**
     * Builds a public method with no parameters and no thrown types, owned by the given class and
     * returning a type made by type().
     */
    private static PsiMethod method(PsiClass owner, String name, String returnType) {
        PsiMethod method = mock(PsiMethod.class);
        when(method.getName()).thenReturn(name);
        when(method.getContainingClass()).thenReturn(owner);
        PsiType type = type(returnType);
        when(method.getReturnType()).thenReturn(type);
        PsiParameterList parameters = mock(PsiParameterList.class);
        when(parameters.getParameters()).thenReturn(new PsiParameter[0]);
        when(method.getParameterList()).thenReturn(parameters);
        PsiReferenceList throwsList = mock(PsiReferenceList.class);
        when(throwsList.getReferencedTypes()).thenReturn(new PsiClassType[0]);
        when(method.getThrowsList()).thenReturn(throwsList);
        PsiModifierList modifiers = modifiers("public");
        when(method.getModifierList()).thenReturn(modifiers);
        return method;
    }

    /**
     * Builds a public class with no supertypes, inner classes, fields or methods; tests replace
     * getFields or getMethods where they need members.
     */
    private static PsiClass psiClass(String qualifiedName) {
        PsiClass c = mock(PsiClass.class);
        when(c.getQualifiedName()).thenReturn(qualifiedName);
        PsiModifierList modifiers = modifiers("public");
        when(c.getModifierList()).thenReturn(modifiers);
        when(c.getExtendsListTypes()).thenReturn(new PsiClassType[0]);
        when(c.getImplementsListTypes()).thenReturn(new PsiClassType[0]);
        when(c.getInnerClasses()).thenReturn(new PsiClass[0]);
        when(c.getFields()).thenReturn(new PsiField[0]);
        when(c.getMethods()).thenReturn(new PsiMethod[0]);
        return c;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rulesAnnotationsFromTheRulesEngine() throws Exception {
        // Signed-in state is put in place before the annotator is invoked.
        signedInWithAccount();
        // class demo.Main { public int count; public void run() { System.exit(1); } }
        PsiClass main = psiClass("demo.Main");
        PsiField count = mock(PsiField.class);
        when(count.getName()).thenReturn("count");
        PsiType intType = type("int");
        PsiModifierList publicOnly = modifiers("public");
        when(count.getType()).thenReturn(intType);
        when(count.getModifierList()).thenReturn(publicOnly);
        when(main.getFields()).thenReturn(new PsiField[]{count});
        PsiMethod run = method(main, "run", "void");
        when(main.getMethods()).thenReturn(new PsiMethod[]{run});
        PsiMethodCallExpression exitCall = mock(PsiMethodCallExpression.class);
        PsiMethod exit = method(psiClass("java.lang.System"), "exit", "void");
        when(exitCall.resolveMethod()).thenReturn(exit);
        PsiCodeBlock body = mock(PsiCodeBlock.class);
        // Any visitor given the body of run is called back once with the exit call, which resolves
        // to exit on a class named java.lang.System.
        doAnswer(i -> {
            i.<JavaElementVisitor>getArgument(0).visitMethodCallExpression(exitCall);
            return null;
        }).when(body).accept(any());
        when(run.getBody()).thenReturn(body);
        PsiJavaFile file = mock(PsiJavaFile.class);
        when(file.getPackageName()).thenReturn("demo");
        when(file.getClasses()).thenReturn(new PsiClass[]{main});
        // Accepting a visitor on the file dispatches to visitJavaFile, so a visitor reaches the
        // classes through getClasses.
        doAnswer(i -> {
            i.<JavaElementVisitor>getArgument(0).visitJavaFile(file);
            return null;
        }).when(file).accept(any());

        // Uses the first registered external annotator; the cast is unchecked because the
        // extension list is untyped.
        ExternalAnnotator<Object, Object> annotator = (ExternalAnnotator<Object, Object>) ExtensionPointName.create("com.intellij.externalAnnotator").getExtensionList().get(0);
        // The annotator's three phases run in the platform's order: collect from the file,
        // annotate the collected data, then apply the results to the holder.
        Object info = annotator.collectInformation(file, mock(Editor.class), false);
        assertNotNull("nothing collected", info);
        Object results = annotator.doAnnotate(info);
        AnnotationHolder holder = mock(AnnotationHolder.class);
        // Both create methods return a fresh Annotation, so apply receives a non-null object back
        // from either one.
        when(holder.createInfoAnnotation(any(), anyString())).thenReturn(new Annotation());
        when(holder.createErrorAnnotation(any(), anyString())).thenReturn(new Annotation());
        annotator.apply(file, results, holder);

        // The annotation work must have sent a request to the rules engine's inspectTree endpoint
        // on the test server.
        assertTrue(TestIde.server.requests().stream().anyMatch(r -> r.startsWith("POST /api/rules/engine/inspectTree")));
        // The error lands on the exit call and the info on the public int field, each with the
        // exact message text.
        verify(holder).createErrorAnnotation(eq(exitCall), eq("System.exit stops the whole JVM"));
        verify(holder).createInfoAnnotation(eq(count), eq("Public mutable field count"));
    }

    @Test
    public void searchPopupShowsSnippetsWithPopularMethods() throws Exception {
        // the Snippets tab is for Java projects, and off the vendor's domain only in test mode
        System.setProperty("idea.is.unit.test", "true");
        // A Java source in the project base directory makes this a Java project; the file is
        // deleted in the finally block.
        Path source = Files.writeString(Paths.get(TestIde.project.getBasePath(), "Main.java"), "class Main {}");
        try {
            ToolWindow window = ToolWindowManager.getInstance(TestIde.project).getToolWindow("Obrolin");
            // Every tool window content provider builds its content on the Swing event thread, and
            // the test waits until all have run.
            SwingUtilities.invokeAndWait(() -> ObrolinToolWindowContentProvider.EP_NAME.getExtensionList().forEach(p -> p.safeCreation(TestIde.project, window)));
            Content snippets = window.getContentManager().findContent("Snippets");
            assertNotNull("no Snippets tab", snippets);
            // the host shows the tab
            SwingUtilities.invokeAndWait(() -> Arrays.stream(snippets.getComponent().getAncestorListeners()).forEach(l -> l.ancestorAdded(null)));

            // The search popup reads the typed pattern from this static supplier, so the query
            // will be "List".
            ChooseByNamePopup.typedPattern = () -> "List";
            // Each await below must succeed in turn: autocomplete for the query, a stories request
            // keyed by java.util.List, a searchbox_query event naming that class, then the popular
            // methods and popular items of that class.
            TestIde.launcher.command("action OpenObrolinSearch");
            assertNotNull(TestIde.server.await("/api/assistant/autocomplete?query=List", WAIT));
            assertNotNull(TestIde.server.await(r -> r.startsWith("POST /api/assistant/stories/v2") && r.contains("\"key\":\"java.util.List\""), WAIT));
            assertNotNull(TestIde.awaitEvent("searchbox_query", WAIT, "\"qualifiedClassName\":\"java.util.List\""));
            assertNotNull("popular methods not asked", TestIde.server.await("/api/assistant/class/java.util.List/methods", WAIT));
            assertNotNull("popular items not asked", TestIde.server.await("/api/assistant/class/java.util.List/popular-items", WAIT));
        } finally {
            Files.delete(source);
            // The property is cleared here so later tests do not run in unit-test mode.
            System.clearProperty("idea.is.unit.test");
        }
    }

    @Test
    public void snippetTooltipShowsTheCalendarYearOfAMavenUpdate() {
        // a snippet of a maven artifact updated on 30 Dec 2024, a day of the week that the next year counts as its first
        Story story = new Gson().fromJson("{\"title\":\"Using Lists\",\"artifactName\":\"guava.com.google.guava\",\"code\":{\"full\":\"Lists.newArrayList();\",\"startLine\":1},"
                + "\"origin\":{\"rawSourceId\":\"com.google.common.collect.Lists\"}}", Story.class);
        // Gives the story maven metadata with a usage count of 12 and the update timestamp, which
        // the tooltip formats.
        story.populateMetaVoteData(Map.of("maven", Map.of("usage", 12, "date", "2024-12-30T08:00:00Z")));
        // The tooltip must show the update's calendar year in two digits; a week-based year
        // pattern would print the following year for this date. The assertion message is the
        // tooltip itself.
        assertTrue(story.getTooltipText(), story.getTooltipText().contains("Dec 30th 24"));
    }

    @Test
    public void javaSettingsBindDoubleCtrlToGetRelevantExamples() throws Exception {
        // Looks in the Java settings panel for the checkbox whose label starts with "Set double
        // Ctrl".
        JCheckBox doubleCtrl = find(new ObrolinConfigurable().createComponent(), "Set double Ctrl");
        assertNotNull("no Java settings section", doubleCtrl);
        // The state before the click is recorded, since the setting may already be on in this IDE.
        boolean before = doubleCtrl.isSelected();
        SwingUtilities.invokeAndWait(doubleCtrl::doClick);
        // One click swaps the double-Ctrl binding: the search action is registered exactly when
        // the box was off before, and RunAnything exactly when it was on.
        assertEquals(!before, ModifierKeyDoubleClickHandler.getInstance().isRegistered("ObrolinLeanSearchCrossRefAction"));
        assertEquals(before, ModifierKeyDoubleClickHandler.getInstance().isRegistered("RunAnything"));
        assertNotNull(TestIde.awaitEvent("configuration_changed", WAIT, "override_ctrl_ctrl"));
        // A second click returns the checkbox to its starting state for later runs.
        SwingUtilities.invokeAndWait(doubleCtrl::doClick);
    }

    /**
     * Depth-first search that returns the first checkbox in component order whose text starts with
     * the given string, or null; components that are not containers have no children to visit.
     */
    private static JCheckBox find(Component c, String text) {
        if (c instanceof JCheckBox && ((JCheckBox) c).getText().startsWith(text)) return (JCheckBox) c;
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            JCheckBox found = find(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The IDE's result set; its remaining contributors give the platform's items. */
    private static CompletionResultSet resultSet(List<String> passed, PrefixMatcher matcher, String... platformItems) {
        // Every result that passes is recorded by its lookup string in the passed list, in order
        // of arrival.
        return new CompletionResultSet(matcher, r -> passed.add(r.getLookupElement().getLookupString()), null) {
            @Override
            public void addElement(LookupElement element) {
                // Elements the current matcher rejects give a null wrap result and are dropped
                // without being recorded.
                CompletionResult matched = CompletionResult.wrap(element, matcher, CompletionSorter.emptySorter());
                if (matched != null) passResult(matched);
            }

            @Override
            public CompletionResultSet withPrefixMatcher(PrefixMatcher prefixMatcher) {
                // A set with a new matcher keeps the same passed list and platform items, so
                // contributors that change the prefix still record into the test's list.
                return resultSet(passed, prefixMatcher, platformItems);
            }

            @Override
            public void runRemainingContributors(CompletionParameters parameters, Consumer<? super CompletionResult> consumer, boolean stop) {
                // Stands for the contributors that run after the one under test: each platform
                // item, duplicates included, is wrapped with the current matcher and given to the
                // consumer in order.
                for (String item : platformItems) consumer.consume(CompletionResult.wrap(LookupElementBuilder.create(item), matcher, CompletionSorter.emptySorter()));
            }
        };
    }

    @Test
    public void rankingAndDuplicateFiltering() {
        // Offset 0 and invocation count 1 describe a first basic completion at the start of a
        // mocked Java file.
        CompletionParameters parameters = new CompletionParameters(mock(PsiIdentifier.class), mock(PsiJavaFile.class), CompletionType.BASIC, 0, 1, mock(Editor.class));
        CompletionContributor filter = (CompletionContributor) ExtensionPointName.create("com.intellij.completion.contributor").getExtensionList().stream()
                .filter(c -> c.getClass().getSimpleName().equals("DuplicatesFilteringCompletionContributor")).findFirst().orElseThrow();
        List<String> passed = new ArrayList<>();
        // The platform yields size, get, size; the filter passes only the first size and get,
        // keeping first-seen order.
        filter.fillCompletionVariants(parameters, resultSet(passed, new CamelHumpMatcher("", false), "size", "get", "size"));
        assertEquals(List.of("size", "get"), passed);

        // The first registered weigher is the one under test.
        CompletionWeigher weigher = (CompletionWeigher) ExtensionPointName.create("com.intellij.weigher").getExtensionList().get(0);
        CompletionLocation location = new CompletionLocation(parameters);
        Comparable high = weigher.weigh(obrolinItem("add", 5), location);
        Comparable low = weigher.weigh(obrolinItem("get", 2), location);
        Comparable platform = weigher.weigh(LookupElementBuilder.create("hashCode"), location);
        // A plug-in item with priority 5 outweighs one with priority 2, and both outweigh a plain
        // platform item without a priority.
        assertTrue(high.compareTo(low) > 0);
        assertTrue(low.compareTo(platform) > 0);
    }

    private static LookupElement obrolinItem(String text, double priority) {
        // The priority goes in copyable user data under the plug-in's key, where the weigher reads
        // it.
        ObrolinLookupElement<LookupElement> item = new ObrolinLookupElement<>(LookupElementBuilder.create(text), false);
        item.putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, priority);
        return item;
    }

    @Test
    public void storyCompletionsAtStatementStart() throws Exception {
        // The full story list must have been requested from the server when the IDE started,
        // before completion asks for it.
        assertNotNull("stories not warmed at start", TestIde.server.await("/api/completions/stories/all", WAIT));
        // void run() { ...; list| }
        PsiMethod run = mock(PsiMethod.class);
        PsiJavaToken semicolon = mock(PsiJavaToken.class);
        when(semicolon.getText()).thenReturn(";");
        when(semicolon.getTextLength()).thenReturn(1);
        PsiIdentifier position = mock(PsiIdentifier.class);
        // The caret identifier sits directly in a method right after a semicolon, which is the
        // start of a statement.
        when(position.getParent()).thenReturn(run);
        when(position.getPrevSibling()).thenReturn(semicolon);
        PsiJavaFile file = mock(PsiJavaFile.class);
        when(file.getProject()).thenReturn(TestIde.project);
        CompletionParameters parameters = new CompletionParameters(position, file, CompletionType.BASIC, 0, 1, mock(Editor.class));
        CompletionContributor stories = (CompletionContributor) ExtensionPointName.create("com.intellij.completion.contributor").getExtensionList().stream()
                .filter(c -> c.getClass().getSimpleName().equals("StoriesCompletionContributor")).findFirst().orElseThrow();
        List<String> passed = new ArrayList<>();
        // With prefix "list", a story ending in list-add must pass and a string-length story must
        // not.
        stories.fillCompletionVariants(parameters, resultSet(passed, new CamelHumpMatcher("list", false)));
        assertTrue("no story item: " + passed, passed.stream().anyMatch(s -> s.endsWith(":list-add")));
        assertTrue(passed.stream().noneMatch(s -> s.endsWith(":string-length")));
    }

    @Test
    public void getRelevantExamplesOffTheVendorDomainOpensTheBrowser() throws Exception {
        PsiClass map = psiClass("java.util.Map");
        when(map.getName()).thenReturn("Map");
        // Visiting the class calls visitClass with it, so a visitor learns which class the action
        // targets.
        doAnswer(i -> {
            i.<JavaElementVisitor>getArgument(0).visitClass(map);
            return null;
        }).when(map).accept(any());
        PsiJavaFile file = mock(PsiJavaFile.class);
        // Every offset resolves to the Map class, so whatever caret offset the deep-stubbed editor
        // reports finds it.
        when(file.findElementAt(anyInt())).thenReturn(map);
        Editor editor = mock(Editor.class, RETURNS_DEEP_STUBS);
        // The event's data context answers the data keys project, editor, psi.File and psi.Element
        // from this map; any other key gets null.
        Map<String, Object> data = Map.of("project", TestIde.project, "editor", editor, "psi.File", file, "psi.Element", map);
        AnAction action = ActionManager.getInstance().getAction("ObrolinLeanSearchCrossRefAction");
        action.actionPerformed(new AnActionEvent(null, data::get, "EditorPopup", new Presentation()));
        // A query_suggestion event mentioning Map is logged, then the browser is asked to open the
        // query page for the class, its package and simple name joined by an encoded at sign.
        assertNotNull(TestIde.awaitEvent("query_suggestion", WAIT, "Map"));
        assertTrue(TestIde.awaitOutput("[browser] " + TestIde.base + "/code/query/java.util%40Map?openFrom=", WAIT));
    }

    @Test
    public void typeArgumentSuggestionsFromTheLocalModel() {
        // Map<| in a project whose class path holds every class
        Project project = mock(Project.class);
        JavaPsiFacade facade = mock(JavaPsiFacade.class);
        PsiClass found = mock(PsiClass.class);
        // Every class name resolves to a class, so each candidate type argument counts as on the
        // class path.
        when(facade.findClass(anyString(), any())).thenReturn(found);
        // The facade is served through the project's getService, so code that looks JavaPsiFacade
        // up as a project service gets this mock.
        when(project.getService(JavaPsiFacade.class)).thenReturn(facade);
        PsiClass map = psiClass("java.util.Map");
        when(map.getName()).thenReturn("Map");
        when(map.getProject()).thenReturn(project);
        JavaResolveResult resolved = mock(JavaResolveResult.class);
        when(resolved.isValidResult()).thenReturn(true);
        when(resolved.getElement()).thenReturn(map);
        PsiJavaCodeReferenceElement reference = mock(PsiJavaCodeReferenceElement.class);
        when(reference.advancedResolve(true)).thenReturn(resolved);
        PsiReferenceParameterList arguments = mock(PsiReferenceParameterList.class);
        when(arguments.getTypeArguments()).thenReturn(new PsiType[0]);
        // Parent chain from the caret: identifier, an empty type argument list, then a reference
        // that resolves validly to Map.
        when(arguments.getParent()).thenReturn(reference);
        PsiIdentifier position = mock(PsiIdentifier.class);
        when(position.getParent()).thenReturn(arguments);
        PsiJavaFile file = mock(PsiJavaFile.class);
        when(file.getProject()).thenReturn(project);
        CompletionParameters parameters = new CompletionParameters(position, file, CompletionType.BASIC, 0, 1, mock(Editor.class));
        CompletionContributor typeArguments = (CompletionContributor) ExtensionPointName.create("com.intellij.completion.contributor").getExtensionList().stream()
                .filter(c -> c.getClass().getSimpleName().equals("TypeParameterCompletionContributor")).findFirst().orElseThrow();
        List<String> passed = new ArrayList<>();
        typeArguments.fillCompletionVariants(parameters, resultSet(passed, new CamelHumpMatcher("", false)));
        // For Map with no arguments typed yet, exactly three suggestions pass, in this order, each
        // completing both arguments and the closing bracket.
        assertEquals(List.of("String, Object>", "String, String>", "String, Integer>"), passed);
    }
}
