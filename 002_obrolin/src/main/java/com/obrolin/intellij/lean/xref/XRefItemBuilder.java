/*
 * Collects the fields of an XRefItem from PSI types, classes, methods, call expressions and
 * identifiers, then builds the item with make(). Each with-method overwrites only the fields it
 * sets and leaves the rest alone, so for any field the last call that touches it wins. make()
 * passes every current field to the XRefItem constructor and does not reset the builder. Class
 * names are run through PsiUtils.eraseGenerics. withPsiCallExpression hands new expressions to one
 * handler, which records the constructor marker, and method calls to another, which takes the
 * class from the call's qualifier or falls back to withMethod.
 */
package com.obrolin.intellij.lean.xref;

import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XRefItemBuilder {
    /**
     * Stands in as the method name for constructors, both here and in ObrolinJavaElementVisitor,
     * so that constructor items can be told apart from ordinary methods.
     */
    public static final String CONSTRUCTOR_METHOD_NAME = "<init>";

    @Nullable
    protected String className;
    @Nullable
    protected String methodName;
    @Nullable
    protected MethodSignature methodSignature;
    @Nullable
    protected String qualifiedClassName;
    @Nullable
    protected String identifier;
    /**
     * Only withMethod with extractParams set fills this, and it always holds exactly one
     * MethodParameters built from that method's declaration.
     */
    @Nullable
    Collection<XRefItem.MethodParameters> methodParameters;

    /**
     * Only withType changes this, and only for a valid type; isPrimitive and beforeFocal start out
     * false.
     */
    private boolean isPrimitive;
    private boolean beforeFocal;

    public XRefItemBuilder withClassName(String className) {
        this.className = className;
        return this;
    }

    public XRefItemBuilder withQualifiedClassName(String qualifiedClassName) {
        this.qualifiedClassName = qualifiedClassName;
        return this;
    }

    public XRefItemBuilder withMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public XRefItemBuilder withMethodSignature(MethodSignature methodSignature) {
        this.methodSignature = methodSignature;
        return this;
    }

    public XRefItemBuilder withType(PsiType type) {
        // An invalid type leaves every field unchanged, including isPrimitive.
        if (type.isValid()) {
            PsiClass psiClass = PsiTypesUtil.getPsiClass(type);
            if (psiClass != null) {
                this.className = PsiUtils.eraseGenerics(psiClass.getName());
                this.qualifiedClassName = PsiUtils.eraseGenerics(psiClass.getQualifiedName());
            } else {
                // Types with no backing PsiClass, such as primitives or unresolved types, take
                // both the simple and the qualified name from the same canonical text.
                this.className = PsiUtils.eraseGenerics(type.getCanonicalText());
                this.qualifiedClassName = PsiUtils.eraseGenerics(type.getCanonicalText());
            }
            this.isPrimitive = PsiUtils.isPrimitiveType(type);
        }
        return this;
    }

    public XRefItemBuilder withIdentifier(PsiIdentifier identifier) {
        // Passing null clears any identifier that was set before.
        this.identifier = identifier == null ? null : identifier.getText();
        return this;
    }

    public XRefItem make() {
        return new XRefItem(className, qualifiedClassName, methodName, methodSignature, identifier, methodParameters, isPrimitive, beforeFocal);
    }

    public XRefItemBuilder withClass(@NotNull PsiClass aClass) {
        qualifiedClassName = PsiUtils.eraseGenerics(aClass.getQualifiedName());
        className = PsiUtils.eraseGenerics(aClass.getName());
        return this;
    }

    /**
     * A method with no containing class leaves the builder unchanged. The signature uses the empty
     * substitutor, so no type arguments are substituted into it.
     */
    public XRefItemBuilder withMethod(@NotNull PsiMethod method, boolean extractParams) {
        PsiClass aClass = method.getContainingClass();
        if (aClass == null) {
            return this;
        }
        qualifiedClassName = PsiUtils.eraseGenerics(aClass.getQualifiedName());
        className = PsiUtils.eraseGenerics(aClass.getName());
        methodName = method.isConstructor() ? CONSTRUCTOR_METHOD_NAME : method.getName();
        methodSignature = method.getSignature(PsiSubstitutor.EMPTY);
        if (extractParams) {
            // The entry's key and value lists are passed in that order to the MethodParameters
            // constructor.
            Map.Entry<List<String>, List<String>> params = PsiUtils.getMethodParameters(method);
            methodParameters = Collections.singletonList(new XRefItem.MethodParameters(params.getKey(), params.getValue()));
        }
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public XRefItemBuilder withPsiCallExpression(@NotNull PsiCallExpression expression) {
        if (expression instanceof PsiNewExpression) {
            return handleNewCallExpression((PsiNewExpression) expression);
        }
        if (expression instanceof PsiMethodCallExpression) {
            return handleMethodCallExpression((PsiMethodCallExpression) expression);
        }
        return this;
    }

    @NotNull
    private XRefItemBuilder handleNewCallExpression(@NotNull PsiNewExpression newExpression) {
        PsiJavaCodeReferenceElement classReference = newExpression.getClassReference();
        if (classReference == null) {
            return this;
        }
        PsiClass resolvedClass = (PsiClass) classReference.resolve();
        if (resolvedClass == null) {
            return this;
        }
        qualifiedClassName = PsiUtils.eraseGenerics(resolvedClass.getQualifiedName());
        className = PsiUtils.eraseGenerics(resolvedClass.getName());
        // Only the class names and the constructor marker are set here; the signature and
        // parameters stay as they were.
        methodName = CONSTRUCTOR_METHOD_NAME;
        return this;
    }

    @Nullable
    private XRefItemBuilder handleMethodCallExpression(@NotNull PsiMethodCallExpression methodCall) {
        PsiReferenceExpression ref = methodCall.getMethodExpression();
        // An invalid reference is handled the same way as an unresolved one.
        PsiMethod resolvedMethod = ref.isValid() ? (PsiMethod) ref.resolve() : null;
        if (resolvedMethod == null) { //unresolved
            return this;
        }
        PsiElement qualifier = ref.getQualifier();
        // With a qualifier that resolves to a variable, className comes from the variable's
        // declared type text, while qualifiedClassName comes from the class that declares the
        // resolved method. The two can therefore name different classes, for example a subclass
        // variable calling an inherited method.
        if (qualifier != null && qualifier.getReference() != null) {
            PsiReference baseReference = qualifier.getReference();
            PsiElement resolvedBasedReference = baseReference.resolve();
            if (resolvedBasedReference instanceof PsiVariable) {
                PsiVariable variable = ((PsiVariable) resolvedBasedReference);
                className = PsiUtils.eraseGenerics(variable.getType().getPresentableText());
                PsiClass aClass = resolvedMethod.getContainingClass();
                if (aClass != null) {
                    qualifiedClassName = PsiUtils.eraseGenerics(aClass.getQualifiedName());
                }
                methodName = resolvedMethod.getName();
                methodSignature = resolvedMethod.getSignature(PsiSubstitutor.EMPTY);
            } else if (resolvedBasedReference instanceof PsiClass) {
                PsiClass aClass = (PsiClass) resolvedBasedReference;
                qualifiedClassName = PsiUtils.eraseGenerics(aClass.getQualifiedName());
                className = PsiUtils.eraseGenerics(aClass.getName());
                methodName = resolvedMethod.getName();
                methodSignature = resolvedMethod.getSignature(PsiSubstitutor.EMPTY);
            }
            // A qualifier that resolves to anything else leaves the builder unchanged and does not
            // fall back to withMethod.
            return this;
        }

        // Unqualified calls, and qualifiers that have no reference, use the declaring class of the
        // resolved method and skip parameter extraction.
        return withMethod(resolvedMethod, false);
    }

    public XRefItemBuilder withBeforeFocal(boolean beforeFocal) {
        this.beforeFocal = beforeFocal;
        return this;
    }
}
