package com.obrolin.intellij.kotlin;

import com.intellij.codeInsight.completion.*;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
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
import com.obrolin.intellij.common.core.TestIde;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import org.jetbrains.kotlin.idea.KotlinFileType;
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.UIdentifier;
import org.jetbrains.uast.UQualifiedReferenceExpression;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.kotlin.KotlinUSimpleReferenceExpression;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.MockedStatic;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.Mockito.*;

/** Kotlin's jobs through the classes obrolin-kotlin.xml joins; Kotlin PSI and UAST are mocked. */
public class KotlinJobsTest {
    private static final long WAIT = 10_000;

    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
        assertNotNull(TestIde.awaitEvent("heartbeat", WAIT));
    }

    private static PsiType type(String name) {
        PsiType type = mock(PsiType.class);
        when(type.getCanonicalText()).thenReturn(name);
        when(type.getPresentableText()).thenReturn(name.substring(name.lastIndexOf('.') + 1));
        return type;
    }

    /** A public method without parameters, as the Kotlin plug-in's completion offers it. */
    private static PsiMethod method(String name, String returnType) {
        PsiMethod method = mock(PsiMethod.class);
        when(method.getName()).thenReturn(name);
        when(method.isValid()).thenReturn(true);
        when(method.getProject()).thenReturn(TestIde.project);
        PsiType type = type(returnType);
        when(method.getReturnType()).thenReturn(type);
        PsiParameterList parameters = mock(PsiParameterList.class);
        when(parameters.getParameters()).thenReturn(new PsiParameter[0]);
        when(method.getParameterList()).thenReturn(parameters);
        return method;
    }

    private static LookupElement item(String name, String returnType) {
        return LookupElementBuilder.create(method(name, returnType), name);
    }

    @Test
    public void serverRankedMethodsAfterDot() throws Exception {
        // val prices: java.util.Map<String, Int> = ...; prices.|
        PsiElement position = mock(PsiElement.class);
        PsiElement dot = mock(PsiElement.class);
        when(dot.getText()).thenReturn(".");
        when(dot.getTextLength()).thenReturn(1);
        when(position.getPrevSibling()).thenReturn(dot);
        KtDotQualifiedExpression qualified = mock(KtDotQualifiedExpression.class);
        when(position.getParent()).thenReturn(qualified);
        when(position.isValid()).thenReturn(true);
        when(position.getProject()).thenReturn(TestIde.project);
        PsiFile file = mock(PsiFile.class);
        when(file.getFileType()).thenReturn(KotlinFileType.INSTANCE);
        when(file.getProject()).thenReturn(TestIde.project);
        UIdentifier identifier = mock(UIdentifier.class);
        KotlinUSimpleReferenceExpression reference = mock(KotlinUSimpleReferenceExpression.class);
        UQualifiedReferenceExpression pricesDot = mock(UQualifiedReferenceExpression.class);
        UExpression prices = mock(UExpression.class);
        when(identifier.getUastParent()).thenReturn(reference);
        when(reference.getUastParent()).thenReturn(pricesDot);
        when(pricesDot.getReceiver()).thenReturn(prices);
        PsiType mapType = type("java.util.Map");
        when(prices.getExpressionType()).thenReturn(mapType);

        CompletionContributor contributor = (CompletionContributor) ExtensionPointName.create("com.intellij.completion.contributor").getExtensionList().stream()
                .filter(c -> c.getClass().getName().equals("com.obrolin.intellij.kotlin.completion.method.MethodsCompletionContributor")).findFirst().orElseThrow();
        CompletionParameters parameters = new CompletionParameters(position, file, CompletionType.BASIC, 0, 1, mock(Editor.class));
        // the Kotlin plug-in's own items: the server ranks put, get, containsKey, keySet, values, entrySet
        List<LookupElement> platform = List.of(item("hashCode", "int"), new JavaMethodCallElement(method("get", "demo.Price")), item("entrySet", "java.util.Set"), item("put", "V"));
        List<LookupElement> passed = new ArrayList<>();
        try (MockedStatic<UastContextKt> uast = mockStatic(UastContextKt.class)) {
            uast.when(() -> UastContextKt.toUElement(position)).thenReturn(identifier);
            // the first call sends the query (1 ms is waited), later ones find the answer in the cache
            for (long end = System.currentTimeMillis() + WAIT; passed.stream().noneMatch(KotlinJobsTest::promoted) && System.currentTimeMillis() < end; Thread.sleep(100)) {
                passed.clear();
                contributor.fillCompletionVariants(parameters, resultSet(passed, platform));
            }
        }
        assertTrue(TestIde.server.await(r -> r.startsWith("POST /api/assistant/localcompletion/method") && r.contains("\"java.util.Map\""), WAIT) != null);
        List<String> order = new ArrayList<>();
        passed.forEach(e -> order.add(e.getLookupString() + (promoted(e) ? "*" : "")));
        assertEquals(List.of("get*", "put*", "hashCode", "entrySet"), order);
        LookupElement put = passed.get(1), get = passed.get(0);
        assertTrue(priority(put) > priority(get));
        LookupElementPresentation presentation = new LookupElementPresentation();
        put.renderElement(presentation);
        assertSame(ObrolinIcons.OBROLIN_BLUE, presentation.getIcon());
        assertTrue(presentation.getTailText(), presentation.getTailText().matches(" \\d+%"));
        // choosing get prefetches the methods of what it returns
        PsiFile kotlinFile = mock(PsiFile.class);
        when(kotlinFile.getProject()).thenReturn(TestIde.project);
        get.handleInsert(new InsertionContext(null, '\n', kotlinFile, mock(Editor.class)));
        assertNotNull("no prefetch on insert", TestIde.server.await(r -> r.startsWith("POST /api/assistant/localcompletion/method") && r.contains("\"demo.Price\""), WAIT));
    }

    private static boolean promoted(LookupElement e) {
        return priority(e) != null;
    }

    /** The Obrolin priority on the item or an item it decorates. */
    private static Double priority(LookupElement e) {
        for (; e != null; e = e instanceof LookupElementDecorator ? ((LookupElementDecorator<?>) e).getDelegate() : null) {
            if (e.getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY) != null) return e.getCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY);
        }
        return null;
    }

    /** The IDE's result set; its remaining contributors give the Kotlin plug-in's items. */
    private static CompletionResultSet resultSet(List<LookupElement> passed, List<LookupElement> platform) {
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
                platform.forEach(item -> consumer.consume(CompletionResult.wrap(item, matcher, CompletionSorter.emptySorter())));
            }
        };
    }

    @Test
    public void prefetchOnCaretMoveInKotlinEditor() {
        // val invoice = repository.latest()  -- the caret passes over latest(), which returns demo.Invoice
        PsiMethod latest = method("latest", "demo.Invoice");
        PsiReference reference = mock(PsiReference.class);
        when(reference.resolve()).thenReturn(latest);
        PsiFile file = mock(PsiFile.class);
        when(file.getLanguage()).thenReturn(Language.findLanguageByID("kotlin"));
        when(file.findReferenceAt(30)).thenReturn(reference);
        Document document = mock(Document.class);
        when(document.getCharsSequence()).thenReturn("val invoice = repository.latest()");
        PsiDocumentManager documents = new PsiDocumentManager() {
            @Override
            public PsiFile getPsiFile(Document d) {
                return d == document ? file : null;
            }
        };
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
        assertNotNull("no prefetch", TestIde.server.await(r -> r.startsWith("POST /api/assistant/localcompletion/method") && r.contains("\"demo.Invoice\""), WAIT));
    }
}
