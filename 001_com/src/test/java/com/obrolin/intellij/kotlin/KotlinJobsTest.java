/*
 * Tests of the Kotlin method completion and prefetch, with Kotlin PSI and UAST built from mocks. A
 * class-wide project mock hands the real test project everything except three services: the Java
 * class lookup, the type factory and the context helper. afterDot builds the position after a dot
 * and records its UAST identifier in a shared map. complete then reruns the registered
 * contributor, with toUElement statically mocked to read that map, until the expected item carries
 * an Obrolin priority. Checks read that priority, the rendered presentation, and the requests and
 * events recorded by the test server.
 */
package com.obrolin.intellij.kotlin;

import com.intellij.codeInsight.completion.*;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.*;
import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.core.TestIde;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.xref.Type;
import com.obrolin.intellij.lean.xref.XRefItem;
import org.jetbrains.kotlin.idea.KotlinFileType;
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.UIdentifier;
import org.jetbrains.uast.UQualifiedReferenceExpression;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.kotlin.KotlinUSimpleReferenceExpression;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import javax.swing.JList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.*;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.Mockito.*;

/** Kotlin's jobs through the classes obrolin-kotlin.xml joins; Kotlin PSI and UAST are mocked. */
public class KotlinJobsTest {
    /**
     * Upper bound in milliseconds for each wait on the server and for the retry loop in
     * complete().
     */
    private static final long WAIT = 10_000;

    /** The open project, with what the stand-in has no index for: Java classes and types, and the locals at the caret. */
    private static Project project;

