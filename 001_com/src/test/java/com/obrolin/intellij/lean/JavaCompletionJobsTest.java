/*
 * Drives the plug-in's Java completion contributors, found through the platform's completion
 * extension point, over hand-built PSI trees whose elements are Mockito mocks that answer
 * validity, project, language, parent and user data. start() boots TestIde once and wraps its
 * project so that JavaPsiFacade and PsiElementFactory turn any qualified name into a fresh mock
 * class or type. Each test builds a Code tree (class demo.Main with field items and method run()
 * holding locals names and recent), adds the element at the caret for its case, and calls
 * complete(). complete() reruns the contributor until an expected item shows up, because the
 * server's answers arrive asynchronously. Other tests check the requests that reach
 * TestIde.server, or the hit and miss counts in ContextCacheStatsService.
 */
package com.obrolin.intellij.lean;

import com.intellij.codeInsight.completion.*;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.VariableLookupItem;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.*;
import com.intellij.psi.impl.source.tree.java.PsiIfStatementImpl;
import com.intellij.psi.util.MethodSignatureBackedByPsiMethod;
import com.intellij.util.Consumer;
import com.obrolin.intellij.common.completion.ContextCacheStatsService;
import com.obrolin.intellij.common.core.TestIde;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.local.LocalModel;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

