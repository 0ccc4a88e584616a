/*
 * Maps one Java PSI element to a single cross-reference item, held in the public result field,
 * which callers read after accept. Declarations, calls, constructor calls, references, assignments
 * and returns each build the item from what the element resolves to. When a call or new expression
 * does not resolve, a fallback item is built from the qualifier or class reference, plus the
 * candidate overloads whose parameters could accept the argument types. Each matching visit
 * overwrites result, so only the last item survives. Two optional chained settings, applied before
 * visiting, supply a message callback for keywords and make identifiers climb to their enclosing
 * method or class.
 */
package com.obrolin.intellij.lean.xref.java;

import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.Type;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.LambdaUtil;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class ObrolinJavaElementVisitor extends JavaElementVisitor {

    /**
     * Optional callback that only visitKeyword uses, passing it a message string.
     */
    private Function handler;

    public ObrolinJavaElementVisitor withErrorHandler(@NotNull Function function) {
        this.handler = function;
        return this;
    }

    /**
     * When true, an identifier resolves to its enclosing method, or failing that to its enclosing
     * class. The default, false, keeps the identifier itself.
     */
    private boolean climbUpFromIdentifier;

    public ObrolinJavaElementVisitor withClimbUpFromIdentifier(boolean climbUpFromIdentifier) {
        this.climbUpFromIdentifier = climbUpFromIdentifier;
        return this;
    }

    /**
     * Last item produced. It stays null if no overridden visit method built anything, and
     * visitReferenceElement can reset it to null.
     */
    public XRefItem result;

    @Override
    public void visitClass(PsiClass psiClass) {
        super.visitClass(psiClass);
        this.result = new XRefItemBuilder().withClass(psiClass).make();
    }

    /**
     * Every method item in this visitor, including those reached through identifier climbing,
     * calls, and constructors, goes through this helper with the flag set to true.
     */
    private void createMethodItem(PsiMethod psiMethod) {
        this.result = new XRefItemBuilder().withMethod(psiMethod, true).make();
    }

    @Override
    public void visitMethod(PsiMethod method) {
        super.visitMethod(method);
        createMethodItem(method);
    }

    @Override
    public void visitVariable(PsiVariable variable) {
        super.visitElement(variable);
        PsiType type;
        // Array types are passed with the static type PsiArrayType, so overload resolution can
        // choose a withType taking that type. Any other type, even null, goes to the general call.
        if ((type = variable.getType()) instanceof PsiArrayType) {
            this.result = new XRefItemBuilder().withType((PsiArrayType) type).withIdentifier(variable.getNameIdentifier()).make();
            return;
        }
        this.result = new XRefItemBuilder().withType(type).withIdentifier(variable.getNameIdentifier()).make();
    }

    @Override
    public void visitDeclarationStatement(PsiDeclarationStatement declarationStatement) {
        super.visitDeclarationStatement(declarationStatement);
        PsiElement[] declaredElements;
        // Each declared variable is visited in turn, so for int a, b; result ends as the item for
        // b. Declared elements that are not variables, such as local classes, are skipped.
        int count = (declaredElements = declarationStatement.getDeclaredElements()).length;

        for (int i = 0; i < count; ++i) {
            PsiElement declaredElement;
            if ((declaredElement = declaredElements[i]) instanceof PsiVariable) {
                this.visitVariable((PsiVariable) declaredElement);
            }
        }

    }

    /**
     * Collects the parameter lists of the reference's target candidates whose parameters could
     * take the call's argument types. If the call has no argument list, no candidate qualifies and
     * the collection is empty.
     */
    private Collection<XRefItem.MethodParameters> getMethodParameters(PsiReference psiRef, PsiCallExpression psiExpr) {
        Collection<XRefItem.MethodParameters> params = new ArrayList<>();
        PsiExpression[] args = psiExpr.getArgumentList() != null ? psiExpr.getArgumentList().getExpressions() : null;
        Collection<PsiElement> candidates = TargetElementUtil.getInstance().getTargetCandidates(psiRef);

        for (PsiElement candidate : candidates) {
            if (candidate instanceof PsiMethod) {
                PsiMethod sub = (PsiMethod) candidate;
                if (psiExpr.getArgumentList() != null && isPossibleSignature(psiExpr.getArgumentList().getExpressionTypes(), sub.getParameterList().getParameters())) {
                    params.add(new XRefItem.MethodParameters(PsiUtils.getMethodParameters(sub)));
                }
            }
        }

        return params;
    }

    /**
     * Accepts when there are at least as many parameters as arguments and each argument type
     * converts to the parameter at the same position. Extra parameters are never checked, so a
     * two-argument call matches a three-parameter method, and a null argument type matches any
     * parameter.
     */
    private boolean isPossibleSignature(PsiType[] argTypes, PsiParameter[] parameters) {
        if (parameters.length < argTypes.length) {
            return false;
        } else {

            for (int i = 0; i < argTypes.length; ++i) {
                PsiType arg = argTypes[i] == null ? PsiType.NULL : argTypes[i];
                if (argTypes[i] != null && !TypeConversionUtil.areTypesConvertible(arg, parameters[i].getType())) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public void visitMethodCallExpression(PsiMethodCallExpression expression) {
        super.visitMethodCallExpression(expression);
        PsiReferenceExpression methodExp;
        // An invalid method expression leaves result as it was.
        if (!(methodExp = expression.getMethodExpression()).isValid()) {
            return;
        }
        PsiMethod method;
        // A resolved method wins, and the fallback below runs only when resolution returns null.
        if ((method = PsiUtils.safeResolveMethodReference(methodExp)) != null) {
            this.createMethodItem(method);
        } else {
            if (methodExp.getReferenceName() != null) {
                String methodName = methodExp.getReferenceName();
                PsiElement target = methodExp.getQualifier();
                com.obrolin.intellij.lean.xref.Type ownerAsXRefType = null;
                // The fallback needs a qualifier that has a reference, such as obj in obj.foo().
                // An unqualified call like foo() produces no item here.
                if (target != null && target.getReference() != null) {
                    PsiElement qualifier = PsiUtils.safeResolve(target.getReference());
                    String pojoName = null;
                    String marker = null;
                    // A variable qualifier supplies its declared type's presentable and canonical
                    // text. A class qualifier, as in a static call, supplies its simple and
                    // qualified names and also the owner type. Any other target leaves both names
                    // null, so no item is made.
                    if (qualifier instanceof PsiVariable) {
                        PsiType type;
                        pojoName = (type = ((PsiVariable) qualifier).getType()).getPresentableText();
                        marker = PsiUtils.safeCanonicalTextGetter(type);
                    } else if (qualifier instanceof PsiClass) {
                        PsiClass psiClass;
                        pojoName = (psiClass = (PsiClass) qualifier).getName();
                        marker = psiClass.getQualifiedName();
                        ownerAsXRefType = com.obrolin.intellij.lean.xref.Type.makeFromResolved(psiClass);
                    }

                    if (pojoName != null && marker != null) {
                        // The method name comes from the reference text, and the parameter lists
                        // come from the candidates filtered by argument types.
                        this.result = new XRefItem(pojoName, marker, methodName, null, this.getMethodParameters(methodExp, expression), ownerAsXRefType, Boolean.FALSE, false);
                    }
                }

            }
        }
    }

    @Override
    public void visitNewExpression(PsiNewExpression expression) {
        super.visitNewExpression(expression);
        if (!expression.isValid()) {
            return;
        }
        PsiJavaCodeReferenceElement clazz;
        clazz = expression.getClassOrAnonymousClassReference();
        PsiMethod constructor;
        // A resolved constructor wins. Otherwise the class reference, which for an anonymous class
        // is its base type reference, supplies the names.
        if ((constructor = PsiUtils.safeResolveConstructor(expression)) != null) {
            this.createMethodItem(constructor);
        } else {
            if (clazz != null) {
                PsiClass cls = (PsiClass) PsiUtils.safeResolve(clazz);
                com.obrolin.intellij.lean.xref.Type ownerAsXRefType = null;
                String pojoName;
                String marker;
                if (cls != null) {
                    pojoName = cls.getName();
                    marker = cls.getQualifiedName();
                    ownerAsXRefType = com.obrolin.intellij.lean.xref.Type.makeFromResolved(cls);
                } else {
                    pojoName = clazz.getReferenceName();
                    marker = clazz.getQualifiedName();
                }

                if (marker != null && pojoName != null) {
                    // Both names pass through eraseGenerics, and the method name is <init>, the
                    // JVM's name for constructors.
                    this.result = new XRefItem(PsiUtils.eraseGenerics(pojoName), PsiUtils.eraseGenerics(marker), "<init>", null, this.getMethodParameters(clazz, expression), ownerAsXRefType, Boolean.FALSE, false);
                }
            }

        }
    }

    @Override
    public void visitReferenceExpression(PsiReferenceExpression expression) {
        super.visitReferenceExpression(expression);
        String pojoName;
        PsiType type;
        // The item carries only the name PsiUtils gives for the expression's type. An untyped
        // expression, or a type with no name, leaves result unchanged.
        if (expression != null && (type = expression.getType()) != null && (pojoName = PsiUtils.safeGetTypeName(type)) != null) {
            this.result = new XRefItem(pojoName);
        }

    }

    @Override
    public void visitReferenceElement(PsiJavaCodeReferenceElement reference) {
        super.visitReferenceElement(reference);
        PsiElement target;
        // Only references that resolve to a class touch result. A class without a qualified name,
        // such as a local or anonymous class, resets result to null.
        if (reference != null && (target = PsiUtils.safeResolve(reference)) instanceof PsiClass) {
            String fqn = ((PsiClass) target).getQualifiedName();
            this.result = fqn != null ? new XRefItem(PsiUtils.eraseGenerics(fqn)) : null;
        }
    }

    @Override
    public void visitIdentifier(PsiIdentifier identifier) {
        super.visitIdentifier(identifier);
        // The enclosing method takes precedence over the enclosing class, and an identifier
        // outside both leaves result unchanged.
        if (climbUpFromIdentifier) {
            PsiMethod psiMethod;
            if ((psiMethod = PsiTreeUtil.getParentOfType(identifier, PsiMethod.class)) != null) {
                this.visitMethod(psiMethod);
                return;
            }

            PsiClass psiClass;
            if ((psiClass = PsiTreeUtil.getParentOfType(identifier, PsiClass.class)) != null) {
                this.visitClass(psiClass);
            }
        }
        else {
            this.result = new XRefItemBuilder().withIdentifier(identifier).make();
        }
    }

    @Override
    public void visitKeyword(PsiKeyword keyword) {
        super.visitKeyword(keyword);
        // Keywords never set result, and without a handler they are ignored silently.
        if (this.handler != null) {
            this.handler.apply("Cannot lookup cross references for keywords.");
        }

    }

    @Override
    public void visitAssignmentExpression(PsiAssignmentExpression expression) {
        super.visitAssignmentExpression(expression);
        // The item combines the left side's type, when known, with its last child if that is an
        // identifier, as name is in this.name = x. Either part may be missing, and make still
        // runs.
        PsiExpression psiExp = expression.getLExpression();
        XRefItemBuilder builder = new XRefItemBuilder();
        if (psiExp.getType() != null) {
            builder.withType(psiExp.getType());
        }

        if (psiExp.getLastChild() instanceof PsiIdentifier) {
            builder.withIdentifier((PsiIdentifier) psiExp.getLastChild());
        }

        this.result = builder.make();
    }

    @Override
    public void visitReturnStatement(PsiReturnStatement statement) {
        super.visitReturnStatement(statement);
        // The nearest method or lambda decides the type, so a return inside a lambda uses the
        // functional interface method's return type rather than the outer method's.
        PsiElement container = PsiTreeUtil.getParentOfType(statement, PsiMethod.class, PsiLambdaExpression.class);
        PsiTypeElement typeElement = null;
        if (container instanceof PsiMethod) {
            typeElement = ((PsiMethod) container).getReturnTypeElement();
        } else {
            PsiMethod method;
            if (container instanceof PsiLambdaExpression && (method = LambdaUtil.getFunctionalInterfaceMethod(((PsiLambdaExpression) container).getFunctionalInterfaceType())) != null) {
                typeElement = method.getReturnTypeElement();
            }
        }

        // With no return type element, as for a constructor or a lambda whose interface method
        // cannot be found, result stays as it was.
        if (typeElement != null) {
            this.result = new XRefItemBuilder().withType(typeElement.getType()).make();
        }
    }
}