    /**
     * Waits for the heartbeat event, then wires the project mock used by afterDot. The PrintStream
     * mock has println() and println(String x), which the System test reads back.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
        assertNotNull(TestIde.awaitEvent("heartbeat", WAIT));
        project = mock(Project.class, delegatesTo(TestIde.project));
        JavaPsiFacade facade = mock(JavaPsiFacade.class);
        PsiClass printStream = mock(PsiClass.class);
        PsiMethod[] println = {method("println", "void"), method("println", "void", "x", "java.lang.String")};
        when(printStream.findMethodsByName("println", false)).thenReturn(println);
        when(facade.findClass(eq("java.io.PrintStream"), any())).thenReturn(printStream);
        // doReturn is used because when(project.getService(...)) would first call the method,
        // which the mock hands on to the real project.
        doReturn(facade).when(project).getService(JavaPsiFacade.class);
        PsiElementFactory factory = mock(PsiElementFactory.class);
        // Any class name gets a fresh class-type mock, so every fully qualified name resolves to
        // some type.
        when(factory.createTypeByFQClassName(anyString())).thenAnswer(i -> type(i.getArgument(0)));
        doReturn(factory).when(project).getService(PsiElementFactory.class);
        // val names: java.util.Collection<String> = ... is in scope (the context collector walks Java PSI only)
        InvocationContextHelper contexts = mock(InvocationContextHelper.class, CALLS_REAL_METHODS);
        Type collection = new Type("java.util.Collection");
        XRefItem names = new XRefItem("Collection", "java.util.Collection", null, "names", null, collection, false, true);
        // Builds a new context on each call, with names both in the variable list and in the
        // by-type map under Collection, using new lists each time.
        doAnswer(i -> {
            InvocationContext context = contexts.duplicate(InvocationContext.EMPTY_CONTEXT);
            context.withVariables(new ArrayList<>(List.of(names)));
            context.addVariablesByType(Map.of(collection, new ArrayList<>(List.of(names))));
            return context;
        }).when(contexts).get(any(), anyBoolean());
        doReturn(contexts).when(project).getService(InvocationContextHelper.class);
    }

    private static PsiClassType type(String name) {
        // CALLS_REAL_METHODS makes unstubbed calls run the real ones, so stubs go through doReturn
        // to avoid calling them while stubbing.
        PsiClassType type = mock(PsiClassType.class, CALLS_REAL_METHODS);
        doReturn(name).when(type).getCanonicalText();
        // Text after the last dot: "java.util.Map" gives "Map", and "V" gives "V" because
        // lastIndexOf returns -1 and the substring starts at 0.
        doReturn(name.substring(name.lastIndexOf('.') + 1)).when(type).getPresentableText();
        doReturn(new PsiType[0]).when(type).getParameters();
        return type;
    }

    /** A public method with the parameters (name, type, ...), as the Kotlin plug-in's completion offers it. */
    private static PsiMethod method(String name, String returnType, String... parameter) {
        // Parameters come in (name, type) pairs, so the count is half the varargs length and an
        // unpaired last name is dropped; ("x", "java.lang.String") gives one parameter x of type
        // String.
        PsiMethod method = mock(PsiMethod.class);
        when(method.getName()).thenReturn(name);
        when(method.isValid()).thenReturn(true);
        when(method.getProject()).thenReturn(TestIde.project);
        PsiType type = type(returnType);
        when(method.getReturnType()).thenReturn(type);
        PsiParameter[] parameters = new PsiParameter[parameter.length / 2];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = mock(PsiParameter.class);
            when(parameters[i].getName()).thenReturn(parameter[2 * i]);
            PsiType parameterType = type(parameter[2 * i + 1]);
            when(parameters[i].getType()).thenReturn(parameterType);
        }
        PsiParameterList list = mock(PsiParameterList.class);
        when(list.getParameters()).thenReturn(parameters);
        when(list.getParametersCount()).thenReturn(parameters.length);
        when(method.getParameterList()).thenReturn(list);
        return method;
    }

    /**
     * The lookup string is the method name and the lookup object is the mocked method.
     */
    private static LookupElement item(String name, String returnType, String... parameter) {
        return LookupElementBuilder.create(method(name, returnType, parameter), name);
    }

    /** "receiver." in a Kotlin file, where the receiver has the type (UAST gives it). */
    private static CompletionParameters afterDot(String receiverType, Editor editor) {
        // Sets up two chains: position, then dot, inside a KtDotQualifiedExpression in a Kotlin
        // file; and identifier, then reference, then qualified expression, then receiver, whose
        // expression type is the given class.
        PsiElement position = mock(PsiElement.class);
        PsiElement dot = mock(PsiElement.class);
        when(dot.getText()).thenReturn(".");
        when(dot.getTextLength()).thenReturn(1);
        when(position.getPrevSibling()).thenReturn(dot);
        KtDotQualifiedExpression qualified = mock(KtDotQualifiedExpression.class);
        when(position.getParent()).thenReturn(qualified);
        when(position.isValid()).thenReturn(true);
        when(position.getProject()).thenReturn(project);
        PsiFile file = mock(PsiFile.class);
        when(file.getFileType()).thenReturn(KotlinFileType.INSTANCE);
        when(file.getProject()).thenReturn(project);
        UIdentifier identifier = mock(UIdentifier.class);
        KotlinUSimpleReferenceExpression reference = mock(KotlinUSimpleReferenceExpression.class);
        UQualifiedReferenceExpression receiverDot = mock(UQualifiedReferenceExpression.class);
        UExpression receiver = mock(UExpression.class);
        when(identifier.getUastParent()).thenReturn(reference);
        when(reference.getUastParent()).thenReturn(receiverDot);
        when(receiverDot.getReceiver()).thenReturn(receiver);
        PsiType type = type(receiverType);
        when(receiver.getExpressionType()).thenReturn(type);
        // Records the position-to-identifier link that the static toUElement mock in complete()
        // reads.
        UAST.put(position, identifier);
        return new CompletionParameters(position, file, CompletionType.BASIC, 0, 1, editor);
    }

    /**
     * Shared by every test; entries are only added, one per afterDot call, keyed by mock identity.
     */
    private static final Map<PsiElement, UIdentifier> UAST = new ConcurrentHashMap<>();

    /** Completes with the platform's items until one passed item has the lookup string (the popup waits only a moment for the server). */
    private static List<LookupElement> complete(CompletionParameters parameters, List<LookupElement> platform, String expected) throws InterruptedException {
        // Picks the contributor by fully qualified class name; orElseThrow fails the test if it is
        // not registered.
        CompletionContributor contributor = (CompletionContributor) ExtensionPointName.create("com.intellij.completion.contributor").getExtensionList().stream()
                .filter(c -> c.getClass().getName().equals("com.obrolin.intellij.kotlin.completion.method.MethodsCompletionContributor")).findFirst().orElseThrow();
        List<LookupElement> passed = new ArrayList<>();
        try (MockedStatic<UastContextKt> uast = mockStatic(UastContextKt.class)) {
            // Any element not recorded through afterDot maps to null.
            uast.when(() -> UastContextKt.toUElement(any())).thenAnswer(i -> UAST.get(i.getArgument(0)));
            // the first call sends the query, later ones find the answer in the cache
            for (long end = System.currentTimeMillis() + WAIT; passed.stream().noneMatch(e -> e.getLookupString().equals(expected) && promoted(e)) && System.currentTimeMillis() < end; Thread.sleep(100)) {
                passed.clear();
                contributor.fillCompletionVariants(parameters, resultSet(passed, platform));
            }
        }
        return passed;
    }

    /**
     * The lookup string in passed order, with "*" appended when the item has an Obrolin priority.
     */
    private static List<String> shown(List<LookupElement> passed) {
        List<String> shown = new ArrayList<>();
        passed.forEach(e -> shown.add(e.getLookupString() + (promoted(e) ? "*" : "")));
        return shown;
    }

    /**
     * On a java.util.Map receiver the server's ranking promotes get and put ahead of the
     * platform's remaining items, with put above get. Promoted items show the Obrolin icon and a
     * percentage tail, and inserting get prefetches the methods of its return type, demo.Price.
     */
    @Test
    public void serverRankedMethodsAfterDot() throws Exception {
        // val prices: java.util.Map<String, Int> = ...; prices.|
        // the Kotlin plug-in's own items: the server ranks put, get, containsKey, keySet, values, entrySet
        List<LookupElement> platform = List.of(item("hashCode", "int"), new JavaMethodCallElement(method("get", "demo.Price")), item("entrySet", "java.util.Set"), item("put", "V"));
        List<LookupElement> passed = complete(afterDot("java.util.Map", mock(Editor.class)), platform, "put");
        assertTrue(TestIde.server.await(r -> r.startsWith("POST /api/assistant/localcompletion/method") && r.contains("\"java.util.Map\""), WAIT) != null);
        assertEquals(List.of("get*", "put*", "hashCode", "entrySet"), shown(passed));
        LookupElement put = passed.get(1), get = passed.get(0);
        assertTrue(priority(put) > priority(get));
        LookupElementPresentation presentation = new LookupElementPresentation();
        put.renderElement(presentation);
        assertSame(ObrolinIcons.OBROLIN_BLUE, presentation.getIcon());
        // The tail is a space, digits and a percent sign, such as " 87%".
        assertTrue(presentation.getTailText(), presentation.getTailText().matches(" \\d+%"));
        // choosing get prefetches the methods of what it returns
        PsiFile kotlinFile = mock(PsiFile.class);
        when(kotlinFile.getProject()).thenReturn(TestIde.project);
        // Inserting with '\n' as the completion character is what triggers the prefetch;
        // demo.Price is the return type of the mocked get.
        get.handleInsert(new InsertionContext(null, '\n', kotlinFile, mock(Editor.class)));
        assertNotNull("no prefetch on insert", TestIde.server.await(r -> r.startsWith("POST /api/assistant/localcompletion/method") && r.contains("\"demo.Price\""), WAIT));
    }

    /**
     * With names: Collection in scope, addAll on a List gets a bound variant addAll(names) priced
     * exactly 5.0 above addAll. Choosing it in the open lookup must report boundCompletionSelected
     * and boundMethodCompletion events for KOTLIN.
     */
    @Test
    public void boundVariantIsOfferedAndItsSelectionReported() throws Exception {
        // val recent: java.util.List<String> = ...; recent.|   -- with names: Collection<String> in scope
        Editor editor = mock(Editor.class);
        LookupImpl lookup = mock(LookupImpl.class);
        List<LookupElement> passed;
        // Only getActiveLookup(editor) is stubbed, so the contributor finds a lookup it can attach
        // its listener to while completing.
        try (MockedStatic<LookupManager> lookups = mockStatic(LookupManager.class, CALLS_REAL_METHODS)) {
            lookups.when(() -> LookupManager.getActiveLookup(editor)).thenReturn(lookup);
            passed = complete(afterDot("java.util.List", editor), List.of(item("size", "int"), item("addAll", "boolean", "c", "java.util.Collection")), "addAll(names)");
        }
        assertEquals(List.of("size*", "addAll*", "addAll(names)*"), shown(passed));
        LookupElement addAll = passed.get(1), bound = passed.get(2);
        assertEquals(priority(addAll) + 5.0, priority(bound), 0.0);
        assertTrue(ObrolinLookupElementBase.isBoundMethodCompletion(bound));
        // the user picks the bound variant in the open list: the listener the contributor attached reports it
        ArgumentCaptor<LookupListener> listener = ArgumentCaptor.forClass(LookupListener.class);
        // atLeastOnce because complete() may fill several times; the captor's value is the last
        // listener attached.
        verify(lookup, atLeastOnce()).addLookupListener(listener.capture());
        JList<LookupElement> list = new JList<>(passed.toArray(new LookupElement[0]));
        // Index 2 is the bound variant, so the list selection agrees with the event's item.
        list.setSelectedIndex(2);
        when(lookup.getList()).thenReturn(list);
        LookupEvent selected = mock(LookupEvent.class);
        when(selected.getLookup()).thenReturn(lookup);
        when(selected.getItem()).thenReturn(bound);
        listener.getValue().itemSelected(selected);
        assertNotNull(TestIde.awaitEvent("autoCompletePopupStatistics", WAIT, "\"boundCompletionSelected\":true", "\"java.util.List\"", "\"KOTLIN\""));
        assertNotNull(TestIde.awaitEvent("localCompletionMenuSelection", WAIT, "\"boundMethodCompletion\":true", "\"java.util.List\"", "\"KOTLIN\""));
    }

    /**
     * On java.lang.System only the out.println item is passed, with the maximum Double priority.
     * It is rendered with the tail "(String x)" and carries the parameter name x of the second
     * println mock.
     */
    @Test
    public void outPrintlnForSystem() throws Exception {
        // System.|   -- the server knows no methods of java.lang.System
        List<LookupElement> passed = complete(afterDot("java.lang.System", mock(Editor.class)), List.of(item("getProperty", "java.lang.String")), "out.println");
        assertEquals(List.of("out.println*"), shown(passed));
        assertEquals(Double.MAX_VALUE, priority(passed.get(0)), 0.0);
        LookupElementPresentation presentation = new LookupElementPresentation();
        passed.get(0).renderElement(presentation);
        assertEquals("(String x)", presentation.getTailText());
        assertEquals("x", ((PsiMethod) passed.get(0).getPsiElement()).getParameterList().getParameters()[0].getName());
    }

    /**
     * True when the Obrolin priority is set; the shown() marker and the loop in complete() both
     * use this.
     */
    private static boolean promoted(LookupElement e) {
        return priority(e) != null;
    }

    /** The Obrolin priority, as ObrolinPriorityWeigher reads it. */
    private static Double priority(LookupElement e) {
        return e.getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY);
    }

    /** The IDE's result set; its remaining contributors give the Kotlin plug-in's items. */
    private static CompletionResultSet resultSet(List<LookupElement> passed, List<LookupElement> platform) {
        // A camel-hump matcher with an empty prefix that is never replaced, because
        // withPrefixMatcher below returns this same set.
        PrefixMatcher matcher = new com.intellij.codeInsight.completion.impl.CamelHumpMatcher("", false);
        return new CompletionResultSet(matcher, r -> passed.add(r.getLookupElement()), null) {
            @Override
            public void addElement(LookupElement element) {
                passResult(CompletionResult.wrap(element, matcher, CompletionSorter.emptySorter()));
            }

            @Override
            public CompletionResultSet withPrefixMatcher(PrefixMatcher prefixMatcher) {
                return this;
            }

            @Override
            public void runRemainingContributors(CompletionParameters parameters, com.intellij.util.Consumer<? super CompletionResult> consumer, boolean stop) {
                // Passes the given platform elements themselves, so checks on the passed list see
                // whatever the contributor did to them.
                platform.forEach(item -> consumer.consume(CompletionResult.wrap(item, matcher, CompletionSorter.emptySorter())));
            }
        };
    }

    /**
     * A caret move in a Kotlin document should prefetch the methods of demo.Invoice, the return
     * type that latest() resolves to.
     */
    @Test
    public void prefetchOnCaretMoveInKotlinEditor() {
        // val invoice = repository.latest()  -- the caret passes over latest(), which returns demo.Invoice
        PsiMethod latest = method("latest", "demo.Invoice");
        PsiReference reference = mock(PsiReference.class);
        when(reference.resolve()).thenReturn(latest);
        PsiFile file = mock(PsiFile.class);
        when(file.getLanguage()).thenReturn(Language.findLanguageByID("kotlin"));
        // The caret goes to offset 31, the '(' after latest; the reference is stubbed at 30, the
        // final 't' of latest, the character just before the caret.
        when(file.findReferenceAt(30)).thenReturn(reference);
        Document document = mock(Document.class);
        when(document.getCharsSequence()).thenReturn("val invoice = repository.latest()");
        // Maps only this document to the mocked Kotlin file and any other document to null.
        PsiDocumentManager documents = new PsiDocumentManager() {
            @Override
            public PsiFile getPsiFile(Document d) {
                return d == document ? file : null;
            }
        };
        // A local delegating project, separate from the class-wide one, whose only override is the
        // document manager.
        Project project = mock(Project.class, delegatesTo(TestIde.project));
        doReturn(documents).when(project).getService(PsiDocumentManager.class);
        Editor editor = mock(Editor.class);
        when(editor.getProject()).thenReturn(project);
        when(editor.getDocument()).thenReturn(document);
        LogicalPosition position = new LogicalPosition(0, 31);
        when(editor.logicalPositionToOffset(position)).thenReturn(31);
        CaretEvent event = mock(CaretEvent.class);
        when(event.getEditor()).thenReturn(editor);
        when(event.getNewPosition()).thenReturn(position);

        ((CaretListener) EditorFactory.getInstance().getEventMulticaster()).caretPositionChanged(event);
        // The request body must name demo.Invoice, the return type of the resolved method.
        assertNotNull("no prefetch", TestIde.server.await(r -> r.startsWith("POST /api/assistant/localcompletion/method") && r.contains("\"demo.Invoice\""), WAIT));
    }
}
