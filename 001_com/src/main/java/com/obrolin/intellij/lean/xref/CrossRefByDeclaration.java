/*
 * Resolves the element at an editor caret offset into an XRefItem for Java code.
 * resolveJavaElementAt asks findAllTargetElements for navigation targets, passes each one to
 * JavaXRefResolver.resolve in order and returns the first non-null result. With no targets it
 * resolves the original element instead. A disposed editor yields null, while exceptions and
 * targets that all fail to resolve fall back to an XRefItem built from the element's text.
 */
package com.obrolin.intellij.lean.xref;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.lean.xref.java.JavaXRefResolver;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.newvfs.impl.VfsData;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class CrossRefByDeclaration {
    /**
     * Always allows self-targets, by delegating to the five-argument overload with true.
     */
    public static XRefItem resolveElementAt(@NotNull PsiElement elem, int offset, Editor editor, Project project) {
        return resolveJavaElementAt(elem, offset, editor, project);
    }

    public static XRefItem resolveJavaElementAt(@NotNull PsiElement elem, int offset, Editor editor, Project project, boolean isHelpersEnabled) {
        try {
            if (editor.isDisposed()) {
                ObrolinUtils.LOG.warn("Editor was disposed, cannot resolve element.");
                return null;
            }

            // isHelpersEnabled is passed on as the allow-self-target flag of the target lookup.
            PsiElement[] elements = findAllTargetElements(project, editor, offset, isHelpersEnabled);

            if (elements.length == 0) {
                // With no targets, the original element's result is returned directly, even when
                // it is null, so the text fallback below is not used on this path.
                return JavaXRefResolver.resolve(elem);
            } else if (elements.length > 1) {
                ObrolinUtils.LOG.info("More than a single target for Java goto declaration resolver");
            }

            // The first target that resolves wins; if none does, control falls through to the text
            // fallback at the end.
            for (PsiElement element : elements) {
                XRefItem xRefItem = JavaXRefResolver.resolve(element);
                if (xRefItem != null) {
                    return xRefItem;
                }
            }
        } catch (IndexNotReadyException e) {
            DumbService.getInstance(project).showDumbModeNotification("Navigation is not available here during index update");
        } catch (RuntimeException e) {
            // Exceptions whose simple class name is KotlinNullPointerException are dropped without
            // reporting. Any other runtime failure goes to ObrolinUtils.handleException before the
            // fallback.
            if (!"KotlinNullPointerException".equals(e.getClass().getSimpleName())) {
                ObrolinUtils.handleException(e, "Error resolving java element.");
            }
        }
        // Fallback item whose class name is the element's raw text, with no method name.
        return new XRefItem(elem.getText());
    }

    public static XRefItem resolveJavaElementAt(@NotNull PsiElement elem, int offset, Editor editor, Project project) {
        return resolveJavaElementAt(elem, offset, editor, project, true);
    }


    /**
     * Never returns null. An offset in virtual space gives an empty array without running the
     * lookup.
     */
    @NotNull
    public static PsiElement[] findAllTargetElements(Project project, Editor editor, int offset, boolean isAllowSelfTarget) {
        if (TargetElementUtil.inVirtualSpace(editor, offset)) {
            PsiElement[] elementArray = PsiElement.EMPTY_ARRAY;

            return elementArray;
        } else {
            try {
                PsiElement[] elements = CommonPsiUtils.safeFindTargetElementsNoVS(project, editor, offset, isAllowSelfTarget);

                // A null lookup result is turned into the empty array, so callers can rely on
                // length.
                return elements != null ? elements : PsiElement.EMPTY_ARRAY;
            } catch (RuntimeException e) {
                // Only a RuntimeException caused by VfsData.FileAlreadyCreatedException becomes an
                // empty result; every other one is rethrown to the caller.
                if (e.getCause() instanceof VfsData.FileAlreadyCreatedException) {
                    PsiElement[] elementArray = PsiElement.EMPTY_ARRAY;

                    return elementArray;
                } else {
                    throw e;
                }
            }
        }
    }
}
