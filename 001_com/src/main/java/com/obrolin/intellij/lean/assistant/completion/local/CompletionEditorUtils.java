/*
 * Inserts snippet lines at an editor offset, indented like that offset's line, and then adds
 * imports to the same Java file. insertPrologText is the entry point: it writes the text, commits
 * the document so the PSI sees it, calls autoImport, and then hands the PSI changes back to the
 * document. Both steps run while ObrolinJavaCaretListener is muted. autoImport resolves each name
 * to a class and uses importAlreadyExists to skip names the file already imports. getIndent reads
 * the indentation of the line that holds an offset.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.assistant.listeners.ObrolinJavaCaretListener;
import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class CompletionEditorUtils {
    private CompletionEditorUtils() {}

    public static void insertPrologText(Editor editor, int offset, @Nullable Collection<String> thisLineSnippets,
                                        @Nullable Collection<String> thisLineImports, Collection<String> otherLinesImports, PsiFile file) {
        // A null import list is treated as empty so the concatenation below can stream it;
        // otherLinesImports is streamed as given.
        if (thisLineImports == null) {
            thisLineImports = Collections.emptyList();
        }

        // The unmute sits in the finally block, so the listener is unmuted even when an insertion
        // or import throws.
        ObrolinJavaCaretListener.mute();
        try {
            //Adds prefix
            Document document = editor.getDocument();
            String prologText = null;
            if (thisLineSnippets != null && !thisLineSnippets.isEmpty()) {
                String indentation = getIndent(document, offset);
                // Every snippet line gets the current line's indentation, and the text ends with a
                // newline; for snippets ["a", "b"] and indentation "    " the result is "    a\n
                // b\n".
                prologText = thisLineSnippets.stream().collect(Collectors.joining("\n" + indentation, indentation, "\n"));
                document.replaceString(offset, offset, prologText);
            }

            //Add imports
            Collection<String> imports = Stream.concat(thisLineImports.stream(), otherLinesImports.stream()).collect(Collectors.toSet());

            // Collecting into a set removes duplicates across both lists, so a name given in both
            // is looked up and imported once.
            if (!imports.isEmpty()) {
                if (prologText != null) {
                    // The commit happens only when text was inserted, so the PSI that autoImport
                    // edits includes the new snippet lines.
                    PsiDocumentManager.getInstance(editor.getProject()).commitDocument(document);
                }
                autoImport(file, editor.getProject(), imports, false);
                // Pushes the PSI edits made by addImport back into the document and unblocks it
                // for further text changes.
                PsiDocumentManager.getInstance(editor.getProject()).doPostponedOperationsAndUnblockDocument(document);
            }
        } finally {
            ObrolinJavaCaretListener.unmute();
        }
    }


    /**
     * Returns the run of spaces and tabs at the start of the line that contains offset. "\t  foo"
     * gives "\t  ", a line that starts with text gives "", and a blank line gives all of its
     * characters.
     */
    public static String getIndent(Document document, int offset) {
        int lineNumber = document.getLineNumber(offset);
        int beforeLineStart = document.getLineStartOffset(lineNumber);
        int afterLineEnd = document.getLineEndOffset(lineNumber);
        String lineText = document.getText(new TextRange(beforeLineStart, afterLineEnd));
        StringBuilder indentation = new StringBuilder();
        for (int i = 0; i < lineText.length(); i++) {
            char c = lineText.charAt(i);
            if (c == ' ' || c == '\t') {
                indentation.append(c);
            } else {
                break;
            }
        }
        return indentation.toString();
    }


    /**
     * A null import list, or any exception from the lookup, counts as "not imported", so the
     * caller still tries to add the import.
     */
    private static boolean importAlreadyExists(PsiImportList importList, String importToAdd) {
        PsiImportStatementBase psiImportedClass = null;
        try {
            psiImportedClass = importList == null ? null : importList.findSingleImportStatement(importToAdd);
        } catch (Exception ignored) {
            //continue...
        }
        return psiImportedClass != null;
    }

    /**
     * Does nothing for non-Java files. Names that do not resolve in allScope are skipped. If any
     * step throws, the remaining names are dropped without notice.
     */
    public static void autoImport(PsiFile psiFile, Project project, Collection<String> imports, boolean optimizeImports) {
        if (!(psiFile instanceof PsiJavaFile)) return;

        try {
            final JavaCodeStyleManager codeStyleManager = JavaCodeStyleManager.getInstance(project);
            PsiJavaFile javaFile = (PsiJavaFile) psiFile;
            PsiImportList importList = javaFile.getImportList();

            for (String importToAdd : imports) {
                PsiClass psiClass;
                if ((psiClass = JavaPsiFacade.getInstance(project).findClass(importToAdd, GlobalSearchScope.allScope(project))) == null) continue;
                if (importAlreadyExists(importList, importToAdd)) continue;

                codeStyleManager.addImport(javaFile, psiClass);
                // When requested, the optimizer runs after each added import, not once after the
                // loop.
                if (optimizeImports) {
                    (new OptimizeImportsProcessor(project, javaFile)).runWithoutProgress();
                }
            }

        } catch (Exception e) {
            // imports are best effort; failures are ignored
            return;
        }

    }


}
