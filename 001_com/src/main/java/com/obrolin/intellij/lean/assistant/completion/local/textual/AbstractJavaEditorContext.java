/*
 * Base editor context for Java positions: it records the typed character and the PSI element at
 * the caret. It classifies the position once, at construction, into a `PositionType` bitmask built
 * from subclass checks for assignment, name and annotation, plus a shared comment check. It also
 * narrows the token-to-caret text to its last word.
 */
package com.obrolin.intellij.lean.assistant.completion.local.textual;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.StringUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

import unnamed.DefaultEditorContext;

public abstract class AbstractJavaEditorContext extends DefaultEditorContext {


  protected final char typedChar;
  protected final PsiElement focal; //known as contextElement in the other places
  private final PositionType positionType;

  public AbstractJavaEditorContext(int caretOffset, @NotNull Editor editor, char charTyped, PsiElement focal, boolean completionActive) {
    super(caretOffset, editor, completionActive);
    this.typedChar = charTyped;
    this.focal = focal;
    // Subclass overrides run here before the subclass constructor body does. They can rely only on
    // fields assigned above (`typedChar`, `focal`), not on their own fields.
    this.positionType = calculatePositionType();
  }

  public PositionType getPositionType() {
    return positionType;
  }

  abstract  boolean isPossiblyAnnotationStart();

  abstract boolean isPossiblyName();

  abstract boolean isPossiblyAssignment();

  protected boolean isPossiblyComment() {
    // Requires three things: the comment setting is on, an ASCII letter was typed, and `focal` is
    // a comment or sits inside one (strict is false, so `focal` itself counts).
    if (ObrolinUtils.isEnableTextualCompletionsForComments() &&
        isEnglish(typedChar) &&
        PsiTreeUtil.getParentOfType(focal, PsiComment.class, false) != null) {
      return true;
    }
    return false;
  }

  /**
   * Only ASCII letters count; digits, punctuation and accented letters return false.
   */
  private boolean isEnglish(char c) {
    return ((c >= 'a') && (c <= 'z') || ((c >= 'A') && (c <= 'Z')));
  }

  private PositionType calculatePositionType() {
    // Each type has its own bit, so adding equals OR-ing. An assignment inside a comment gives 1 +
    // 8 = 9.
    int flags = 0;
    flags += isPossiblyAssignment() ? PositionType.Type.ASSIGNMENT.getValue() : 0;
    flags += isPossiblyName() ? PositionType.Type.NAME.getValue() : 0;
    flags += isPossiblyAnnotationStart() ? PositionType.Type.ANNOTATION.getValue() : 0;
    flags += isPossiblyComment() ? PositionType.Type.COMMENT.getValue() : 0;
    return new PositionType(flags);

  }

  /**
   * The last word of the current token up to the caret,
   * or the whole token when it has no last word.
   */
  @Override
  public String getCurrentTokenToCaret() {
    final String currentTokenToCaret = super.getCurrentTokenToCaret();
    final String lastWord = StringUtils.getLastWord(currentTokenToCaret);
    if (lastWord.isEmpty()) {
      return currentTokenToCaret;
    }
    return lastWord;
  }

}
