/*
 * Decides, after a `<` is typed in a Java editor, whether to open the completion popup for the
 * type arguments of a generic class. `handleTypeParameterCompletion` applies cheap filters first:
 * the feature flag, the document stamp, the typed character, the language level and the position.
 * It then resolves the generic class and asks `LocalNewLineCompletionGetter` for candidates with
 * an empty prefix. Only when candidates exist does it schedule the platform's member lookup popup.
 * The static `getGenericType` maps a reference parameter list to the class being parameterized,
 * and `TypeParameterCompletionProvider` reuses it. `docLastModified` is the only mutable state, so
 * one instance acts at most once per document version.
 */
package com.obrolin.intellij.lean.assistant.completion.local.typeParameter;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.local.newline.LocalNewLineCompletionGetter;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.editorActions.TypedHandlerUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaReference;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReferenceParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.PsiUtil;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class TypeParameterCompletion {
    private final LocalNewLineCompletionGetter completionsGetter = new LocalNewLineCompletionGetter();
    private long docLastModified;

    public void handleTypeParameterCompletion(Editor editor, Project project, LogicalPosition position) {
        try {
            if (!ObrolinUtils.isTypeParameterCompletionsActive()) {
                return;
            }
            // Only handle each document modification once
            final long currentModificationStamp;
            if ((currentModificationStamp = editor.getDocument().getModificationStamp()) == docLastModified) {
                return;
            }
            docLastModified = currentModificationStamp;

            // The logical position sits after the typed character, so subtracting one targets the
            // character just typed. With the caret right after `List<`, this is the offset of `<`.
            final int offset = editor.logicalPositionToOffset(position) - 1;
            final CharSequence text = editor.getDocument().getCharsSequence();
            // Rejects a caret at the very start of the document, which gives offset -1, and any
            // position beyond the text.
            if (offset < 0 || offset >= text.length()) {
                return;
            }

            if (text.charAt(offset) != '<') {
                return;
            }

            final PsiFile file;
            if ((file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument())) == null) {
                return;
            }
            // Type arguments exist only from Java 5, so older language levels never get this
            // popup.
            if (!PsiUtil.isLanguageLevel5OrHigher(file)) {
                return;
            }
            final PsiElement elementAt = file.findElementAt(offset);

            // Goes on only when `<` follows an identifier or a dot, and not anywhere inside a
            // `new` expression, so `new ArrayList<` is left alone here.
            if (!TypedHandlerUtil.isAfterClassLikeIdentifierOrDot(offset, editor, JavaTokenType.DOT, JavaTokenType.IDENTIFIER, false) ||
                    PsiJavaPatterns.psiElement().inside(PsiNewExpression.class).accepts(elementAt)) {
                return;
            }

            final PsiElement searchStartPoint;
            final Optional<PsiClass> genericType;

            // The element under `<` depends on how the parser read the text: an `<` token inside a
            // parsed parameter list, a `>` token, or some other element when the text did not
            // parse as type arguments.
            if (elementAt instanceof PsiJavaToken) {
                final IElementType tokenType;
                if ((tokenType = ((PsiJavaToken) elementAt).getTokenType()).equals(JavaTokenType.LT)) {
                    genericType = getGenericType(PsiTreeUtil.getParentOfType(elementAt, PsiReferenceParameterList.class));
                } else if (tokenType.equals(JavaTokenType.GT)) {
                    final PsiTypeElement typeElement;
                    if ((typeElement = PsiTreeUtil.getPrevSiblingOfType(elementAt, PsiTypeElement.class)) == null) {
                        return;
                    }
                    genericType = Optional.ofNullable(PsiTypesUtil.getPsiClass(PsiTreeUtil.getPrevSiblingOfType(elementAt, PsiTypeElement.class).getType()));
                } else {
                    return;
                }
            } else {
                // Otherwise walks back past whitespace, error and comment siblings to the nearest
                // meaningful element, then looks inside it for a parameter list to resolve.
                if ((searchStartPoint = PsiTreeUtil.skipSiblingsBackward(elementAt,
                        PsiWhiteSpace.class, PsiErrorElement.class, PsiComment.class)) == null) {
                    return;
                }
                final PsiReferenceParameterList referenceParameterList;
                if ((referenceParameterList = PsiTreeUtil.findChildOfType(searchStartPoint, PsiReferenceParameterList.class)) == null) {
                    return;
                }

                genericType = getGenericType(referenceParameterList);
            }
            if (!genericType.isPresent()) {
                return;
            }
            // This probe uses an empty prefix, so the popup opens only if at least one suggestion
            // exists for the class; no empty popup is ever shown.
            if (!completionsGetter.getCompletionsForGenericParameter(genericType.get().getName(),
                    genericType.get().getQualifiedName(), "", project, file).hasCompletions()) {
                return;
            }

            // The popup is deferred with `invokeLater` rather than opened inline;
            // `autoPopupMemberLookup` is called with a null condition.
            ApplicationManager.getApplication().invokeLater(() ->
                    AutoPopupController.getInstance(project).autoPopupMemberLookup(editor, CompletionType.BASIC, null));
        } catch (Throwable e) {
            // Any failure, including errors, is passed to `handleException` and never reaches the
            // caller of the typed-character handling.
            ObrolinUtils.handleException(e, "Error handling type parameter completion prefetch");
        }
    }

    /**
     * Returns the class whose type arguments are being written, or empty when it cannot be
     * determined. The loop counts leading type arguments that report supertypes and stops at the
     * first that reports none. Any count above zero returns empty, so this goes on only when the
     * list has no arguments or its first argument has no supertypes. For example, `Map<String, `
     * stops because `String` has supertypes, while an empty `List<` goes on.
     */
    public static Optional<PsiClass> getGenericType(@Nullable final PsiReferenceParameterList referenceParameterList) {
        if (referenceParameterList == null) {
            return Optional.empty();
        }
        final int typeArgumentsLength;
        int i = 0;
        if ((typeArgumentsLength = referenceParameterList.getTypeArguments().length) > 0) {
            while (i < typeArgumentsLength) {
                if (referenceParameterList.getTypeArguments()[i].getSuperTypes().length == 0) {
                    break;
                }
                i++;
            }
        }

        if (i > 0) {
            return Optional.empty();
        }

        final PsiTypeElement parentOfType;
        // With no enclosing type element, as with explicit type arguments on a method call, the
        // parent reference is resolved with incomplete code allowed. Only a valid result that is a
        // class is returned.
        if ((parentOfType = PsiTreeUtil.getParentOfType(referenceParameterList, PsiTypeElement.class)) == null) {
            if (referenceParameterList.getParent() instanceof PsiJavaReference) {
                final PsiJavaReference parent;
                final JavaResolveResult advancedResolve;
                if ((advancedResolve = (parent = (PsiJavaReference) referenceParameterList.getParent()).advancedResolve(true)).isValidResult() && advancedResolve.getElement() instanceof PsiClass) {
                    return Optional.ofNullable((PsiClass) advancedResolve.getElement());
                }
            }
            return Optional.empty();
        }

        final PsiType type;
        // In a type context only class types are resolved; array or primitive types give empty.
        if (!((type = parentOfType.getType()) instanceof PsiClassReferenceType)) {
            return Optional.empty();
        }

        return Optional.ofNullable(PsiUtils.safeResolveType((PsiClassReferenceType) type));
    }
}
