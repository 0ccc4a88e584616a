/*
 * Helpers that turn PSI type information into XRefItem type-parameter lists and nested qualified
 * names, plus a per-call-expression cache of XRefItems. getOrCreateXRefItem builds an item with
 * XRefItemBuilder and stores it in the call expression's user data. Later calls return a new
 * XRefItem built from the stored one, differing only in the beforeFocal flag they pass. Items are
 * stored only when class name, qualified class name and method name are all non-empty, so partly
 * resolved calls are rebuilt each time.
 */
package com.obrolin.intellij.lean.xref;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiTypeParameterList;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XRefUtils {

    /**
     * User-data key under which a built XRefItem is attached to its PsiCallExpression.
     */
    private static final Key<XRefItem> OBROLIN_XREF_ITEM_KEY = Key.create("OBROLIN_XREF_ITEM_KEY");

    @Nullable
    public static List<XRefItem.TypeParameter> makeTypeParameterList(@NotNull PsiClass psiClass) {
        if (psiClass == null) $$$reportNull$$$0(0);
        PsiTypeParameterList pl;
        // A class without a type parameter list yields null; a list with no parameters yields an
        // empty list.
        if ((pl = psiClass.getTypeParameterList()) == null)
            return null;

        return Arrays.stream(pl.getTypeParameters())
            .map(tp -> new XRefItem.TypeParameter(tp.getName(), tp.getQualifiedName()))
            .collect(Collectors.toList());
    }

    @Nullable
    public static List<XRefItem.TypeParameter> makeTypeParameterList(@NotNull PsiClassReferenceType psiClassReferenceType) {
        if (psiClassReferenceType == null) $$$reportNull$$$0(1);
        return Arrays.stream(psiClassReferenceType.getParameters())
            .map(tp -> new XRefItem.TypeParameter(tp.getCanonicalText(), tp.getCanonicalText()))
            .collect(Collectors.toList());
    }

    @Nullable
    public static String toDeepQualifiedName(@NotNull XRefItem xRefItem) {
        if (xRefItem == null) $$$reportNull$$$0(2);
        // An empty rendering of the item's Type falls back to the item's qualified class name.
        return StringUtil.defaultIfEmpty(toDeepQualifiedName(xRefItem.getType()),
                                         xRefItem.getQualifiedClassName());
    }

    @NotNull
    private static String toDeepQualifiedName(@Nullable Type type) {
        String typeName;
        // A null type or an empty name gives "", and then the parameters are not looked at.
        if (StringUtil.isEmpty(typeName = type == null ? null : type.fullyQualifiedName))
            return "";

        if (ContainerUtil.isEmpty(type.parameters)) {
            if (typeName == null) $$$reportNull$$$0(3);
            return typeName;
        } else {
            String str = typeName + "<" + type.parameters.stream().map(XRefUtils::toDeepQualifiedName).collect(Collectors.joining(",")) + ">";
            if (str == null) $$$reportNull$$$0(4);
            return str;
        }
    }

    @NotNull
    public static XRefItem getOrCreateXRefItem(@NotNull PsiCallExpression expression, boolean callExpressionBeforeFocal) {
        if (expression == null) $$$reportNull$$$0(5);
        XRefItem xRef;
        // A cached item is not returned itself; a new one is built from it, and only that one gets
        // the caller's beforeFocal value.
        if ((xRef = expression.getUserData(OBROLIN_XREF_ITEM_KEY)) != null) {
            XRefItem builder;
            (builder = new XRefItem(xRef)).setBeforeFocal(callExpressionBeforeFocal);
            return builder;
        } else {
            xRef = new XRefItemBuilder()
                .withPsiCallExpression(expression)
                .withBeforeFocal(callExpressionBeforeFocal).make();

            // Caching needs all three names non-empty, so an unresolved call is rebuilt on every
            // request.
            if (Stream.of(xRef.getClassName(), xRef.getQualifiedClassName(), xRef.getMethodName()).allMatch(StringUtil::isNotEmpty)) {
                expression.putUserData(OBROLIN_XREF_ITEM_KEY, xRef);
            }

            if (xRef == null) $$$reportNull$$$0(7);
            return xRef;
        }
    }

    private static /*synthetic*/ void $$$reportNull$$$0(int n) {
        String string;
        String string2;
        Object[] arrobject;
        switch (n) {
            case 3: 
            case 4: 
            case 6: 
            case 7: {
                string = "@NotNull method %s.%s must not return null";
                break;
            }
            default: {
                string = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
            }
        }
        switch (n) {
            default: {
                string2 = "com/obrolin/intellij/lean/xref/XRefUtils";
                break;
            }
            case 3: 
            case 4: 
            case 6: 
            case 7: {
                string2 = "com/obrolin/intellij/lean/xref/XRefUtils";
                break;
            }
        }
        switch (n) {
            default: {
                arrobject = new Object[3];
                break;
            }
            case 3: 
            case 4: 
            case 6: 
            case 7: {
                arrobject = new Object[2];
            }
        }
        switch (n) {
            default: {
                arrobject[0] = "psiClass";
                break;
            }
            case 1: {
                arrobject[0] = "psiClassReferenceType";
                break;
            }
            case 2: {
                arrobject[0] = "xRefItem";
                break;
            }
            case 3: 
            case 4: 
            case 6: 
            case 7: {
                arrobject[0] = "com/obrolin/intellij/lean/xref/XRefUtils";
                break;
            }
            case 5: {
                arrobject[0] = "expression";
            }
        }
        switch (n) {
            default: {
                arrobject[1] = string2;
                break;
            }
            case 3: 
            case 4: {
                arrobject[1] = "toDeepQualifiedName";
                break;
            }
            case 6: 
            case 7: {
                arrobject[1] = "getOrCreateXRefItem";
            }
        }
        switch (n) {
            default: {
                arrobject[2] = "makeTypeParameterList";
                break;
            }
            case 2: {
                arrobject[2] = "toDeepQualifiedName";
                break;
            }
            case 3: 
            case 4: 
            case 6: 
            case 7: {
                break;
            }
            case 5: {
                arrobject[2] = "getOrCreateXRefItem";
            }
        }
        String string3 = String.format(string, arrobject);
        switch (n) {
            default: {
                throw new IllegalArgumentException(string3);
            }
            case 3: 
            case 4: 
            case 6: 
            case 7: 
        }
        throw new IllegalStateException(string3);
    }
}
