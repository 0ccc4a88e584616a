// Stand-in for IntelliJ IDEA: a visitor of Java PSI elements.
package com.intellij.psi;

/**
 * Hooks for expressions, statements and tokens go straight to visitElement here; IntelliJ first
 * routes them through visitExpression, visitStatement or visitJavaToken, which this stub lacks.
 */
public abstract class JavaElementVisitor extends PsiElementVisitor {
    public void visitClass(PsiClass e) {
        visitElement(e);
    }

    public void visitMethod(PsiMethod e) {
        visitElement(e);
    }

    public void visitVariable(PsiVariable e) {
        visitElement(e);
    }

    public void visitField(PsiField e) {
        visitVariable(e);
    }

    public void visitLocalVariable(PsiLocalVariable e) {
        visitVariable(e);
    }

    public void visitDeclarationStatement(PsiDeclarationStatement e) {
        visitElement(e);
    }

    public void visitCallExpression(PsiCallExpression e) {
        visitElement(e);
    }

    public void visitMethodCallExpression(PsiMethodCallExpression e) {
        visitCallExpression(e);
    }

    public void visitNewExpression(PsiNewExpression e) {
        visitCallExpression(e);
    }

    public void visitReferenceElement(PsiJavaCodeReferenceElement e) {
        visitElement(e);
    }

    public void visitReferenceExpression(PsiReferenceExpression e) {
        visitElement(e);
    }

    public void visitMethodReferenceExpression(PsiMethodReferenceExpression e) {
        visitReferenceExpression(e);
    }

    public void visitIdentifier(PsiIdentifier e) {
        visitElement(e);
    }

    public void visitKeyword(PsiKeyword e) {
        visitElement(e);
    }

    public void visitAssignmentExpression(PsiAssignmentExpression e) {
        visitElement(e);
    }

    public void visitReturnStatement(PsiReturnStatement e) {
        visitElement(e);
    }

    public void visitCodeBlock(PsiCodeBlock e) {
        visitElement(e);
    }

    public void visitBlockStatement(PsiBlockStatement e) {
        visitElement(e);
    }

    public void visitForStatement(PsiForStatement e) {
        visitElement(e);
    }

    public void visitForeachStatement(PsiForeachStatement e) {
        visitElement(e);
    }

    public void visitLambdaExpression(PsiLambdaExpression e) {
        visitElement(e);
    }

    public void visitModifierList(PsiModifierList e) {
        visitElement(e);
    }

    public void visitParameterList(PsiParameterList e) {
        visitElement(e);
    }

    public void visitJavaFile(PsiJavaFile e) {
        visitElement(e);
    }

    public void visitTryStatement(PsiTryStatement e) {
        visitElement(e);
    }
}
