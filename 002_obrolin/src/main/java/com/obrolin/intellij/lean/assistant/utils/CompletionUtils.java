package com.obrolin.intellij.lean.assistant.utils;

import com.obrolin.intellij.lean.assistant.model.LocalCompletion;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CompletionUtils {

    /**
     * Create the search query from the fully qualified name (package, class name and all)
     * It could be used for method query, with the first upper case letter finds the beginning of the class name
     * It could be used for constructor query to find only relevant instantiation
     *
     * @param fullyQualifiedName the fully qualified name of the class or method
     * @param isMethod           true if the query is for usage query (method) or for instantiation query (constructor)
     * @return the search query, or empty if no class name could be found
     */
    public static Optional<String> getSearchQuery(String fullyQualifiedName, boolean isMethod) {
        // The first upper-case character marks where the class name starts, so the package part
        // must be all lower case.
        int packageSeparatorIndex = -1;
        for (int i = 0; i < fullyQualifiedName.length(); i++) {
            if (Character.isUpperCase(fullyQualifiedName.charAt(i))) {
                packageSeparatorIndex = i;
                break;
            }
        }
        Optional<String> searchQuery;
        // Index 0 (no package) and -1 (no upper-case letter) both yield an empty result and a
        // warning.
        if (packageSeparatorIndex > 0) {
            // The end index minus one drops the dot before the class name, e.g. "java.util.Map"
            // gives "java.util".
            String packagePart = fullyQualifiedName.substring(0, packageSeparatorIndex - 1);
            StringBuilder sb = new StringBuilder(packagePart).append("@");
            int separator = fullyQualifiedName.lastIndexOf(".");
            // There is no dot after the class start, so the name is a plain class: "java.util.Map"
            // becomes "java.util@Map".
            if (separator < packageSeparatorIndex) {
                String className = fullyQualifiedName.substring(packageSeparatorIndex);
                sb.append(className);
            } else if (isMethod) {
                // For a method, the last segment is the method and inner-class dots become '$'.
                // For example, "java.util.Map.Entry.getKey" becomes "java.util@Map$Entry@getKey".
                String className = fullyQualifiedName.substring(packageSeparatorIndex, separator).replace(".", "$");
                String methodName = fullyQualifiedName.substring(separator + 1);
                sb.append(className).append("@").append(methodName);
            } else {
                // For a constructor, the whole tail is the class: "java.util.Map.Entry" becomes
                // "java.util@Map$Entry".
                String className = fullyQualifiedName.substring(packageSeparatorIndex).replace(".", "$");
                sb.append(className);
            }
            searchQuery = Optional.of(sb.toString());
        } else {
            final String message = "Error creating search query for " + (isMethod ? "method" : "new line") +
                    " completion: " + fullyQualifiedName;
            // The exception only records a stack trace in the log; nothing is thrown.
            ObrolinUtils.LOG.warn(message, new RuntimeException(message));
            searchQuery = Optional.empty();
        }
        return searchQuery;
    }

    /**
     * Verifies that all the classes and methods used in an example exist in the project classpath.
     *
     * @param fullyQualifiedClassNames the fully qualified names of all classes used in the example
     * @param usedMethods              the method signatures used in the example
     * @return true if all the classes and methods used in the example exist in the classpath of the project.
     */
    public static boolean areAllInClassPath(Project project, Collection<String> fullyQualifiedClassNames, Collection<LocalCompletion.MethodSignature> usedMethods) {
        Map<String, PsiClass> foundClasses = new HashMap<>();
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        GlobalSearchScope globalSearchScope = GlobalSearchScope.allScope(project);

        // Empty collections make allMatch true. Primitive names are not found as classes, so they
        // pass by name. Resolved classes are cached for the method check below.
        boolean allTypesInClasspath = fullyQualifiedClassNames.stream().allMatch(fullyQualifiedClassName -> {
            PsiClass psiClass = javaPsiFacade.findClass(fullyQualifiedClassName, globalSearchScope);
            if (psiClass != null) {
                foundClasses.put(fullyQualifiedClassName, psiClass);
                return true;
            }
            return PsiUtils.isPrimitveTypeName(fullyQualifiedClassName);
        });

        // Methods are checked only when every type resolved.
        boolean result = allTypesInClasspath && usedMethods.stream().allMatch(methodSignature -> {
            // A method's class may be absent from fullyQualifiedClassNames, so it is looked up
            // again.
            PsiClass containingClass = foundClasses.get(methodSignature.getFullyQualifiedClassName());
            if (containingClass == null) {
                containingClass = javaPsiFacade.findClass(methodSignature.getFullyQualifiedClassName(), globalSearchScope);
            }
            if (containingClass == null) {
                return false;
            }

            PsiMethod[] psiMethods;
            // "<init>" denotes a constructor.
            if (methodSignature.getMethodName().equals("<init>")) {
                psiMethods = containingClass.getConstructors();
                if (psiMethods.length == 0 && !containingClass.isInterface() && !containingClass.isEnum()
                        && containingClass.getName() != null) {
                    // A class without declared constructors has the implicit no-argument one.
                    psiMethods = new PsiMethod[]{javaPsiFacade.getElementFactory().createConstructor(containingClass.getName())};
                }
            } else {
                // Passing true also searches inherited methods.
                psiMethods = containingClass.findMethodsByName(methodSignature.getMethodName(), true);
            }
            // At least one overload must have matching parameters.
            boolean methodFound = psiMethods.length > 0 &&
                    Arrays.stream(psiMethods).anyMatch(psiMethod -> methodSignature.sameParameters(psiMethod));
            return methodFound;
        });
        return result;
    }
}
