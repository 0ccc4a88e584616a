/*
 * Turns a PSI element at an editor offset into an XRefItem describing its declaration.
 * resolveElementAt sends Scala elements down the Scala path and all others down the Java path.
 * Each path asks the IDE's goto-declaration machinery for targets at the offset and hands them to
 * that language's resolver, keeping the first target that resolves. When no target comes back, the
 * original element is resolved directly. While indexes are being rebuilt, both paths show a
 * dumb-mode notification instead of resolving.
 */
package com.obrolin.intellij.lean.xref;

import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.java.JavaXRefResolver;
import com.obrolin.intellij.lean.xref.scala.ScalaXRefResolver;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.scala.annotator.gutter.ScalaGoToDeclarationHandler;

public class CrossRefByDeclaration {

    public static XRefItem resolveElementAt(@NotNull PsiElement elem, int offset, Editor editor, Project project) {
        PsiFile file = null;

        // Reading the containing file of an invalidated element throws; the warning is logged and
        // file stays null, which sends the element down the Java path.
        try {
            file = elem.getContainingFile();
        } catch (PsiInvalidElementAccessException e) {
            ObrolinUtils.LOG.warn("Invalid access on: " + elem.toString(), e, false);
        }

        // Elements without a containing file fall back to the Java resolver
        if (file == null) {
            return resolveJavaElementAt(elem, offset, editor, project);
        }

        if (PsiUtils.isScalaElement(elem)) {
            return resolveScalaElementAt(elem, offset, editor, project);
        }
        else {
            return resolveJavaElementAt(elem, offset, editor, project);
        }
    }


    /**
     * A disposed editor gives null, and an empty target list gives whatever direct resolution of
     * elem returns. If every target resolves to null, the index is updating, or any runtime
     * exception is thrown, the result is an item built from the element's raw text.
     */
    public static XRefItem resolveJavaElementAt(@NotNull PsiElement elem, int offset, Editor editor, Project project, boolean lookupAccepted) {
        try {
        	if (editor.isDisposed()) {
        	    ObrolinUtils.LOG.warn("Editor was disposed, cannot resolve element.");
        		return null;
        	}
        	
            final PsiElement[] targets = findAllTargetElements(project, editor, offset, lookupAccepted);

            if (targets.length == 0) {
            	// It seems like we failed to get target from editor, but we will still try to resolve what was passed to us:
            	return JavaXRefResolver.resolve(elem);
            } else if (targets.length > 1) {
                ObrolinUtils.LOG.info("More than a single target for Java goto declaration resolver");
            }

            // Targets are tried in the order the IDE returned them; the first non-null resolution
            // wins and later targets are ignored.
            for (PsiElement e : targets) {
                final XRefItem xri = JavaXRefResolver.resolve(e);
                if (null != xri) return xri;
            }
        } catch (IndexNotReadyException e) {
            DumbService.getInstance(project).showDumbModeNotification("Navigation is not available here during index update");
        } catch (RuntimeException re) {
            ObrolinUtils.LOG.warn("Error resolving java element.", re);
        }

        return new XRefItem(elem.getText());
    }

    /**
     * Passes lookupAccepted as true to the IDE target lookup.
     */
    public static XRefItem resolveJavaElementAt(@NotNull PsiElement elem, int offset, Editor editor, Project project) {
        return resolveJavaElementAt(elem, offset, editor, project, true );
    }

    /**
     * Unlike the Java path, this returns null when no target resolves or the index is not ready.
     * Runtime exceptions other than IndexNotReadyException propagate to the caller.
     */
    private static XRefItem resolveScalaElementAt(@NotNull PsiElement elem, int offset, Editor editor, Project project) {
        try {
            final ScalaGoToDeclarationHandler sg = new ScalaGoToDeclarationHandler();
            final PsiElement[] targets = sg.getGotoDeclarationTargets(elem, offset, editor);

            // It seems that there are some cases where Psi cannot resolve the element for us...
            if (targets == null) {
                // Maybe our resolver will be able to...
                return ScalaXRefResolver.resolve(elem);
            }

            if (targets.length > 1) {
                ObrolinUtils.LOG.info("More than a single target for Scala goto declaration resolver");
            }

            for (PsiElement e : targets) {
                final XRefItem xri = ScalaXRefResolver.resolve(e);
                if (null != xri) return xri;
            }

        } catch (IndexNotReadyException e) {
            DumbService.getInstance(project).showDumbModeNotification("Navigation is not available here during index update");
        }

        // None of the targets could be resolved
        return null;
    }

    /**
     * An offset in virtual space, past the end of a line's text, yields no targets. A null from
     * the IDE lookup also becomes an empty array, so callers can test the length without a null
     * check.
     */
    @NotNull
    private static PsiElement[] findAllTargetElements(Project project, Editor editor, int offset, boolean lookupAccepted) {
        if (TargetElementUtil.inVirtualSpace(editor, offset)) {
            final PsiElement[] elements = PsiElement.EMPTY_ARRAY;
            return elements;
        } else {
            final PsiElement[] targets = GotoDeclarationAction.findTargetElementsNoVS(project, editor, offset, lookupAccepted );
            final PsiElement[] elements = targets != null?targets:PsiElement.EMPTY_ARRAY;
            return elements;
        }
    }

}
