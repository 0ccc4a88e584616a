package com.obrolin.intellij.lean;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.ide.util.gotoByName.ChooseByNamePopup;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.obrolin.intellij.common.ui.ObrolinToolWindowContentProvider;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.*;
import com.obrolin.intellij.common.auth.AccountInfo;
import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.auth.UserInfo;
import com.obrolin.intellij.common.core.TestIde;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.SwingUtilities;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;

/** The Java assistant's jobs, through the plug-in's classes as plugin.xml joins them; PSI is mocked. */
public class JavaAssistantJobsTest {
    private static final long WAIT = 10_000;

    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
        assertNotNull(TestIde.awaitEvent("heartbeat", WAIT));
    }

    /** Signs a user with an account in, as the sign-in flow leaves it. */
    private static void signedInWithAccount() throws Exception {
        Constructor<UserInfo> constructor = UserInfo.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        UserInfo user = constructor.newInstance();
        user.email = "ada@example.com";
        user.accountInfo = new AccountInfo();
        user.accountInfo.displayName = "ada";
        Field field = AuthTokenHandler.class.getDeclaredField("userInfo");
        field.setAccessible(true);
        field.set(AuthTokenHandler.instance(), user);
    }

    private static PsiType type(String name) {
        PsiType type = mock(PsiType.class);
        when(type.getCanonicalText()).thenReturn(name);
        when(type.getPresentableText()).thenReturn(name.substring(name.lastIndexOf('.') + 1));
        return type;
    }

    private static PsiModifierList modifiers(String... names) {
        PsiModifierList list = mock(PsiModifierList.class);
        when(list.getAnnotations()).thenReturn(new PsiAnnotation[0]);
        for (String name : names) when(list.hasExplicitModifier(name)).thenReturn(true);
        return list;
    }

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
        doAnswer(i -> {
            i.<JavaElementVisitor>getArgument(0).visitMethodCallExpression(exitCall);
            return null;
        }).when(body).accept(any());
        when(run.getBody()).thenReturn(body);
        PsiJavaFile file = mock(PsiJavaFile.class);
        when(file.getPackageName()).thenReturn("demo");
        when(file.getClasses()).thenReturn(new PsiClass[]{main});
        doAnswer(i -> {
            i.<JavaElementVisitor>getArgument(0).visitJavaFile(file);
            return null;
        }).when(file).accept(any());

        ExternalAnnotator<Object, Object> annotator = (ExternalAnnotator<Object, Object>) ExtensionPointName.create("com.intellij.externalAnnotator").getExtensionList().get(0);
        Object info = annotator.collectInformation(file, mock(Editor.class), false);
        assertNotNull("nothing collected", info);
        Object results = annotator.doAnnotate(info);
        AnnotationHolder holder = mock(AnnotationHolder.class);
        when(holder.createInfoAnnotation(any(), anyString())).thenReturn(new Annotation());
        when(holder.createErrorAnnotation(any(), anyString())).thenReturn(new Annotation());
        annotator.apply(file, results, holder);

        assertTrue(TestIde.server.requests().stream().anyMatch(r -> r.startsWith("POST /api/rules/engine/inspectTree")));
        verify(holder).createErrorAnnotation(eq(exitCall), eq("System.exit stops the whole JVM"));
        verify(holder).createInfoAnnotation(eq(count), eq("Public mutable field count"));
    }

    @Test
    public void searchPopupShowsSnippetsWithPopularMethods() throws Exception {
        // the Snippets tab is for Java projects, and off the vendor's domain only in test mode
        System.setProperty("idea.is.unit.test", "true");
        Path source = Files.writeString(Paths.get(TestIde.project.getBasePath(), "Main.java"), "class Main {}");
        try {
            ToolWindow window = ToolWindowManager.getInstance(TestIde.project).getToolWindow("Obrolin");
            SwingUtilities.invokeAndWait(() -> ObrolinToolWindowContentProvider.EP_NAME.getExtensionList().forEach(p -> p.safeCreation(TestIde.project, window)));
            Content snippets = window.getContentManager().findContent("Snippets");
            assertNotNull("no Snippets tab", snippets);
            // the host shows the tab
            SwingUtilities.invokeAndWait(() -> Arrays.stream(snippets.getComponent().getAncestorListeners()).forEach(l -> l.ancestorAdded(null)));

            ChooseByNamePopup.typedPattern = () -> "List";
            TestIde.launcher.command("action OpenObrolinSearch");
            assertNotNull(TestIde.server.await("/api/assistant/autocomplete?query=List", WAIT));
            assertNotNull(TestIde.server.await(r -> r.startsWith("POST /api/assistant/stories/v2") && r.contains("\"key\":\"java.util.List\""), WAIT));
            assertNotNull(TestIde.awaitEvent("searchbox_query", WAIT, "\"qualifiedClassName\":\"java.util.List\""));
            assertNotNull("popular methods not asked", TestIde.server.await("/api/assistant/class/java.util.List/methods", WAIT));
            assertNotNull("popular items not asked", TestIde.server.await("/api/assistant/class/java.util.List/popular-items", WAIT));
        } finally {
            Files.delete(source);
            System.clearProperty("idea.is.unit.test");
        }
    }
}
