/*
 * Maps a fixed set of PSI statement classes to int kind codes. Each statement kind is registered
 * twice, under its public interface and under its implementation class, so a lookup by the
 * interface or by getClass() of a source-tree element finds the same code. POSTFIX_EXPRESSION and
 * PREFIX_EXPRESSION have no map entry, so getKind never returns them.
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
     * Uses raw Class keys; it is filled once in the static block and not changed afterwards.
     */
    private static final Map<Class, Integer> kinds;

    public final static int EXPRESSION_STATEMENT = 21;
    public final static int FOR_STATEMENT = 24;
    public final static int IF_STATEMENT = 25;
    public final static int POSTFIX_EXPRESSION = 37;
    public final static int PREFIX_EXPRESSION = 38;
    public final static int RETURN_STATEMENT = 41;
    public final static int TRY_STATEMENT = 54;
    public final static int WHILE_STATEMENT = 61;

    static {
        kinds = new HashMap<>();
        kinds.put(PsiForStatement.class,FOR_STATEMENT);
        kinds.put(PsiForStatementImpl.class,FOR_STATEMENT);
        kinds.put(PsiIfStatement.class,IF_STATEMENT);
        kinds.put(PsiIfStatementImpl.class,IF_STATEMENT);
        kinds.put(PsiReturnStatement.class, RETURN_STATEMENT);
        kinds.put(PsiReturnStatementImpl.class, RETURN_STATEMENT);
        kinds.put(PsiTryStatement.class, TRY_STATEMENT);
        kinds.put(PsiTryStatementImpl.class, TRY_STATEMENT);
        kinds.put(PsiWhileStatement.class,WHILE_STATEMENT);
        kinds.put(PsiWhileStatementImpl.class, WHILE_STATEMENT);
        kinds.put(PsiExpressionStatement.class,EXPRESSION_STATEMENT);
        kinds.put(PsiExpressionStatementImpl.class, EXPRESSION_STATEMENT);
    }


    /**
     * Looks up the exact class with no walk over superclasses or interfaces. Any unregistered
     * class, including other subclasses of a registered one, gives null, so unboxing the result to
     * int without a check throws a NullPointerException.
     */
    public static Integer getKind(Class c){
        return kinds.get(c);
    }

}
