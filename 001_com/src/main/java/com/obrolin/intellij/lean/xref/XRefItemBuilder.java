/*
 * Collects class, method, identifier and type details from IntelliJ PSI elements into mutable
 * fields, then make() packs them into an XRefItem. Each with* method overwrites some of the fields
 * and returns the same builder, so a later call replaces values that an earlier call set.
 * withPsiCallExpression splits constructor calls from method calls. Method calls with a resolvable
 * qualifier take their class from the qualifying variable's declared type or from the qualifying
 * class; all other method calls take it from the method's containing class. A null @NotNull
 * argument ends in an IllegalArgumentException from the reporting helper at the end.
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

@SuppressWarnings("WeakerAccess")
public class XRefItemBuilder {
    /**
     * Method name recorded for constructors, used both by withMethod and by
     * handleNewCallExpression so callers can match either path on one value.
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
     * Set only by withMethod with includeParameters true, and then always to a one-element list;
     * otherwise it stays null when make() is called.
     */
    @Nullable
    Collection<XRefItem.MethodParameters> methodParameters;
    /**
     * Only ever set to TRUE, so make() receives either TRUE or null, never FALSE.
     */
    @Nullable
    private Boolean isPrimitive;
    private boolean beforeFocal;
    /**
     * Set by withType, withClass and withMethod only; the call-expression paths leave it as is.
     */
    private Type type;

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
        // An invalid type leaves every field unchanged and the builder is returned as is.
        if (type.isValid()) {
            PsiClass psiClass;
            // When no class resolves (for example the primitive int) or the class has no qualified
            // name, the names come from the type's canonical text instead of from a PsiClass.
            if ((psiClass = PsiTypesUtil.getPsiClass(type)) == null || psiClass.getQualifiedName() == null) {
                // The same text fills both qualifiedClassName and, after
                // PsiUtils.unqualifyDottedName, className.
                String ct = PsiUtils.eraseGenerics(type.getCanonicalText());
                this.className = PsiUtils.unqualifyDottedName(ct);
                this.qualifiedClassName = ct;
                this.type = Type.makeFrom(type);
            } else {
                String eraseGenerics = PsiUtils.eraseGenerics(psiClass.getQualifiedName());
                this.className = PsiUtils.unqualifyDottedName(eraseGenerics);
                this.qualifiedClassName = eraseGenerics;
                this.type = Type.makeFrom(type);
            }

            // Never reset to null or FALSE, so a reused builder keeps TRUE after once seeing a
            // primitive type.
            if (PsiUtils.isPrimitiveType(type)) {
                isPrimitive = Boolean.TRUE;
            }
        }
        return this;
    }

    public XRefItemBuilder withIdentifier(PsiIdentifier identifier) {
        // A null identifier clears any earlier value rather than keeping it.
        this.identifier = identifier == null ? null : identifier.getText();
        return this;
    }

    /**
     * Every call builds a fresh XRefItem from the current field values, so the builder can keep
     * changing afterwards.
     */
    public XRefItem make() {
        return new XRefItem(this.className, this.qualifiedClassName, this.methodName, this.identifier, this.methodParameters, this.type, this.isPrimitive, this.beforeFocal);
    }

    /**
     * Sets only the class-related fields and type; method name, parameters and identifier keep
     * whatever earlier calls gave them.
     */
    public XRefItemBuilder withClass(@NotNull PsiClass pc) {
        if (pc == null) $$$reportNull$$$0(0);
        this.qualifiedClassName = PsiUtils.eraseGenerics(pc.getQualifiedName());
        this.className = PsiUtils.eraseGenerics(pc.getName());
        this.type = Type.makeFromResolved(pc);
        return this;
    }

    /**
     * A method without a containing class returns the builder untouched, so no field is set at
     * all.
     */
    public XRefItemBuilder withMethod(@NotNull PsiMethod method, boolean includeParameters) {
        if (method == null) $$$reportNull$$$0(1);
        PsiClass containingClass;
        if ((containingClass = method.getContainingClass()) == null) {
            return this;
        }
        this.qualifiedClassName = PsiUtils.eraseGenerics(containingClass.getQualifiedName());
        this.className = PsiUtils.eraseGenerics(containingClass.getName());
        this.type = Type.makeFromResolved(containingClass);
        // Constructors are recorded as "<init>" rather than by their own name.
        this.methodName = method.isConstructor() ? "<init>" : method.getName();
        this.methodSignature = method.getSignature(PsiSubstitutor.EMPTY);

        if (includeParameters) {
            // PsiUtils.getMethodParameters returns a pair of string lists, and both are wrapped
            // into a single MethodParameters entry.
            Map.Entry<List<String>, List<String>> methodParams = PsiUtils.getMethodParameters(method);
            this.methodParameters = Collections.singletonList(new XRefItem.MethodParameters(methodParams.getKey(), methodParams.getValue()));
        }
        return this;
    }

    /**
     * Subtypes other than new-expressions and method calls leave the builder unchanged.
     */
    public XRefItemBuilder withPsiCallExpression(@NotNull PsiCallExpression pce) {
        if (pce == null) $$$reportNull$$$0(2);
        if (pce instanceof PsiNewExpression) {
            return handleNewCallExpression((PsiNewExpression) pce);
        } else if (pce instanceof PsiMethodCallExpression) {
            return handleMethodCallExpression((PsiMethodCallExpression) pce);
        }
        return this;
    }

    @NotNull
    private XRefItemBuilder handleNewCallExpression(@NotNull PsiNewExpression newExpression) {
        if (newExpression == null) $$$reportNull$$$0(3);
        PsiJavaCodeReferenceElement classReference;
        // A new-expression with no class reference, such as an array creation, sets nothing.
        if ((classReference = newExpression.getClassReference()) == null) {
            return this;
        }
        PsiClass pc;
        if ((pc = (PsiClass) PsiUtils.safeResolve(classReference)) == null) {
            return this;
        }

        this.qualifiedClassName = PsiUtils.eraseGenerics(pc.getQualifiedName());
        this.className = PsiUtils.eraseGenerics(pc.getName());
        // Unlike withMethod, this path sets neither type nor methodSignature.
        this.methodName = CONSTRUCTOR_METHOD_NAME;
        return this;
    }

    @Nullable
    private XRefItemBuilder handleMethodCallExpression(@NotNull PsiMethodCallExpression pme) {
        if (pme == null) $$$reportNull$$$0(7);
        PsiReferenceExpression methodExpression;
        PsiMethod method;
        // An unresolved method leaves the builder unchanged.
        if ((method = PsiUtils.safeResolveMethodReference(methodExpression = pme.getMethodExpression())) == null) {
            return this;
        }
        PsiElement qualifier;
        // Unqualified calls, and qualifiers that carry no reference, fall back to withMethod
        // without parameters, so the class is the method's declaring class.
        if ((qualifier = methodExpression.getQualifier()) == null || qualifier.getReference() == null) {
            return this.withMethod(method, false);
        }
        PsiElement element;
        if ((element = PsiUtils.safeResolve(qualifier.getReference())) instanceof PsiVariable) {
            PsiVariable variable = (PsiVariable) element;
            // className comes from the variable's declared type text, while qualifiedClassName
            // comes from the method's declaring class, so the two can name different classes when
            // the method is inherited.
            this.className = PsiUtils.eraseGenerics(variable.getType().getPresentableText());
            PsiClass containingClass;
            if ((containingClass = method.getContainingClass()) != null) {
                this.qualifiedClassName = PsiUtils.eraseGenerics(containingClass.getQualifiedName());
            }
            this.methodName = method.getName();
            this.methodSignature = method.getSignature(PsiSubstitutor.EMPTY);

        } else if (element instanceof PsiClass) {
            PsiClass pc = (PsiClass) element;
            this.qualifiedClassName = PsiUtils.eraseGenerics(pc.getQualifiedName());
            this.className = PsiUtils.eraseGenerics(pc.getName());
            this.methodName = method.getName();
            this.methodSignature = method.getSignature(PsiSubstitutor.EMPTY);
        }
        return this;
    }

    public XRefItemBuilder withBeforeFocal(boolean beforeFocal) {
        this.beforeFocal = beforeFocal;
        return this;
    }

    private static void $$$reportNull$$$0(int n) {
        String string;
        Object[] arrobject;
        switch (n) {
            case 4:
            case 5:
            case 6: {
                string = "@NotNull method %s.%s must not return null";
                arrobject = new Object[2];
                break;
            }
            default: {
                string = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                arrobject = new Object[3];
            }
        }
        switch (n) {
            case 1: {
                arrobject[0] = "method";
                break;
            }
            case 2: {
                arrobject[0] = "expression";
                break;
            }
            case 3: {
                arrobject[0] = "newExpression";
                break;
            }
            case 4:
            case 5:
            case 6: {
                arrobject[0] = "com/obrolin/intellij/lean/xref/XRefItemBuilder";
                break;
            }
            case 7: {
                arrobject[0] = "pme";
                break;
            }
            default: {
                arrobject[0] = "aClass";
            }
        }
        switch (n) {
            case 4:
            case 5:
            case 6: {
                arrobject[1] = "handleNewCallExpression";
                break;
            }
            default: {
                arrobject[1] = "com/obrolin/intellij/lean/xref/XRefItemBuilder";
            }
        }
        switch (n) {
            case 1: {
                arrobject[2] = "withMethod";
                break;
            }
            case 2: {
                arrobject[2] = "withPsiCallExpression";
                break;
            }
            case 3: {
                arrobject[2] = "handleNewCallExpression";
                break;
            }
            case 4:
            case 5:
            case 6: {
                break;
            }
            case 7: {
                arrobject[2] = "handleMethodCallExpression";
                break;
            }
            default: {
                arrobject[2] = "withClass";
            }
        }
        String message = String.format(string, arrobject);
        switch (n) {
            case 4:
            case 5:
            case 6: {
                throw new IllegalStateException(message);
            }
            default: {
                throw new IllegalArgumentException(message);
            }
        }
    }
}
