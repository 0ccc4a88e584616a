/*
 * Turns editor state into PSI objects: it resolves declaration targets at an offset inside a read
 * action, finds the PSI file behind an editor's document, and finds the leaf element next to the
 * caret. The nested Java class builds Java PsiType objects from a model Type or a fully qualified
 * name, then wraps the base type in array levels. A missing file or project gives null or an empty
 * Optional rather than an exception.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.intellij.common.model.Type;
import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonPsiUtils {
    @Nullable
    public static PsiElement[] safeFindTargetElementsNoVS(Project project, Editor editor, int offset, boolean isOtherAllowed) {
        // Resolution runs inside a read action because PSI may only be read under the read lock.
        // Any RuntimeException from resolution is swallowed and becomes a null result, so callers
        // must handle null as well as an empty array.
        return IDEUtils.runReadAction("safeFindTargetElementsNoVS", (Computable<PsiElement[]>) () -> {
            try {
                return GotoDeclarationAction.findTargetElementsNoVS(project, editor, offset, isOtherAllowed);
            } catch (RuntimeException e) {
                return null;
            }
        });
    }

    public static Optional<PsiFile> getPsiFile(@NotNull Project project, @NotNull Editor editor) {
        return Optional.ofNullable(PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
    }

    public static Optional<PsiElement> elementAtCaret(@NotNull Editor editor, int offset) {
        Project project = editor.getProject();
        // Uses offset - 1 so the element just before the caret is found. For example, with the
        // caret right after "foo", the leaf holding the last 'o' is returned. A null project or a
        // missing file gives an empty Optional.
        return project ==
                null ? Optional.empty() : (Optional) getPsiFile(project, editor).map((f) -> Optional.ofNullable(f.findElementAt(offset - 1))).orElse(Optional.empty());
    }

    public static class Java {
        public static PsiType getPsiTypeFromType(Project project, Type type) {
            return getPsiTypeFromQualifiedClassName(project, type.getFullyQualifiedName(), type.getArrayDimensions());
        }

        @Nullable
        public static PsiType getPsiTypeFromQualifiedClassName(Project project, @Nullable String fullyQualifiedClassName, int dimensions) {
            if (fullyQualifiedClassName == null) {
                return null;
            } else {
                PsiType primitiveOrClassType;
                // Primitive names such as "int" go through createPrimitiveType; any other name is
                // treated as a class name.
                if (isPrimitveTypeName(fullyQualifiedClassName)) {
                    primitiveOrClassType = JavaPsiFacade.getElementFactory(project)
                            .createPrimitiveType(fullyQualifiedClassName);
                } else {
                    primitiveOrClassType = JavaPsiFacade.getElementFactory(project)
                            .createTypeByFQClassName(fullyQualifiedClassName);
                }

                if (primitiveOrClassType == null) {
                    return null;
                } else {
                    // Each pass wraps one array level, so "int" with dimensions 2 gives int[][].
                    // Zero or negative dimensions leave the base type unchanged.
                    for (int arrayDimension = 0; arrayDimension < dimensions; ++arrayDimension) {
                        primitiveOrClassType = primitiveOrClassType.createArrayType();
                    }

                    return primitiveOrClassType;
                }
            }
        }

        public static boolean isPrimitveTypeName(String typeName) {
            return TypeConversionUtil.isPrimitive(typeName);
        }
    }
}
