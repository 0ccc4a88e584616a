package com.obrolin.intellij.xref.java;

import com.obrolin.intellij.psi.PsiUtils;
import com.obrolin.intellij.xref.XRefItem;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;

/**
 * This visitor is heavy, dealing with pure PSI to find the item.
 * It can handle the following cases:
 * 1. cursor is on type declaration: public class ColorHashMap<T> extends HashMap<String,T> {
 * 2. cursor on variable declaration: TreeMap tm = new TreeMap();
 * 3. cursor is on method declaration: public boolean add(T t) {...}
 * 4. cursor is in the body of a method
 * 5. cursor is in the body of a class (instance initializer)
 * 6. cursor is on a method call expression: List<String> l.subList(1,2) {} -> List.subList
 * 7. cursor is on a field access, not method call expression: System.out.print -> System.out
 * 8. cursor is on a reference element which is NOT a variable AND not a declaration
 */
class ObrolinJavaElementVisitor extends JavaElementVisitor {

    final Project project;
    /**
     * Holds the last item any visit produced. Later visits overwrite it, and it stays null when no
     * case matched.
     */
    XRefItem result;

    public ObrolinJavaElementVisitor(Project project) {
        this.project = project;
    }


    @Override
    public void visitClass(PsiClass aClass) {
        super.visitClass(aClass);
        String className = PsiUtils.eraseGenerics(aClass.getQualifiedName());
        if (className != null) {
            result = new XRefItem(className);
        }
    }

    @Override
    public void visitMethod(PsiMethod method) {
        super.visitMethod(method);
        PsiClass aClass = method.getContainingClass();
        if (aClass == null) {
            return;
        }
        String className = PsiUtils.eraseGenerics(aClass.getQualifiedName());
        if (className != null) {
            // Constructors are keyed as "<init>", the JVM method name, not the class name. The
            // empty substitutor keeps declared type parameters in the signature.
            result = new XRefItem(className, method.isConstructor() ? "<init>" : method.getName(), method.getSignature(PsiSubstitutor.EMPTY));
        }

    }

    public void visitVariable(PsiVariable variable) {
        super.visitElement(variable);
        // The item names the variable's declared type, not the variable itself.
        result = new XRefItem(PsiUtils.eraseGenerics(variable.getType().getCanonicalText()));
    }

    @Override
    public void visitDeclarationStatement(PsiDeclarationStatement statement) {
        super.visitDeclarationStatement(statement);
    }

    @Override
    public void visitMethodCallExpression(PsiMethodCallExpression expression) {
        super.visitMethodCallExpression(expression);
        PsiReferenceExpression ref = expression.getMethodExpression();
        // Resolving a method call target yields a PsiMethod or null when unresolved.
        PsiMethod resolvedMethod = (PsiMethod) ref.resolve();
        if (resolvedMethod == null) return;

        PsiElement q = ref.getQualifier();
        // Unqualified calls and qualifiers without a reference leave result unchanged.
        if (q == null) {
            return;
        }
        PsiReference baseReference = q.getReference();
        if (baseReference == null) {
            return;
        }

        PsiElement resolvedBasedReference = baseReference.resolve();
        // Only qualifiers resolving to a variable produce an item. It names the variable's
        // declared type rather than the method's declaring class. Static calls through a class
        // name are skipped.
        if (resolvedBasedReference instanceof PsiVariable) {
            PsiVariable v = (PsiVariable) resolvedBasedReference;
            PsiType vType = v.getType();
            result = new XRefItem(PsiUtils.eraseGenerics(vType.getCanonicalText()), resolvedMethod.getName(), resolvedMethod.getSignature(PsiSubstitutor.EMPTY));
        }
    }

    public void visitReferenceExpression(PsiReferenceExpression expression) {
        super.visitReferenceExpression(expression);
        if (expression != null) {
            PsiType type = expression.getType();
            if (type != null) {
                result = new XRefItem(PsiUtils.eraseGenerics(type.getCanonicalText()));
            }
        }
    }

    public void visitReferenceElement(PsiJavaCodeReferenceElement reference) {
        super.visitReferenceElement(reference);
        if (reference != null) {
            PsiElement res = reference.resolve();
            if (res instanceof PsiClass) {
                PsiClass pc = (PsiClass) res;

                String name = pc.getQualifiedName();
                // A class without a qualified name, such as an anonymous or local class, clears
                // result to null.
                result = name != null ? new XRefItem(PsiUtils.eraseGenerics(name)) : null;
            }
        }
    }

    /**
     * Case 3 (cursor is on method declaration) handled here
     */
    public void visitIdentifier(PsiIdentifier identifier) {
        super.visitIdentifier(identifier);
        // Any identifier inside a method, not only the method's name, maps to the enclosing
        // method. Identifiers outside methods fall back to the enclosing class.
        PsiMethod method = PsiTreeUtil.getParentOfType(identifier, PsiMethod.class);
        if (method != null) {
            visitMethod(method);
            return;
        }

        PsiClass aClass = PsiTreeUtil.getParentOfType(identifier, PsiClass.class);
        if (aClass != null) {
            visitClass(aClass);
        }


    }

    @Override
    public void visitKeyword(PsiKeyword keyword) {
        super.visitKeyword(keyword);
        // Keywords yield no item. The user gets a notification, and result keeps its previous
        // value.
        DumbService.getInstance(project).showDumbModeNotification("Cannot lookup cross references for keywords.");
    }


}
