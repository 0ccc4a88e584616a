/*
 * Maps PSI statement classes to fixed integer kind codes. Each statement type is registered twice,
 * once by its interface and once by its implementation class, because HashMap.get matches only the
 * exact Class object and does not consider subclasses or interfaces.
 */
package com.obrolin.intellij.lean.psi;

import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.impl.source.tree.java.PsiExpressionStatementImpl;
import com.intellij.psi.impl.source.tree.java.PsiForStatementImpl;
import com.intellij.psi.impl.source.tree.java.PsiIfStatementImpl;
import com.intellij.psi.impl.source.tree.java.PsiReturnStatementImpl;
import com.intellij.psi.impl.source.tree.java.PsiTryStatementImpl;
import com.intellij.psi.impl.source.tree.java.PsiWhileStatementImpl;

import java.util.HashMap;
import java.util.Map;

public class PsiKinds {
    /**
     * Raw Class keys, filled once in the static initializer and not changed afterwards.
     */
    private static final Map<Class, Integer> kinds;

    public static final int FOR_STATEMENT = 24;
    public static final int IF_STATEMENT = 25;
    public static final int RETURN_STATEMENT = 41;
    public static final int TRY_STATEMENT = 54;
    public static final int WHILE_STATEMENT = 61;
    public static final int EXPRESSION_STATEMENT = 21;

    /**
     * These two codes have no entry in the map, so getKind never returns them; they exist only as
     * constants.
     */
    public static final int POSTFIX_EXPRESSION = 37;
    public static final int PREFIX_EXPRESSION = 38;

    static {
        kinds = new HashMap<>();
        kinds.put(PsiForStatement.class, FOR_STATEMENT);
        kinds.put(PsiForStatementImpl.class, FOR_STATEMENT);
        kinds.put(PsiIfStatement.class, IF_STATEMENT);
        kinds.put(PsiIfStatementImpl.class, IF_STATEMENT);
        kinds.put(PsiReturnStatement.class, RETURN_STATEMENT);
        kinds.put(PsiReturnStatementImpl.class, RETURN_STATEMENT);
        kinds.put(PsiTryStatement.class, TRY_STATEMENT);
        kinds.put(PsiTryStatementImpl.class, TRY_STATEMENT);
        kinds.put(PsiWhileStatement.class, WHILE_STATEMENT);
        kinds.put(PsiWhileStatementImpl.class, WHILE_STATEMENT);
        kinds.put(PsiExpressionStatement.class, EXPRESSION_STATEMENT);
        kinds.put(PsiExpressionStatementImpl.class, EXPRESSION_STATEMENT);
    }

    /**
     * Returns null for any unregistered class, such as a subclass of a listed implementation, so
     * callers must check for null before unboxing to int.
     */
    public static Integer getKind(Class klass) {
        return kinds.get(klass);
    }

}
