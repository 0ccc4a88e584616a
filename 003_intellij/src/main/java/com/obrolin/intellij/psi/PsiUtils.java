/*
 * Turns PSI elements and method signatures into plain strings, mainly for logging and for building
 * search queries. The main query builder looks only at identifiers and checks their enclosing
 * call, then reference, then method, in that order. The other helpers trim or format names and
 * signatures, or find the method or variable behind an element.
 */
package com.obrolin.intellij.psi;

import com.obrolin.intellij.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiUtils {

    @SuppressWarnings("UnusedDeclaration")
    @Nullable
    public static String getGeneralizedQuery(@NotNull PsiElement element) {
        // Logs the element and its whole ancestor chain before any checks, so every call leaves a
        // trace even when it returns null.
        ObrolinUtils.LOG.info("GGQ: " + element + " --- " + element.getClass());
        ObrolinUtils.LOG.info("GGQ: " + pathToRoot(element));
        // Only identifiers produce a query. Any other element type falls through to null.
        if (element instanceof PsiIdentifier) {
            PsiMethodCallExpression pme = PsiTreeUtil.getParentOfType(element, PsiMethodCallExpression.class);
            if (pme != null) {
                PsiReferenceExpression ref = pme.getMethodExpression();
                // The call text is returned only when the callee resolves. The resolved signature
                // is only logged.
                PsiMethod resolve = (PsiMethod) ref.resolve();
                if (resolve == null) {
                    ObrolinUtils.LOG.info("GGQ: " + pme.toString() + " --- " + "could not resolve");
                    return null;
                } else {
                    ObrolinUtils.LOG.info("GGQ: " + pme.toString() + " --- " + resolve + "---" + resolve.getSignature(PsiSubstitutor.EMPTY));
                }
                return pme.getText();
            }

            // Reached only when the identifier is not inside a method call. The query is then the
            // type of the enclosing reference expression, or null if that type is unknown.
            PsiReferenceExpression exp = PsiTreeUtil.getParentOfType(element, PsiReferenceExpression.class);
            if (exp != null) {

                PsiType type = exp.getType();
                ObrolinUtils.LOG.info("GGQ: ref" + type);

                return type != null ? type.toString() : null;
            }

            // Last case: an identifier inside a method declaration gives the method's signature
            // string, built with an empty substitutor so generics stay unbound.
            PsiMethod method = PsiTreeUtil.getParentOfType(element, PsiMethod.class);
            if (method != null) {
                MethodSignature sig = method.getSignature(PsiSubstitutor.EMPTY);
                ObrolinUtils.LOG.info("GGQ: method" + sig);
                return sig.toString();
            }
        }
        return null;
    }

    public static String unqualifyName(@NotNull String qualifiedName) {
        // Keeps the text after the last slash. For example, "a/b/C" gives "C", "a/" gives "", and
        // "C" with no slash is returned unchanged.
        final int lastSlash = qualifiedName.lastIndexOf("/");
        if (lastSlash >= 0 && lastSlash != qualifiedName.length()) {
            return qualifiedName.substring(lastSlash + 1);
        }
        return qualifiedName;
    }

    @NotNull
    private static String pathToRoot(PsiElement element) {
        StringBuilder b = new StringBuilder();
        for (PsiElement curr = element; curr != null; curr = curr.getParent()) {
            b.append(curr);
            b.append("|");
        }
        return b.toString();
    }

    @SuppressWarnings("unused")
    @Nullable
    private static PsiMethod findMethod(PsiElement element) {
        PsiMethod method = element instanceof PsiMethod
                ? (PsiMethod) element
                : PsiTreeUtil.getParentOfType(element, PsiMethod.class);
        // A method inside an anonymous class is skipped by searching again from its parent. This
        // climbs to the nearest enclosing method outside any nested anonymous classes.
        if (method != null && method.getContainingClass() instanceof PsiAnonymousClass)
            return findMethod(method.getParent());
        return method;
    }

    @SuppressWarnings("unused")
    @Nullable
    public static String eraseGenerics(@Nullable String name) {
        if (null == name) return null;
        int index = name.indexOf("<");
        // The text is cut only when "<" comes after the first character. For example,
        // "List<String>" gives "List", while "<T>" is returned unchanged.
        if (index > 0) return name.substring(0, index);
        return name;
    }

    @SuppressWarnings("unused")
    @Nullable
    private PsiVariable getVariable(PsiElement element) {
        if (!(element instanceof PsiJavaToken)) return null;
        PsiJavaToken token = (PsiJavaToken) element;
        PsiElement parent = token.getParent();
        if (parent instanceof PsiVariable) {
            return (PsiVariable) parent;
        }

        if (parent instanceof PsiReferenceExpression) {
            PsiReferenceExpression referenceExpression = (PsiReferenceExpression) parent;
            PsiElement resolvedReference = referenceExpression.resolve();
            if (resolvedReference instanceof PsiVariable) {
                return (PsiVariable) resolvedReference;
            }
        }
        if (parent instanceof PsiJavaCodeReferenceElement) {
            PsiJavaCodeReferenceElement javaCodeReferenceElement = (PsiJavaCodeReferenceElement) parent;
            return PsiTreeUtil.getParentOfType(javaCodeReferenceElement, PsiVariable.class);
        }
        return null;
    }

    @SuppressWarnings("unused")
    @Nullable
    public static String methodSignatureForWebfront(@Nullable final MethodSignature ms) {
        if (ms == null)
            return null;

        try {
            final StringBuilder sb = new StringBuilder();
            String sep = "<";
            for (PsiTypeParameter typeParameter : ms.getTypeParameters()) {
                sb.append(sep).append(typeParameter.getName());
                sep = ",";
            }
            // A "," separator means at least one type parameter was written, so the angle bracket
            // must be closed.
            if (sep.equals(","))
                sb.append(">");

            final PsiType[] parameterTypes = ms.getParameterTypes();
            // The parameter types' canonical text is read inside a read action. Type parameter
            // names above are read outside it.
            ApplicationManager.getApplication().runReadAction(new Runnable() {
                @Override
                public void run() {
                    if (parameterTypes.length != 0) {
                        String sep = "(";
                        for (PsiType pt : parameterTypes) {
                            sb.append(sep).append(pt.getCanonicalText());
                            sep = ",";
                        }
                        sb.append(")");
                    } else
                        sb.append("()");
                }
            });
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
