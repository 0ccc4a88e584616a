/*
 * Holds the names declared together with a variable and their declared type, built from either a
 * variable or a declaration statement. Both factories take names only from local variables through
 * getDeclaredName, so fields, classes and unnamed variables add nothing. The names go into a set,
 * so declaration order is not kept.
 */
package com.obrolin.intellij.lean.psi;

import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiResourceList;
import com.intellij.psi.PsiResourceListElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DeclarationInformation {
    Set<String> declaredNames;
    PsiType declaredType;

    public DeclarationInformation(Set<String> declaredNames, PsiType declaredType) {
        this.declaredNames = declaredNames;
        this.declaredType = declaredType;
    }

    public Set<String> getDeclaredNames() {
        return declaredNames;
    }

    public PsiType getDeclaredType() {
        return declaredType;
    }

    /**
     * The type is always the given variable's own, while the names depend on its parent. A
     * declaration statement gives all its locals, so b in int a, b; yields {a, b}. A resource list
     * gives this resource and those after it, and any other parent, such as a parameter list,
     * gives an immutable empty set.
     */
    public static DeclarationInformation makeFrom(PsiVariable element){
         PsiType type = element.getType();
         Set<String> names;

         if (element.getParent() instanceof PsiDeclarationStatement) {
             names = Arrays
                     .stream(((PsiDeclarationStatement) element.getParent()).getDeclaredElements())
                     .map(DeclarationInformation::getDeclaredName)
                     .filter(Objects::nonNull)
                     .collect(Collectors.toSet());
         } else if (element.getParent() instanceof PsiResourceList){
             names = getDeclaredNamesFromResourceList(element);
         }  else {
             names = Collections.emptySet();
         }

         return new DeclarationInformation(names, type);
    }

    /**
     * Takes the type from the first declared element only, so int a, b[]; gives type int and names
     * {a, b}. A statement that declares no variable, such as a local class, gives a null type and
     * no names.
     */
    public static DeclarationInformation makeFrom(PsiDeclarationStatement element) {
        PsiType type = null;
        PsiElement[] elements = element.getDeclaredElements();
        Set<String> names =  Arrays.stream(elements)
                .map(DeclarationInformation::getDeclaredName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (elements.length > 0 && (elements[0] instanceof PsiVariable)){
            type = ((PsiVariable) elements[0]).getType();
        }
        return new DeclarationInformation(names, type);
    }

    @NotNull
    private static Set<String> getDeclaredNamesFromResourceList(PsiVariable element) {
        Set<String> names = new HashSet<>();
        String name;
        if ((name = getDeclaredName(element)) != null){
            names.add(name);
        }
        Iterator<PsiResourceListElement> iterator = ((PsiResourceList) element.getParent()).iterator();

        // skip resources up to and including the given variable
        while (iterator.hasNext()){
            if (iterator.next().equals(element))
                break;
        }

        while (iterator.hasNext()){
            if ((name = getDeclaredName(iterator.next())) != null){
                names.add(name);
            }
        }

        return names;
    }

    /**
     * Returns null for anything but a local variable with a name identifier; both factories filter
     * these nulls out.
     */
    private static String getDeclaredName(PsiElement element){
        if (element instanceof PsiLocalVariable){
            PsiIdentifier identifier;
            if ((identifier = ((PsiLocalVariable) element).getNameIdentifier())!=null) {
                return identifier.getText();
            }
        }
        return null;
    }
}