/** The Java assistant's completion jobs, through the contributors plugin.xml registers; PSI is mocked. */
public class JavaCompletionJobsTest {
    /**
     * Upper bound in milliseconds for every wait here: the heartbeat, awaited server requests and
     * the completion retry loop.
     */
    private static final long WAIT = 10_000;
    /** The open project, whose class path holds every class. */
    private static Project project;

    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
        // Setup fails unless the IDE reports a heartbeat within WAIT, so no test runs before the
        // IDE is up.
        assertNotNull(TestIde.awaitEvent("heartbeat", WAIT));
        // delegatesTo forwards every call that is not stubbed to the real TestIde project, so only
        // the three service lookups stubbed below change.
        project = mock(Project.class, delegatesTo(TestIde.project));
        JavaPsiFacade facade = mock(JavaPsiFacade.class);
        // Any name resolves, and each lookup builds a new mock, so two lookups of the same name
        // give different objects.
        when(facade.findClass(anyString(), any())).thenAnswer(i -> psiClass(i.getArgument(0)));
        // doReturn is needed because when(project.getService(...)) would call through to the
        // delegate while stubbing.
        doReturn(facade).when(project).getService(JavaPsiFacade.class);
        PsiElementFactory factory = mock(PsiElementFactory.class);
        when(factory.createTypeByFQClassName(anyString())).thenAnswer(i -> type(i.getArgument(0)));
        doReturn(factory).when(project).getService(PsiElementFactory.class);
    }

    /** A Java PSI element under the parent: valid, in the project, keeping its user data. */
    private static <T extends PsiElement> T psi(Class<T> type, PsiElement parent) {
        // ConcurrentHashMap accepts no null values, which is why a put of null below removes the
        // entry instead of storing it.
        Map<Object, Object> data = new ConcurrentHashMap<>();
        // The answer dispatches on the method name; a later when() stub on the returned mock takes
        // precedence over it for that one method.
        return mock(type, i -> {
            switch (i.getMethod().getName()) {
                case "isValid": return true;
                case "getProject": return project;
                case "getLanguage": return JavaLanguage.INSTANCE;
                // getParent and getContext both give the parent, so an upward walk works whichever
                // of the two it uses; a null parent makes the element a root.
                case "getParent": case "getContext": return parent;
                case "getUserData": case "getCopyableUserData": return data.get(i.getArgument(0));
                case "putUserData": case "putCopyableUserData":
                    if (i.getArgument(1) == null) data.remove(i.getArgument(0)); else data.put(i.getArgument(0), i.getArgument(1));
                    return null;
                // Every other call gets Mockito's defaults: null for objects, zero, false, or an
                // empty collection or array.
                default: return RETURNS_DEFAULTS.answer(i);
            }
        });
    }

    /**
     * CALLS_REAL_METHODS lets PsiClassType's concrete methods run on top of these stubs, and
     * doReturn avoids calling the real methods while stubbing. The presentable text is the part
     * after the last dot, e.g. "java.util.List" gives "List". A name without a dot gives -1 + 1 =
     * 0, so the whole name is kept. resolve() builds a new class on each call.
     */
    private static PsiClassType type(String fqn) {
        PsiClassType type = mock(PsiClassType.class, CALLS_REAL_METHODS);
        doReturn(fqn).when(type).getCanonicalText();
        doReturn(fqn.substring(fqn.lastIndexOf('.') + 1)).when(type).getPresentableText();
        doReturn(true).when(type).isValid();
        doReturn(new PsiType[0]).when(type).getParameters();
        doAnswer(i -> psiClass(fqn)).when(type).resolve();
        return type;
    }

    /**
     * A root class with no supertypes, fields or methods, so any walk over its hierarchy or
     * members ends at once; callers override getAllFields or the methods where a case needs them.
     */
    private static PsiClass psiClass(String fqn) {
        PsiClass c = psi(PsiClass.class, null);
        when(c.getQualifiedName()).thenReturn(fqn);
        when(c.getName()).thenReturn(fqn.substring(fqn.lastIndexOf('.') + 1));
        when(c.getExtendsListTypes()).thenReturn(new PsiClassType[0]);
        when(c.getImplementsListTypes()).thenReturn(new PsiClassType[0]);
        when(c.getAllFields()).thenReturn(new PsiField[0]);
        when(c.getMethods()).thenReturn(new PsiMethod[0]);
        when(c.findMethodsByName(anyString(), anyBoolean())).thenReturn(new PsiMethod[0]);
        return c;
    }

    /**
     * Gives the variable a name, a type built by type() and a name identifier whose text is that
     * name, so both the variable and its identifier report the name.
     */
    private static <T extends PsiVariable> T variable(Class<T> kind, PsiElement parent, String name, String fqn) {
        T v = psi(kind, parent);
        PsiClassType type = type(fqn);
        when(v.getName()).thenReturn(name);
        when(v.getType()).thenReturn(type);
        PsiIdentifier identifier = psi(PsiIdentifier.class, v);
        when(identifier.getText()).thenReturn(name);
        when(v.getNameIdentifier()).thenReturn(identifier);
        // accept() hands a field to visitField and every other kind to visitLocalVariable, so
        // visitor-based code sees the variable with its real kind.
        doAnswer(i -> {
            if (v instanceof PsiField) i.<JavaElementVisitor>getArgument(0).visitField((PsiField) v);
            else i.<JavaElementVisitor>getArgument(0).visitLocalVariable((PsiLocalVariable) v);
            return null;
        }).when(v).accept(any(JavaElementVisitor.class));
        return v;
    }

    /** class demo.Main { List items; List run() { Collection names = ...; List recent = ...; | } } */
    private static final class Code {
        /**
         * The file is the root of the tree; the constructor makes it main's parent, because
         * psiClass() left main without one.
         */
        final PsiJavaFile file = psi(PsiJavaFile.class, null);
        final PsiClass main = psiClass("demo.Main");
        final PsiField items = variable(PsiField.class, main, "items", "java.util.List");
        final PsiMethod run = psi(PsiMethod.class, main);
        final PsiCodeBlock body = psi(PsiCodeBlock.class, run);
        final PsiLocalVariable names = variable(PsiLocalVariable.class, body, "names", "java.util.Collection");
        final PsiLocalVariable recent = variable(PsiLocalVariable.class, body, "recent", "java.util.List");
        /**
         * Deep stubs let a chain such as editor.getDocument().getText(...) be stubbed without
         * mocking each step.
         */
        final Editor editor = mock(Editor.class, RETURNS_DEEP_STUBS);

        Code() {
            when(main.getParent()).thenReturn(file);
            when(main.getAllFields()).thenReturn(new PsiField[]{items});
            when(file.getProject()).thenReturn(project);
            when(editor.getProject()).thenReturn(project);
            // Any text range of the document reads as an empty string.
            when(editor.getDocument().getText(any())).thenReturn("");
            when(run.getName()).thenReturn("run");
            when(run.getContainingClass()).thenReturn(main);
            PsiClassType list = type("java.util.List");
            when(run.getReturnType()).thenReturn(list);
            PsiTypeElement returnType = psi(PsiTypeElement.class, run);
            when(returnType.getType()).thenReturn(list);
            when(run.getReturnTypeElement()).thenReturn(returnType);
            PsiParameterList parameters = psi(PsiParameterList.class, run);
            when(parameters.getParameters()).thenReturn(new PsiParameter[0]);
            when(run.getParameterList()).thenReturn(parameters);
            when(run.getBody()).thenReturn(body);
            when(run.getTextLength()).thenReturn(100);
            // The visitor sees names first, then recent; that order is the order of getVariables()
            // in the context test.
            doAnswer(i -> {
                i.<JavaElementVisitor>getArgument(0).visitLocalVariable(names);
                i.<JavaElementVisitor>getArgument(0).visitLocalVariable(recent);
                return null;
            }).when(run).accept(any());
        }

        /** "items." in the body, completed at the returned identifier. */
        PsiIdentifier afterItemsDot() {
            // Builds "items.|": the qualifier resolves to the field items and doubles as its own
            // reference, and the caret identifier comes after a one-character "." token.
            PsiReferenceExpression reference = psi(PsiReferenceExpression.class, body);
            PsiReferenceExpression qualifier = psi(PsiReferenceExpression.class, reference);
            when(qualifier.resolve()).thenReturn(items);
            when(qualifier.getReference()).thenReturn(qualifier);
            when(reference.getQualifierExpression()).thenReturn(qualifier);
            when(reference.getFirstChild()).thenReturn(qualifier);
            PsiJavaToken dot = psi(PsiJavaToken.class, reference);
            when(dot.getText()).thenReturn(".");
            when(dot.getTextLength()).thenReturn(1);
            PsiIdentifier position = psi(PsiIdentifier.class, reference);
            when(position.getPrevSibling()).thenReturn(dot);
            // Empty text means nothing is typed after the dot.
            when(position.getText()).thenReturn("");
            return position;
        }

        CompletionParameters at(PsiElement position) {
            // Basic completion, invocation count 1, with the caret at offset 60 in the file.
            return new CompletionParameters(position, file, CompletionType.BASIC, 60, 1, editor);
        }
    }

    /**
     * Picks the contributor registered in plugin.xml whose class lies under the plug-in's lean
     * package and has this simple name; orElseThrow fails the test when none is registered. The
     * extension list is read again on each call.
     */
    private static CompletionContributor contributor(String name) {
        return (CompletionContributor) ExtensionPointName.create("com.intellij.completion.contributor").getExtensionList().stream()
                .filter(c -> c.getClass().getName().startsWith("com.obrolin.intellij.lean.") && c.getClass().getSimpleName().equals(name)).findFirst().orElseThrow();
    }

    /** The IDE's result set; its remaining contributors give the platform's items. */
    private static CompletionResultSet resultSet(List<LookupElement> passed, PrefixMatcher matcher, LookupElement... platformItems) {
        // The consumer lambda is where passResult ends up, so every result that passes the matcher
        // is recorded in passed.
        return new CompletionResultSet(matcher, r -> passed.add(r.getLookupElement()), null) {
            @Override
            public void addElement(LookupElement element) {
                // wrap gives null when the matcher rejects the lookup string, so a rejected item
                // is dropped; with prefix "re", "recent" passes and "names" does not.
                CompletionResult matched = CompletionResult.wrap(element, matcher, CompletionSorter.emptySorter());
                if (matched != null) passResult(matched);
            }

            @Override
            public CompletionResultSet withPrefixMatcher(PrefixMatcher prefixMatcher) {
                // The narrower set shares the same passed list and platform items, so items a
                // contributor adds after changing the prefix land in the same output.
                return resultSet(passed, prefixMatcher, platformItems);
            }

            @Override
            public void runRemainingContributors(CompletionParameters parameters, Consumer<? super CompletionResult> consumer, boolean stop) {
                // Replays the platform items through this set's matcher to the contributor's
                // consumer, ignoring the parameters and the stop flag.
                for (LookupElement item : platformItems) {
                    CompletionResult matched = CompletionResult.wrap(item, matcher, CompletionSorter.emptySorter());
                    if (matched != null) consumer.consume(matched);
                }
            }
        };
    }

    /** Completes until the server's answer is in the plug-in's cache (the popup waits only a moment for it). */
    private static List<String> complete(String contributor, CompletionParameters parameters, Supplier<LookupElement[]> platform, String expected) throws InterruptedException {
        // An empty prefix makes the CamelHumpMatcher accept every item.
        return complete(contributor, parameters, "", platform, expected);
    }

    private static List<String> complete(String contributor, CompletionParameters parameters, String prefix, Supplier<LookupElement[]> platform, String expected) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // shown starts empty, so noneMatch holds and at least one round runs. The loop ends once a
        // shown string starts with expected, or after WAIT with 100 ms pauses between rounds.
        for (long end = System.currentTimeMillis() + WAIT; shown.stream().noneMatch(s -> s.startsWith(expected)) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            List<LookupElement> passed = new ArrayList<>();
            // Each round gets a fresh passed list and fresh platform items from the supplier, so
            // nothing carries over between rounds.
            contributor(contributor).fillCompletionVariants(parameters, resultSet(passed, new CamelHumpMatcher(prefix, false), platform.get()));
            // Only the last round's items are returned, even when expected never appeared, so a
            // failing assertion prints what was shown.
            shown.clear();
            for (LookupElement element : passed) {
                LookupElementPresentation presentation = new LookupElementPresentation();
                element.renderElement(presentation);
                // Each entry is the lookup string followed by the tail text, if there is one,
                // which is how the expected strings such as "addAll 42%" are built.
                shown.add(element.getLookupString() + (presentation.getTailText() == null ? "" : presentation.getTailText()));
            }
        }
        return shown;
    }

    @Test
    public void caretMovePrefetchesMethodCompletionsOfTheFieldAtTheCaret() {
        // the caret moves from the file's start to just after "home", a field of type File
        Code code = new Code();
        // The field home gets the type java.io.File, which the expected request names.
        PsiField home = variable(PsiField.class, code.main, "home", "java.io.File");
        PsiReferenceExpression reference = psi(PsiReferenceExpression.class, code.body);
        when(reference.resolve()).thenReturn(home);
        PsiIdentifier identifier = psi(PsiIdentifier.class, reference);
        // Every offset in the file finds an identifier whose reference resolves to home.
        when(code.file.findElementAt(anyInt())).thenReturn(identifier);
        // A partial PsiDocumentManager whose getPsiFile maps any document to this file, installed
        // as the project's service.
        PsiDocumentManager documents = mock(PsiDocumentManager.class, CALLS_REAL_METHODS);
        doReturn(code.file).when(documents).getPsiFile(any());
        doReturn(documents).when(project).getService(PsiDocumentManager.class);
        // The text is 41 characters long (13 + 11 + 13 + 4), so offset 41 is just after "home".
        when(code.editor.getDocument().getCharsSequence()).thenReturn("class Main { File home; List run() { home");
        LogicalPosition from = new LogicalPosition(0, 0), to = new LogicalPosition(0, 41);
        when(code.editor.logicalPositionToOffset(from)).thenReturn(0);
        when(code.editor.logicalPositionToOffset(to)).thenReturn(41);
        CaretEvent event = mock(CaretEvent.class);
        when(event.getEditor()).thenReturn(code.editor);
        when(event.getOldPosition()).thenReturn(from);
        when(event.getNewPosition()).thenReturn(to);

        ((CaretListener) EditorFactory.getInstance().getEventMulticaster()).caretPositionChanged(event);
        // Passes only on a method-completion request for java.io.File that carries "passive":true.
        assertNotNull("no prefetch", TestIde.server.await(r -> r.startsWith("POST /api/assistant/localcompletion/method")
                && r.contains("\"qualifiedClassName\":\"java.io.File\"") && r.contains("\"passive\":true"), WAIT));
    }

    @Test
    public void methodCompletionsAfterDotWithPercentagesAndBoundItem() throws Exception {
        Code code = new Code();
        // java.util.List here is a separate mock whose methods the two platform items wrap.
        PsiClass list = psiClass("java.util.List");
        Supplier<LookupElement[]> platform = () -> new LookupElement[]{
                LookupElementBuilder.create(method(list, "addAll", "c", "java.util.Collection"), "addAll"),
                LookupElementBuilder.create(method(list, "hashCode", null, null), "hashCode")};
        // Waits until the bound item, the method filled with the local names, is shown.
        List<String> shown = complete("MethodsCompletionContributor", code.at(code.afterItemsDot()), platform, "addAll(names)");
        assertTrue("no bound item: " + shown, shown.contains("addAll(names)"));
        assertTrue("no percentage: " + shown, shown.stream().anyMatch(s -> s.matches("addAll \\d+%")));
        // The first shown entry, up to its first space, must be addAll, so addAll comes before
        // hashCode.
        assertEquals("addAll", shown.get(0).split(" ")[0]);
        assertTrue(shown.contains("hashCode"));
    }

    /**
     * Builds a method with zero or one parameter and a return type from type("boolean");
     * getParametersCount always equals the length of the parameter array.
     */
    private static PsiMethod method(PsiClass owner, String name, String parameter, String parameterType) {
        PsiMethod method = psi(PsiMethod.class, owner);
        when(method.getName()).thenReturn(name);
        when(method.getContainingClass()).thenReturn(owner);
        PsiClassType returnType = type("boolean");
        when(method.getReturnType()).thenReturn(returnType);
        PsiParameterList parameters = psi(PsiParameterList.class, method);
        PsiParameter[] array = new PsiParameter[parameter == null ? 0 : 1];
        if (parameter != null) array[0] = variable(PsiParameter.class, parameters, parameter, parameterType);
        when(parameters.getParameters()).thenReturn(array);
        when(parameters.getParametersCount()).thenReturn(array.length);
        when(method.getParameterList()).thenReturn(parameters);
        return method;
    }

    @Test
    public void returnExpressionCompletionsFromTheContext() throws Exception {
        // List run() { ...; return | }
        Code code = new Code();
        // accept() calls visitReturnStatement, so visitor-based code recognizes the statement as a
        // return.
        PsiReturnStatement statement = psi(PsiReturnStatement.class, code.body);
        doAnswer(i -> {
            i.<JavaElementVisitor>getArgument(0).visitReturnStatement(statement);
            return null;
        }).when(statement).accept(any());
        PsiKeyword keyword = psi(PsiKeyword.class, statement);
        when(keyword.getTokenType()).thenReturn(JavaTokenType.RETURN_KEYWORD);
        when(keyword.getText()).thenReturn("return");
        when(keyword.getTextLength()).thenReturn(6);
        PsiReferenceExpression expression = psi(PsiReferenceExpression.class, statement);
        // The caret's expression follows the return keyword, which is how the caret is placed
        // right after "return".
        when(expression.getPrevSibling()).thenReturn(keyword);
        PsiIdentifier position = psi(PsiIdentifier.class, expression);
        // The platform offers nothing, so every item shown comes from the contributor.
        List<String> shown = complete("ExpressionsCompletionContributor", code.at(position), () -> new LookupElement[0], "obrolin:list-add");
        assertTrue(shown.toString(), shown.contains("recent;"));
        assertTrue(shown.toString(), shown.contains("new java.util.ArrayList<>();"));
        // names has type Collection, and the method returns List.
        assertFalse("a Collection is no List", shown.contains("names;"));
    }

    @Test
    public void invocationContextIsBuiltOnceAndCountedInCacheStatistics() {
        Code code = new Code();
        PsiIdentifier position = code.afterItemsDot();
        // Reading the delta once first clears the counts, so only the two calls below are counted.
        ContextCacheStatsService stats = ContextCacheStatsService.getInstance();
        stats.getDeltaCacheStats();
        InvocationContext built = InvocationContextHelper.getContext(position);
        assertEquals("demo.Main", built.getClassName());
        assertEquals("run", built.getMethodName());
        // Variables come in the order that run.accept visits them; the class fields come from
        // main.getAllFields().
        assertEquals(List.of("names", "recent"), built.getVariables().stream().map(x -> x.identifier).collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of("items"), built.getClassFields().stream().map(x -> x.identifier).collect(java.util.stream.Collectors.toList()));
        // The second lookup of the same position must come from the cache: one miss for the first
        // call, one hit for this one, two requests in all.
        InvocationContext again = InvocationContextHelper.getContext(position);
        assertEquals(built, again);
        ContextCacheStatsService.DeltaCacheStats delta = stats.getDeltaCacheStats();
        assertEquals(1, delta.getHitCount());
        assertEquals(1, delta.getMissCount());
        assertEquals(2, delta.getRequestCount());
    }

    /** A token of the given text and type under the parent. */
    private static PsiJavaToken token(PsiElement parent, String text, com.intellij.psi.tree.IElementType type) {
        PsiJavaToken token = psi(PsiJavaToken.class, parent);
        when(token.getText()).thenReturn(text);
        when(token.getTextLength()).thenReturn(text.length());
        when(token.getTokenType()).thenReturn(type);
        return token;
    }

    @Test
    public void assignmentExpressionCompletionsAfterEquals() throws Exception {
        // List run() { ...; List copy = | }
        Code code = new Code();
        // copy is declared in the body with type List, so its initializer expects a List.
        PsiLocalVariable copy = variable(PsiLocalVariable.class, code.body, "copy", "java.util.List");
        PsiReferenceExpression initializer = psi(PsiReferenceExpression.class, copy);
        PsiJavaToken equals = token(copy, "=", JavaTokenType.EQ);
        // The initializer follows the "=" token, which places the caret right after "=".
        when(initializer.getPrevSibling()).thenReturn(equals);
        PsiIdentifier position = psi(PsiIdentifier.class, initializer);
        // The exact list below checks both the order and that nothing else is shown.
        List<String> shown = complete("ExpressionsCompletionContributor", code.at(position), () -> new LookupElement[0], "obrolin:list-add");
        // the declared variable's stories come first, then the context's values of its type
        assertEquals(List.of("obrolin:list-add", "recent;", "new java.util.ArrayList<>();"), shown);
    }

    @Test
    public void conditionExpressionCompletionsAskForABooleanAndAddNoSemicolon() throws Exception {
        // List run() { ...; if (|) }: the plug-in knows an if statement by the IDE's exact class, so the statement is one
        Code code = new Code();
        // A mock of the concrete implementation class, so an exact class check sees an if
        // statement.
        PsiIfStatementImpl statement = psi(PsiIfStatementImpl.class, code.body);
        PsiReferenceExpression condition = psi(PsiReferenceExpression.class, statement);
        PsiJavaToken open = token(statement, "(", JavaTokenType.LPARENTH), close = token(statement, ")", JavaTokenType.RPARENTH);
        // The condition sits between the "(" and ")" tokens of the statement.
        when(condition.getPrevSibling()).thenReturn(open);
        when(condition.getNextSibling()).thenReturn(close);
        PsiIdentifier position = psi(PsiIdentifier.class, condition);
        // condition completions come with smart completion (Ctrl+Shift+Space)
        CompletionParameters smart = new CompletionParameters(position, code.file, CompletionType.SMART, 60, 1, code.editor);
        List<String> shown = complete("ExpressionsCompletionContributor", smart, () -> new LookupElement[0], "recent.isEmpty()");
        // the query asks for the primitive boolean ("Z") as an if's condition (kind 25); the context's List gives a predicate, with no semicolon
        assertNotNull(TestIde.server.await(r -> r.startsWith("POST /api/assistant/localcompletion {") && r.contains("\"qualifiedClassName\":\"Z\"")
                && r.contains("\"kind\":25") && r.contains("\"primitiveFocal\":true"), WAIT));
        assertEquals(List.of("recent.isEmpty()"), shown);
    }

    @Test
    public void earlyMethodCompletionsAtLineStartForTheIdesTopVariables() throws Exception {
        // List run() { ...; re| } while the IDE's open lookup offers the variables "recent" and "names"
        Code code = new Code();
        // recent's type is made to resolve to this class, because type() otherwise resolves to a
        // fresh class without methods.
        PsiClass list = psiClass("java.util.List");
        List<MethodSignatureBackedByPsiMethod> signatures = new ArrayList<>();
        for (String name : new String[]{"add", "size", "isEmpty"}) {
            PsiMethod m = method(list, name, null, null);
            MethodSignatureBackedByPsiMethod signature = mock(MethodSignatureBackedByPsiMethod.class);
            when(signature.getMethod()).thenReturn(m);
            signatures.add(signature);
        }
        // add, size and isEmpty are List's visible methods, each backed by a mock signature.
        when(list.getVisibleSignatures()).thenReturn(signatures);
        PsiClassType recentType = (PsiClassType) code.recent.getType();
        doReturn(list).when(recentType).resolve();
        PsiReferenceExpression reference = psi(PsiReferenceExpression.class, code.body);
        PsiJavaToken semicolon = token(code.body, ";", JavaTokenType.SEMICOLON);
        // Coming after a ";" places the caret at the start of a statement.
        when(reference.getPrevSibling()).thenReturn(semicolon);
        PsiIdentifier position = psi(PsiIdentifier.class, reference);
        when(position.getText()).thenReturn("re");
        // A partial LookupImpl, tied to this editor, becomes the active lookup through the
        // LookupManager service.
        LookupImpl lookup = mock(LookupImpl.class, CALLS_REAL_METHODS);
        doReturn(code.editor).when(lookup).getEditor();
        LookupManager lookups = mock(LookupManager.class);
        when(lookups.getActiveLookup()).thenReturn(lookup);
        doReturn(lookups).when(project).getService(LookupManager.class);
        try {
            Supplier<LookupElement[]> platform = () -> new LookupElement[]{new VariableLookupItem(code.recent), new VariableLookupItem(code.names)};
            // Prefix "re" passes recent through the matcher and drops names, so only recent's
            // items can show.
            List<String> shown = complete("EarlyMethodCompletionsContributor", code.at(position), "re", platform, "recent.");
            assertTrue(shown.toString(), shown.contains("recent"));
            assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("recent\\.add \\d+%")));
            // the inline inlay needs ObrolinUtils.isInlineCompletionsActive(), which is never true: the lookup gets no inlay listener
            clearInvocations(lookup);
            // The inline contributor runs at the same position with the same platform items.
            contributor("VariablesInlineCompletionContributor").fillCompletionVariants(code.at(position), resultSet(new ArrayList<>(), new CamelHumpMatcher("re", false), platform.get()));
            verify(lookup, never()).addLookupListener(any());
        } finally {
            // Stubs the LookupManager service to null after the test, pass or fail, so the mock
            // lookup is not the active lookup for later tests in this JVM.
            doReturn(null).when(project).getService(LookupManager.class);
        }
    }

    @Test
    public void declarationNameCompletionsOfferNameAndValue() throws Exception {
        // List run() { ...; List rec| }: the platform suggests no name here, so the typed one is kept
        Code code = new Code();
        // The declared local rec has type List; completion runs at its name identifier with prefix
        // "rec".
        PsiLocalVariable declared = variable(PsiLocalVariable.class, code.body, "rec", "java.util.List");
        List<String> shown = complete("DeclarationCompletionContributor", code.at(declared.getNameIdentifier()), "rec", () -> new LookupElement[0], "rec = recent");
        assertEquals(List.of("rec = recent;", "rec = new java.util.ArrayList<>();"), shown);
    }

    @Test
    public void newLineClassSuggestionsFromModelFileProjectModelAndServer() throws Exception {
        // List run() { O| }: "model.bin" knows Optional, the project's model Order, the server Optional
        Code code = new Code();
        Map<Object, Object> data = new ConcurrentHashMap<>();
        // A project with its own user-data map; everything else is delegated to the shared
        // project, so anything stored in its user data stays apart from the other tests.
        Project own = mock(Project.class, delegatesTo(project));
        doAnswer(i -> data.get(i.getArgument(0))).when(own).getUserData(any());
        doAnswer(i -> data.put(i.getArgument(0), i.getArgument(1))).when(own).putUserData(any(), any());
        when(code.file.getProject()).thenReturn(own);
        // The histogram counts demo.Order twice and java.util.List once.
        LocalModel.getModelFor(own).updateHistogram(List.of("demo.Order", "java.util.List", "demo.Order"));
        PsiReferenceExpression reference = psi(PsiReferenceExpression.class, code.body);
        PsiJavaToken brace = token(code.body, "{", JavaTokenType.LBRACE);
        when(reference.getPrevSibling()).thenReturn(brace);
        PsiIdentifier position = psi(PsiIdentifier.class, reference);
        when(position.getText()).thenReturn("O");
        // The caret offset in the file finds the typed "O".
        when(code.file.findElementAt(anyInt())).thenReturn(position);
        PsiDocumentManager documents = mock(PsiDocumentManager.class, CALLS_REAL_METHODS);
        doReturn(code.file).when(documents).getPsiFile(any());
        doReturn(documents).when(project).getService(PsiDocumentManager.class);
        // A first run that only waits for the server's item before the checked run.
        complete("NewLineCompletionContributor", code.at(position), "O", () -> new LookupElement[0], "Optional optional");
        // Waits until Optional is shown at 50%.
        List<String> shown = complete("NewLineCompletionContributor", code.at(position), "O", () -> new LookupElement[0], "Optional (java.util) 50%");
        // Optional from the model file and the server (halved, as the project model answered too), Order from the project model only
        assertEquals(List.of("Order (demo) 100%", "Optional (java.util) 50%", "Optional optional = new java.util.Optional()"), shown);
    }

    @Test
    public void wholeArgumentListCompletionsFromTheContext() throws Exception {
        // List run() { ...; items.addAll(|) }
        Code code = new Code();
        PsiClass list = psiClass("java.util.List");
        // addAll takes one Collection parameter named c.
        PsiMethod addAll = method(list, "addAll", "c", "java.util.Collection");
        PsiMethodCallExpression call = psi(PsiMethodCallExpression.class, code.body);
        // accept() calls visitMethodCallExpression, so visitor-based code sees the call.
        doAnswer(i -> {
            i.<JavaElementVisitor>getArgument(0).visitMethodCallExpression(call);
            return null;
        }).when(call).accept(any());
        PsiReferenceExpression method = psi(PsiReferenceExpression.class, call);
        // The call's method expression resolves to addAll, which fixes the parameter types to
        // fill.
        when(method.resolve()).thenReturn(addAll);
        when(call.getMethodExpression()).thenReturn(method);
        PsiExpressionList arguments = psi(PsiExpressionList.class, call);
        // The argument list is empty and is bounded by "(" as first child and ")" as last child.
        when(arguments.getExpressions()).thenReturn(new PsiExpression[0]);
        when(arguments.getExpressionTypes()).thenReturn(new PsiType[0]);
        PsiJavaToken open = token(arguments, "(", JavaTokenType.LPARENTH);
        when(arguments.getFirstChild()).thenReturn(open);
        PsiJavaToken close = token(arguments, ")", JavaTokenType.RPARENTH);
        when(arguments.getLastChild()).thenReturn(close);
        when(call.getArgumentList()).thenReturn(arguments);
        PsiReferenceExpression argument = psi(PsiReferenceExpression.class, arguments);
        // The caret's argument comes right after "(", the start of the whole argument list.
        when(argument.getPrevSibling()).thenReturn(open);
        PsiIdentifier position = psi(PsiIdentifier.class, argument);
        List<String> shown = complete("MethodParameterCompletionContributor", code.at(position), () -> new LookupElement[0], "names");
        // the server fills addAll(Collection c) with the context's only Collection
        assertEquals(List.of("names"), shown);
    }
}
