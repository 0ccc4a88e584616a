// Stand-in for IntelliJ IDEA: typed-character helpers.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.tree.IElementType;

public class TypedHandlerUtil {
    public static boolean isAfterClassLikeIdentifierOrDot(int offset, Editor editor, IElementType dot, IElementType identifier, boolean allowAfterDot) {
        // Always false here, whatever the text at offset.
        return false;
    }
}
