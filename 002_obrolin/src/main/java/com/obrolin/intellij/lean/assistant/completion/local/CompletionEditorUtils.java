/*
 * Writes chosen completion text into the editor and keeps imports in step with it.
 * insertVariantForEachCaret replaces the typed prefix before every caret with the variant, moves
 * the caret past it and highlights the new span. insertPrologText puts a block of lines at a
 * position using that line's indent, then imports the named types through autoImport. Both edits
 * run between ObrolinAssistantCaretListener.mute and unmute.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.assistant.listeners.ObrolinAssistantCaretListener;
import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.template.TemplateBuilder;
import com.intellij.codeInsight.template.TemplateBuilderFactory;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionEditorUtils {

    /**
     * Each caret is handled on its own, and the prefixOffset characters before it are swapped for
     * the variant text. For example, with a caret at 10, a prefix of 3 and text "foo()", the range
     * 7 to 10 becomes "foo()" and the caret moves to 12. Math.max clamps the start at 0 when the
     * prefix is longer than the text before the caret.
     */
    static void insertVariantForEachCaret(Editor editor, LocalCompletionVariant variant, int prefixOffset) {
        ObrolinAssistantCaretListener.mute();
        try {
            final String text = variant.variant;
            editor.getCaretModel().runForEachCaret(caret -> {
                Document document = editor.getDocument();
                int caretOffset = caret.getOffset();
                int startOffset = Math.max(0, caretOffset - prefixOffset);

                document.replaceString(startOffset, caretOffset, text);
                caret.moveToOffset(startOffset + text.length());

                highlightCompletion(editor, startOffset, text.length(), editor.getProject(), variant.isOpen);
            });
        } finally {
            // Unmute sits in finally so that a failing edit still leaves the listener active
            // again.
            ObrolinAssistantCaretListener.unmute();
        }
    }

    /**
     * A null prologTypes is treated as empty, but types must not be null. Each prolog line gets
     * the indent of the line holding position, and the block ends with a newline; for indent "  "
     * and lines a and b, "  a\n  b\n" is inserted. Both type collections are merged into a set,
     * which drops duplicates, and passed to autoImport without optimizing imports.
     */
    public static void insertPrologText(Editor editor, int position, @Nullable Collection<String> prologBlock, @Nullable Collection<String> prologTypes, Collection<String> types, PsiFile file) {
        if (prologTypes == null) {
            prologTypes = Collections.emptyList();
        }
        ObrolinAssistantCaretListener.mute();
        Document document = editor.getDocument();
        String text = null;
        if (prologBlock != null && !prologBlock.isEmpty()) {
            String indent = getIndent(document, position);
            text = prologBlock.stream().collect(Collectors.joining("\n" + indent, indent, "\n"));
            document.replaceString(position, position, text);
        }
        final Collection<String> typesToImport = Stream.concat(prologTypes.stream(), types.stream())
                .collect(Collectors.toSet());
        autoImport(file, editor.getProject(), typesToImport, false);
        ObrolinAssistantCaretListener.unmute();
    }


    /**
     * The last int is used as a length, so the highlight runs from startOffset to startOffset plus
     * that value. Open variants get the write-search-result colours and others get the
     * text-search-result colours. The highlight goes away on any key press.
     */
    private static void highlightCompletion(Editor editor, int startOffset, int finalCompletionTextLastOffset, Project project, boolean isOpen) {
        HighlightManager highlightManager = HighlightManager.getInstance(project);
        final EditorColorsManager colorManager = EditorColorsManager.getInstance();
        colorManager.getScheme("Obrolin");
        TextAttributes attributes = isOpen ?
                colorManager.getGlobalScheme().getAttributes(EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES) :
                colorManager.getGlobalScheme().getAttributes(EditorColors.TEXT_SEARCH_RESULT_ATTRIBUTES);
        if (editor != null) {
            highlightManager.addOccurrenceHighlight(editor, startOffset, startOffset + finalCompletionTextLastOffset, attributes, HighlightManager.HIDE_BY_ANY_KEY, null, null);
            CompletionHints.showPostInsertionHint(editor);
        }
    }

    /**
     * Builds a template over topElement that turns literalExpression into an editable field
     * starting as "changeme", then runs it inline in the editor.
     */
    public static void runLiteralTemplate(@NotNull Editor editor, PsiElement topElement, PsiElement literalExpression, int change) {
        TemplateBuilder builder =
                TemplateBuilderFactory.getInstance().createTemplateBuilder(topElement);
        builder.replaceElement(literalExpression, "\"changeme\"");
        builder.run(editor, true);
    }

    /**
     * Works like the overload above, but the editable field covers placeToHighlight and starts as
     * "change-me".
     */
    public static void runLiteralTemplate(@NotNull Editor editor, @NotNull PsiElement topElement, TextRange placeToHighlight) {
        TemplateBuilder builder = TemplateBuilderFactory.getInstance().createTemplateBuilder(topElement);

        builder.replaceRange(placeToHighlight, "change-me");
        builder.run(editor, true);
    }

    @NotNull
    static List<Integer> getCaretOffsets(Editor editor) {
        // Holds one offset per caret, in the order that getAllCarets returns them.
        List<Integer> list = (List) ContainerUtil.map(editor.getCaretModel().getAllCarets(), Caret::getOffset);

        return list;
    }


    /**
     * Finds the line holding offset and, when another line follows, returns the start offset of
     * that next line.
     */
    private static int getStartOfNextLine(Editor editor, int offset) {
        int currentLine = editor.getDocument().getLineNumber(offset);
        int nextLineStart = currentLine;
        if (currentLine < editor.getDocument().getLineCount() - 1) {
            nextLineStart = editor.getDocument().getLineStartOffset(currentLine + 1);
        }
        return nextLineStart;
    }


    /**
     * Uses the same colour choice as highlightCompletion, applied from the prolog block's start
     * offset to its end offset, and shows no hint.
     */
    public static void highlightBlock(Editor editor, Project project, LocalCompletionVariant variant, PrologBlock prologBlock) {
        HighlightManager highlightManager = HighlightManager.getInstance(project);
        final EditorColorsManager colorManager = EditorColorsManager.getInstance();
        colorManager.getScheme("Obrolin");
        TextAttributes attributes = variant.isOpen ?
                colorManager.getGlobalScheme().getAttributes(EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES) :
                colorManager.getGlobalScheme().getAttributes(EditorColors.TEXT_SEARCH_RESULT_ATTRIBUTES);
        if (editor != null) {
            highlightManager.addOccurrenceHighlight(editor, prologBlock.startOffset, prologBlock.endOffset, attributes, HighlightManager.HIDE_BY_ANY_KEY, null, null);

        }
    }

    /**
     * Collects the spaces and tabs at the very start of the line holding offset, wherever offset
     * falls in that line. A line "\t  int x" gives "\t  ", and an empty or unindented line gives
     * "".
     */
    public static String getIndent(Document document, int offset) {
        int currentLineNumber = document.getLineNumber(offset);
        int startOfCurrentLine = document.getLineStartOffset(currentLineNumber);
        int endOfCurrentLine = document.getLineEndOffset(currentLineNumber);

        String currentLine = document.getText(new TextRange(startOfCurrentLine, endOfCurrentLine));
        StringBuilder leadingWhitespaces = new StringBuilder();
        for (int i = 0; i < currentLine.length(); i++) {
            char c = currentLine.charAt(i);
            if (c != ' ' && c != '\t') {
                break;
            }
            leadingWhitespaces.append(c);
        }

        return leadingWhitespaces.toString();
    }

    /**
     * Changes only Java files; any other file returns with nothing done. Each name is resolved as
     * a fully qualified class across project and library scope. Names that do not resolve are
     * skipped, and so are names that already have a single import. Any exception is caught here,
     * so callers never see a failure.
     */
    public static void autoImport(PsiFile currentFile, Project project, Collection<String> prologTypes, boolean optimizeImports) {
        try {
            if (currentFile instanceof PsiJavaFile) {
                JavaCodeStyleManager codeStyleManager = JavaCodeStyleManager.getInstance(project);
                PsiJavaFile javaFile = (PsiJavaFile) currentFile;
                PsiImportList importList = javaFile.getImportList();

                for (String prologTypeName : prologTypes) {
                    PsiClass targetClass = JavaPsiFacade.getInstance(project).findClass(prologTypeName, GlobalSearchScope.allScope(project));
                    if (targetClass != null) {
                        PsiImportStatementBase existingImport = null;
                        try {
                            // A failing lookup counts as no existing import, so the import is
                            // still added.
                            existingImport = importList != null ? importList.findSingleImportStatement(prologTypeName) : null;
                        } catch (Exception e) {
                        }
                        if (existingImport == null) {
                            // Committing first lets the PSI see edits made to the document, such
                            // as a just-inserted prolog block, before the import is written.
                            PsiDocumentManager.getInstance(project).commitAllDocuments();
                            codeStyleManager.addImport(javaFile, targetClass);
                            // When requested, imports are optimized after each added import, not
                            // once at the end.
                            if (optimizeImports) {
                                new OptimizeImportsProcessor(project, javaFile).runWithoutProgress();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
