/*
 * A Java PSI visitor that, after element.accept, leaves in result an XRefItem for the visited
 * element. Declarations give class, method or variable items. Calls and new expressions give the
 * resolved method, or when it is unresolved, the qualifier's class plus candidate overloads that
 * match the argument count. References, assignments and return statements give type-centred items.
 * Each visit method that assigns result overwrites it, and several paths leave it untouched, so a
 * fresh visitor can end with null. withErrorHandler and withClimbUpFromIdentifier must be called
 * before accept to take effect.
 */
package com.obrolin.intellij.lean.xref.java;

import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.LambdaUtil;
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
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class ObrolinJavaElementVisitor extends JavaElementVisitor {

    /**
     * Raw Function that is applied only in visitKeyword, with a message string; its return value
     * is ignored.
     */
    private Function handler;
    /**
     * When true, visiting an identifier produces the item for its enclosing method or class
     * instead of the identifier's own text.
     */
    private boolean climbUpFromIdentifier;

    public XRefItem result;

    public ObrolinJavaElementVisitor withErrorHandler(@NotNull Function function) {
        this.handler = function;
        return this;
    }

    public ObrolinJavaElementVisitor withClimbUpFromIdentifier(boolean climb) {
        this.climbUpFromIdentifier = climb;
        return this;
    }

    @Override
    public void visitClass(PsiClass aClass) {
        super.visitClass(aClass);
        result = new XRefItemBuilder().withClass(aClass).make();
    }

    private void createMethodItem(PsiMethod method) {
        // Always extracts parameters, so method items carry one parameter list from the method's
        // declaration.
        result = new XRefItemBuilder().withMethod(method, true).make();
    }

    @Override
    public void visitMethod(PsiMethod method) {
        super.visitMethod(method);
        createMethodItem(method);
    }

    public void visitVariable(PsiVariable variable) {
        // Skips the base class's variable handling and goes straight to visitElement, then records
        // the variable's type and name.
        super.visitElement(variable);
        result = new XRefItemBuilder().withType(variable.getType()).withIdentifier(variable.getNameIdentifier()).make();
    }

    @Override
    public void visitDeclarationStatement(PsiDeclarationStatement statement) {
        super.visitDeclarationStatement(statement);
        // Each declared variable overwrites result, so for int a, b; the item describes b.
        for (PsiElement element : statement.getDeclaredElements()) {
            if (element instanceof PsiVariable) {
                visitVariable((PsiVariable) element);
            }
        }
    }

    /**
     * Keeps candidate methods whose parameter count n satisfies args <= n <= max(1, args). With no
     * arguments, candidates with 0 or 1 parameters pass; with 2 arguments, only 2-parameter
     * candidates pass. A missing argument list counts as zero arguments, and candidates that are
     * not methods are skipped.
     */
    private Collection<XRefItem.MethodParameters> getMethodParameters(PsiReference reference, PsiCallExpression expression) {
        Collection<XRefItem.MethodParameters> methodParameters = new ArrayList<>();
        int minParamsBound = expression.getArgumentList() == null ? 0 : expression.getArgumentList().getExpressions().length;
        int maxParamsBound = Math.max(1, minParamsBound);

        for (PsiElement element : TargetElementUtil.getInstance().getTargetCandidates(reference)) {
            if (element instanceof PsiMethod) {
                PsiMethod method = (PsiMethod) element;
                int parametersCount = method.getParameterList().getParametersCount();
                if (parametersCount <= maxParamsBound && parametersCount >= minParamsBound)
                    methodParameters.add(new XRefItem.MethodParameters(PsiUtils.getMethodParameters(method)));
            }
        }
        return methodParameters;
    }

    @Override
    public void visitMethodCallExpression(PsiMethodCallExpression expression) {
        super.visitMethodCallExpression(expression);
        PsiReferenceExpression ref = expression.getMethodExpression();
        if (!ref.isValid()) {
            return;
        }
        PsiMethod resolvedMethod = (PsiMethod) ref.resolve();
        if (resolvedMethod != null) {
            // A resolved call always yields the full method item; the fallback below runs only for
            // unresolved calls that have a name.
            createMethodItem(resolvedMethod);
        } else if (ref.getReferenceName() != null) {
            String methodName = ref.getReferenceName();
            PsiElement qualifier = ref.getQualifier();
            // An unresolved call with no qualifier, or with a qualifier resolving to neither a
            // variable nor a class, leaves result unchanged.
            if (qualifier != null && qualifier.getReference() != null) {
                PsiElement resolvedBasedReference = qualifier.getReference().resolve();
                String className = null;
                String qualifiedName = null;
                if (resolvedBasedReference instanceof PsiVariable) {
                    PsiVariable variable = ((PsiVariable) resolvedBasedReference);
                    PsiType variableType = variable.getType();
                    // Unlike the builder, these names are not passed through eraseGenerics, so a
                    // generic variable type keeps its type arguments in both names.
                    className = variableType.getPresentableText();
                    qualifiedName = variableType.getCanonicalText();
                } else if (resolvedBasedReference instanceof PsiClass) {
                    PsiClass psiClass = (PsiClass) resolvedBasedReference;
                    className = psiClass.getName();
                    qualifiedName = psiClass.getQualifiedName();
                }
                if (className != null && qualifiedName != null) {
                    // Signature and identifier are null here; the parameter lists come from
                    // overload candidates matching the argument count.
                    result = new XRefItem(className, qualifiedName, methodName, null, null,
                            getMethodParameters(ref, expression), false, false);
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
        // Anonymous class creation gives the reference to the base class or interface being
        // extended.
        PsiJavaCodeReferenceElement classReference = expression.getClassOrAnonymousClassReference();
        PsiMethod constructor = expression.resolveConstructor();
        if (constructor != null) {
            createMethodItem(constructor);
        } else if (classReference != null) {
            PsiClass resolvedClass = (PsiClass) classReference.resolve();
            String className;
            String qualifiedName;
            if (resolvedClass != null) {
                className = resolvedClass.getName();
                qualifiedName = resolvedClass.getQualifiedName();
            } else {
                className = classReference.getReferenceName();
                qualifiedName = classReference.getQualifiedName();
            }
            if (qualifiedName != null && className != null) {
                // Both names are generics-erased, and the parameter lists come from constructor
                // candidates of the class reference.
                result = new XRefItem(PsiUtils.eraseGenerics(className), PsiUtils.eraseGenerics(qualifiedName),
                        XRefItemBuilder.CONSTRUCTOR_METHOD_NAME, null,
                        null, getMethodParameters(classReference, expression), false, false);
            }
        }
    }

    @Override
    public void visitReferenceExpression(PsiReferenceExpression expression) {
        super.visitReferenceExpression(expression);
        if (expression != null) {
            PsiType type = expression.getType();
            if (type != null) {
                // Only the expression's type is kept, erased; an expression without a type leaves
                // result unchanged.
                result = new XRefItem(PsiUtils.eraseGenerics(type.getCanonicalText()));
            }
        }
    }

    @Override
    public void visitReferenceElement(PsiJavaCodeReferenceElement reference) {
        super.visitReferenceElement(reference);
        if (reference != null) {
            PsiElement resolved = reference.resolve();
            // Only references that resolve to a class set result. A class with no qualified name,
            // such as a local or anonymous class, sets result to null and discards any earlier
            // value.
            if (resolved instanceof PsiClass) {
                PsiClass psiClass = (PsiClass) resolved;
                String name = psiClass.getQualifiedName();
                result = name != null ? new XRefItem(PsiUtils.eraseGenerics(name)) : null;
            }
        }
    }

    @Override
    public void visitIdentifier(PsiIdentifier identifier) {
        super.visitIdentifier(identifier);
        if (climbUpFromIdentifier) {
            // The nearest enclosing method takes priority over the class, so an identifier inside
            // a method body yields the method's item.
            PsiMethod method = PsiTreeUtil.getParentOfType(identifier, PsiMethod.class);
            if (method != null) {
                visitMethod(method);
            } else {
                PsiClass aClass = PsiTreeUtil.getParentOfType(identifier, PsiClass.class);
                if (aClass != null) {
                    visitClass(aClass);
                }
            }
        } else {
            result = new XRefItemBuilder().withIdentifier(identifier).make();
        }
    }

    @Override
    public void visitKeyword(PsiKeyword keyword) {
        super.visitKeyword(keyword);
        // Keywords never set result; with no handler they are ignored silently.
        if (this.handler != null) {
            this.handler.apply("Cannot lookup cross references for keywords.");
        }
    }

    @Override
    public void visitAssignmentExpression(PsiAssignmentExpression expression) {
        super.visitAssignmentExpression(expression);
        PsiExpression lExpression = expression.getLExpression();
        XRefItemBuilder xRefItemBuilder = new XRefItemBuilder();
        PsiType expressionType = lExpression.getType();
        if (expressionType != null) {
            xRefItemBuilder.withType(lExpression.getType());
        }
        // The name is taken only when the left side ends in an identifier. For this.count = 1 that
        // is count, while for a[i] = x the last child is a bracket. result is replaced even when
        // neither type nor name was found.
        if (lExpression.getLastChild() instanceof PsiIdentifier) {
            xRefItemBuilder.withIdentifier((PsiIdentifier) lExpression.getLastChild());
        }
        result = xRefItemBuilder.make();
    }

    @Override
    public void visitReturnStatement(PsiReturnStatement statement) {
        super.visitReturnStatement(statement);

        // Whichever is nearer, the enclosing method or lambda, decides which return type is used.
        // For a lambda, the functional interface method's declared return type is read without
        // substituting the lambda's type arguments.
        PsiElement parent = PsiTreeUtil.getParentOfType(statement, PsiMethod.class, PsiLambdaExpression.class);
        PsiTypeElement returnTypeElement = null;

        if (parent instanceof PsiMethod) {
            returnTypeElement = ((PsiMethod) parent).getReturnTypeElement();
        } else if (parent instanceof PsiLambdaExpression) {
            PsiType interfaceType = ((PsiLambdaExpression) parent).getFunctionalInterfaceType();
            PsiMethod interfaceMethod = LambdaUtil.getFunctionalInterfaceMethod(interfaceType);
            if (interfaceMethod != null) {
                returnTypeElement = interfaceMethod.getReturnTypeElement();
            }
        }

        // A constructor or an unresolvable lambda target has no return type element, so result
        // stays unchanged.
        if (returnTypeElement != null) {
            result = new XRefItemBuilder().withType(returnTypeElement.getType()).make();
        }
    }
}
