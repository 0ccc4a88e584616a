/*
 * Builds an InvocationContext that describes the method around a PSI element, and offers stateless
 * helpers for names, signatures, types, line numbers and element patterns. getInvocationContext
 * first finds the enclosing method, skipping methods of anonymous classes. It then records the
 * class name, the annotations and a capped set of supertypes. Next it runs a context-collecting
 * visitor over the method and resolves the fields and variables it gathers into XRefItems, each
 * flagged as before or after the focal element. Accessible, non-primitive class fields are added
 * separately. The other helpers share nothing but the constants.
 */
package com.obrolin.intellij.lean.psi;

import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefResolver;
import com.google.common.collect.Sets;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PsiJavaElementPattern;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstantInitializer;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.ProcessingContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiUtils {

    /**
     * Cap on how many supertype names go into the context; larger sets are cut in
     * insertExtendsAndImplementsListIntoContext.
     */
    private static final int MAX_EXTENDS_LIST_SIZE = 100;
    /**
     * JVM descriptor letters for the primitives and void, checked by isPrimitiveTypeSignature;
     * array or object descriptors such as "[I" are not members.
     */
    private static final Set<String> PRIMITIVE_TYPES_SIGNATURES = Sets.newHashSet(
            "Z", //	boolean
            "B", //	byte
            "C", //	char
            "D", //	double
            "F", //	float
            "I", //	int
            "J", //	long
            "S", //	short
            "V"); //void
    /**
     * Source keywords for the same types, checked by isPrimitveTypeName; matching is exact and
     * case-sensitive, so "Integer" or "Int" is not a member.
     */
    private static final Set<String> PRIMITIVE_TYPES_NAMES = Sets.newHashSet("boolean", "byte", "char", "double", "float", "int", "long", "short", "void");


    /**
     * Compares the language ID exactly with "Scala"; a null element gives false.
     */
    public static boolean isScalaElement(@Nullable PsiElement elem) {
        return elem != null && elem.getLanguage().getID().equals("Scala");
    }

    /**
     * Gives the qualified names of valid annotations whose name resolves, skipping the rest.
     * Returns null, not an empty list, when the list is invalid or reading it throws; callers hand
     * that null straight to the context.
     */
    private static Collection<String> getAnnotations(@NotNull PsiModifierList modifierList) {
        if (modifierList.isValid()) {
            try {
                Collection<String> result = new ArrayList<>();
                for (PsiAnnotation annotation : modifierList.getAnnotations()) {
                    if (annotation.isValid() && annotation.getQualifiedName() != null) {
                        result.add(annotation.getQualifiedName());
                    }
                }
                return result;
            } catch (RuntimeException e) {
                ObrolinUtils.LOG.warn("Cannot collect annotations.", e, false);
                return null;
            }
        }
        return null;
    }

    /**
     * ignoreScope defaults to false; it is only passed on to the visitor factory.
     */
    public static InvocationContext getInvocationContext(PsiElement element) {
        return getInvocationContext(element, false);
    }


    public static InvocationContext getInvocationContext(PsiElement element, boolean ignoreScope) {

        InvocationContext context = new InvocationContext();
        PsiMethod method = findMethod(element);
        // With no valid enclosing method, the context is returned with nothing set, so callers
        // must accept an empty context.
        if (method == null || !method.isValid()) {
            return context;
        }
        PsiClass containingClass = method.getContainingClass();
        if (containingClass != null && containingClass.isValid()) {
            context.withClassName(containingClass.getQualifiedName());
            PsiModifierList modifierList = containingClass.getModifierList();
            if (modifierList != null) {
                context.withClassAnnotations(getAnnotations(modifierList));
            }

            try {
                insertExtendsAndImplementsListIntoContext(context, containingClass);
            } catch (ProcessCanceledException pce) {
                throw pce;
            } catch (RuntimeException e) {
                // this is a fetcher for extended classes. if it fails - there's no reason
                // to fail the whole suggest
                ObrolinUtils.LOG.warn("Exception while populating context with extends and implements list", e);
            }
        }

        context.withMethodAnnotations(getAnnotations(method.getModifierList()));

        // The factory picks the visitor from the method and the focal element; starting the visit
        // at the method root lets it gather invocations, fields and variables and track which ones
        // come before the focal element.
        JavaContextCollectingVisitor visitor = ContextCollectingVisitorMaker.make(method, element, ignoreScope);
        visitor.visitElement(method);

        context.withInvocations(visitor.getResolvedInvocations());

        Collection<PsiField> collectedFields = visitor.getCollectedFields();

        // collection of class inner fields:
        if (containingClass != null && containingClass.isValid()) {
            // getAllFields also returns inherited fields; fields of a primitive type or a
            // one-level primitive array, and fields not accessible from the element, are dropped.
            // A null resolution is logged with a stack trace and dropped. The Set merges
            // duplicates by XRefItem equality.
            PsiField[] classFields = containingClass.getAllFields();
            Collection<XRefItem> resolvedClassFields = Arrays.stream(classFields)
                    .filter(f -> (!isPrimitiveType(f.getType())) && PsiUtil.isAccessible(f, element, null))
                    .map(f -> {
                                XRefItem refItem = XRefResolver.resolve(f);
                                if (refItem != null) {
                                    // Class fields are always flagged as before the focal point,
                                    // unlike the in-method fields below, whose flag comes from the
                                    // visitor.
                                    refItem.setBeforeFocal(true); // class fields
                                } else
                                    ObrolinUtils.LOG.warn("XRefResolver returned null. f = " + f + "\n" +
                                            "f.getClass = " + f.getClass().getCanonicalName(),
                                            new RuntimeException("XRefResolver returned null. f = " + f + "\n" +
                                                    "f.getClass = " + f.getClass().getCanonicalName()));
                                return refItem;
                            }
                    ).filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            context.withClassFields(resolvedClassFields);
        }

        // Fields referenced inside the method keep the visitor's before/after flag; a List keeps
        // the visitor's order and any duplicates.
        Collection<XRefItem> resolvedFields = collectedFields.stream().map(
                f -> {
                    final XRefItem refItem = XRefResolver.resolve(f);
                    if (refItem != null) {
                        refItem.setBeforeFocal(visitor.isBeforeFocal(f));
                    }
                    return refItem;
                }).filter(Objects::nonNull).collect(Collectors.toList());
        Collection<PsiVariable> collectedVariables = visitor.getCollectedVariables();
        List<XRefItem> resolvedVariables = collectedVariables.stream().map(
                v -> {
                    XRefItem refItem = XRefResolver.resolve(v);
                    if (refItem != null) {
                        refItem.setBeforeFocal(visitor.isBeforeFocal(v)); // local vars and method params
                    }
                    return refItem;
                }).filter(Objects::nonNull).collect(Collectors.toList());

        context.withFields(resolvedFields);
        context.withVariables(resolvedVariables);
        context.withMethodName(method.getName());
        // Types and names are set only when the method has at least one parameter; otherwise the
        // context keeps its defaults.
        Map.Entry<List<String>, List<String>> params = getMethodParameters(method);
        if (!params.getKey().isEmpty()) {
            context.withParameterTypes(params.getKey());
            context.withParameterNames(params.getValue());
        }

        return context;
    }

    /**
     * Extends types are walked before implements types, all into one HashSet. Above 100 names, the
     * set is copied to a list and its first 100 are kept, so which names survive follows hash
     * order, not declaration order.
     */
    private static void insertExtendsAndImplementsListIntoContext(InvocationContext context, PsiClass containingClass) {
        PsiClassType[] extendsOrImplements = containingClass.getExtendsListTypes();
        Collection<String> extendsAndImplementsNames = new HashSet<>();
        populateExtendsAndImplementsListRecursively(extendsOrImplements, extendsAndImplementsNames);
        extendsOrImplements = containingClass.getImplementsListTypes();
        populateExtendsAndImplementsListRecursively(extendsOrImplements, extendsAndImplementsNames);
        if (extendsAndImplementsNames.size() > MAX_EXTENDS_LIST_SIZE) {
            extendsAndImplementsNames = new ArrayList<>(extendsAndImplementsNames).subList(0, MAX_EXTENDS_LIST_SIZE);
        }
        context.withExtendsAndImplementsList(extendsAndImplementsNames);
    }

    private static void populateExtendsAndImplementsListRecursively(PsiClassType[] extendsOrImplementsList,
                                                                    Collection<String> extendsOrImplementsNames) {
        if (extendsOrImplementsList != null) {
            for (PsiClassType type : extendsOrImplementsList) {
                if (type.isValid()) {
                    String typeName = eraseGenerics(type.getCanonicalText());
                    if (!extendsOrImplementsNames.contains(typeName)) {
                        PsiClass psiClass = type.resolve();
                        if (psiClass != null) {
                            extendsOrImplementsNames.add(typeName);
                            populateExtendsAndImplementsListRecursively(psiClass.getImplementsListTypes(),
                                    extendsOrImplementsNames);
                            populateExtendsAndImplementsListRecursively(psiClass.getExtendsListTypes(),
                                    extendsOrImplementsNames);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns parallel lists, types as key and names as value. An invalid parameter puts "Unknown"
     * in both, so the indexes stay aligned. Example: foo(Map<String,Integer> m, int n) gives
     * (["java.util.Map", "int"], ["m", "n"]).
     */
    public static Map.Entry<List<String>, List<String>> getMethodParameters(PsiMethod method) {
        List<String> paramTypes = new ArrayList<>();
        List<String> paramNames = new ArrayList<>();
        if (method.getParameterList().getParametersCount() > 0) {
            for (PsiParameter param : method.getParameterList().getParameters()) {
                String typeStr;
                String nameStr;
                if (param.isValid()) {
                    PsiType type = param.getType();
                    String name = param.getName();
                    typeStr = eraseGenerics(type.getCanonicalText());
                    nameStr = name != null ? name : "no-name";
                } else {
                    typeStr = "Unknown";
                    nameStr = "Unknown";
                }
                paramTypes.add(typeStr);
                paramNames.add(nameStr);
            }
        }
        return new AbstractMap.SimpleEntry<>(paramTypes, paramNames);
    }

    /**
     * Cuts at the first upper-case character, on the basis that packages are lower case:
     * "java.util.Map.Entry" gives "Map.Entry". A name with no upper case, such as "com.foo.bar",
     * comes back whole.
     */
    public static String unqualifyDottedName(@NotNull String qualifiedName) {
        final int firstUpperCase = firstIndexOfUCL(qualifiedName);
        if (firstUpperCase >= 0 && firstUpperCase != qualifiedName.length()) {
            return qualifiedName.substring(firstUpperCase);
        }
        return qualifiedName;
    }

    /**
     * Index of the first upper-case character, or -1 when there is none.
     */
    private static int firstIndexOfUCL(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (Character.isUpperCase(str.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the element itself if it is a method, else the nearest enclosing method. If that
     * method belongs to an anonymous class that is not an enum constant body, the search goes on
     * outward from the method's parent. So run() inside new Runnable(){...} resolves to the named
     * method around it. Returns null when no method encloses the element.
     */
    @Nullable
    public static PsiMethod findMethod(PsiElement element) {
        PsiMethod method = element instanceof PsiMethod ? (PsiMethod) element :
                (PsiMethod) PsiTreeUtil.getParentOfType(element, PsiMethod.class);
        if (method != null && method.isValid()) {
            PsiClass containingClass = method.getContainingClass();
            if (containingClass instanceof PsiAnonymousClass && !(containingClass instanceof PsiEnumConstantInitializer)) {
                return findMethod(method.getParent());
            }
        }
        return method;
    }

    /**
     * Cuts at the first '<': "java.util.List<java.lang.String>" gives "java.util.List". A name
     * that starts with '<' (index 0) comes back unchanged.
     */
    @Nullable
    public static String eraseGenerics(@Nullable String name) {
        if (name == null) {
            return null;
        }
        int index = name.indexOf("<");
        if (index > 0) {
            return name.substring(0, index);
        }
        return name;
    }

    /**
     * Builds type parameter names, then parameter types, with "," and no spaces, and no method
     * name or return type. Example: <T> void f(T x, int y) gives "<T>(T,int)", and no parameters
     * gives "()". Any exception gives null.
     */
    @Nullable
    public static String methodSignatureForWebfront(@Nullable MethodSignature ms) {
        if (ms == null) {
            return null;
        }
        try {
            final StringBuilder sb = new StringBuilder();
            PsiTypeParameter[] typeParameters = ms.getTypeParameters();
            if (typeParameters.length != 0) {
                String sep = "<";
                for (PsiTypeParameter typeParameter : typeParameters) {
                    sb.append(sep).append(typeParameter.getName());
                    sep = ",";
                }
                sb.append(">");
            }
            final PsiType[] parameterTypes = ms.getParameterTypes();
            // runReadAction runs the lambda at once and in order, so sb is complete by the time it
            // is returned.
            ApplicationManager.getApplication().runReadAction(() -> {
                if (parameterTypes.length != 0) {
                    String paramSep = "(";
                    for (PsiType pt : parameterTypes) {
                        sb.append(paramSep).append(pt.getCanonicalText());
                        paramSep = ",";
                    }
                    sb.append(")");
                } else {
                    sb.append("()");
                }

            });
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Form is "pkg.Cls.name(type1, type2)", with ", " separators and generics kept, unlike
     * methodSignatureForWebfront. The class prefix is left out when there is no containing class.
     */
    public static String getMethodSignatureAsString(@NotNull PsiMethod psiMethod) {
        final StringBuilder sb = new StringBuilder();

        final PsiClass containingClass = psiMethod.getContainingClass();
        if (containingClass != null) {
            sb.append(containingClass.getQualifiedName()).append(".");
        }
        sb.append(psiMethod.getName());

        final PsiParameterList parametersList = psiMethod.getParameterList();
        if (parametersList != null) {
            sb.append(
                    Arrays.stream(parametersList.getParameters())
                            .map(parameter -> parameter.getType().getCanonicalText())
                            .collect(Collectors.joining(", ", "(", ")"))
            );
        } else
            sb.append("()");

        return sb.toString();
    }

    /**
     * Returns the zero-based line from the document, or -1 when there is no file or document, the
     * offset is outside the text, or the element is invalid. Offset 0 gives line 0.
     */
    public static int getLineNumber(@NotNull PsiElement pe) {
        try {
            final PsiFile containingFile = pe.getContainingFile();
            if (containingFile == null) {
                return -1;
            }
            final Project project = containingFile.getProject();
            final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
            final Document document = psiDocumentManager.getDocument(containingFile);
            final int offset = pe.getTextOffset();
            if (document == null || offset < 0 || offset >= document.getTextLength()) {
                return -1;
            }
            return document.getLineNumber(offset);
        } catch (PsiInvalidElementAccessException | IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Arrays are unwrapped one level only: int[] counts as primitive, but int[][] does not, since
     * its component int[] is an array type.
     */
    public static boolean isPrimitiveType(@NotNull PsiType type) {
        PsiType typeToCheck = type;
        if (type instanceof PsiArrayType) {
            typeToCheck = ((PsiArrayType) type).getComponentType();
        }
        return typeToCheck instanceof PsiPrimitiveType;
    }

    /**
     * Searches the whole subtree, including nested expressions and lambdas. Only a token whose
     * text is exactly "=" counts, so "==" and "+=" tokens don't match.
     */
    public static boolean hasAssignmentTokenAsChild(PsiElement element) {
        final Collection<PsiJavaToken> javaTokenCollection = PsiTreeUtil.collectElementsOfType(element, PsiJavaToken.class);
        final Stream<PsiJavaToken> tokenStream = javaTokenCollection.stream().filter(tok -> "=".equals(tok.getText()));
        return tokenStream.count() > 0;
    }

    /**
     * True only for class types with type arguments; raw types, arrays and primitives give false.
     */
    public static boolean hasTypeParameters(PsiType type) {
        return getTypeParameters(type).length > 0;
    }

    /**
     * Joins the canonical text of each type argument with "," and no spaces:
     * Map<String,List<Integer>> gives "java.lang.String,java.util.List<java.lang.Integer>". Types
     * without arguments give an empty Optional.
     */
    public static Optional<String> getTypeParametersAsString(PsiType type) {
        Optional<String> result;

        PsiType[] genericsParameters = getTypeParameters(type);
        if (genericsParameters.length > 0) {
            result = Optional.of(Arrays.stream(genericsParameters).map(p -> p.getCanonicalText()).collect(Collectors.joining(",")));
        } else {
            result = Optional.empty();
        }

        return result;
    }

    /**
     * Types that are not class types, such as arrays and primitives, give an empty array.
     */
    private static PsiType[] getTypeParameters(PsiType psiType) {
        PsiType[] result = new PsiType[0];

        if (psiType instanceof PsiClassType) {
            result = ((PsiClassType) psiType).getParameters();
        }

        return result;
    }

    /**
     * Matches when the element, or from its context when strict, any element up the getContext
     * chain matches pattern before one matches stopAt. pattern is tested first, so an element
     * matching both counts as inside. The walk uses getContext, not getParent, so it also crosses
     * from code fragments into their context.
     */
    public static ElementPattern getInsideCondition(final boolean strict, @NotNull final ElementPattern<? extends PsiElement> pattern, @NotNull final ElementPattern<? extends PsiElement> stopAt) {
        return new PsiJavaElementPattern.Capture<PsiElement>(PsiElement.class).with(
                new PatternCondition<PsiElement>("inside") {
                    @Override
                    public boolean accepts(@NotNull PsiElement t, ProcessingContext context) {
                        PsiElement element = strict ? t.getContext() : t;
                        while (element != null) {
                            if (pattern.accepts(element, context)) {
                                return true;
                            }
                            if (stopAt.accepts(element, context)) {
                                return false;
                            }
                            element = element.getContext();
                        }
                        return false;
                    }
                }
        );
    }

    /**
     * Type elements give their type's canonical text, references give the reference's canonical
     * text, and anything else gives an empty Optional.
     */
    public static Optional<String> getElementFullyQualifiedName(PsiElement psiElement) {
        final Optional<String> result;
        if (psiElement instanceof PsiTypeElement) {
            result = Optional.of(((PsiTypeElement) psiElement).getType().getCanonicalText());
        } else if (psiElement instanceof PsiReference) {
            result = Optional.of(((PsiReference) psiElement).getCanonicalText());
        } else {
            result = Optional.empty();
        }

        return result;
    }

    public static boolean isPrimitiveTypeSignature(String typeSignature) {
        return PRIMITIVE_TYPES_SIGNATURES.contains(typeSignature);
    }

    public static boolean isPrimitveTypeName(String typeName) {
        return PRIMITIVE_TYPES_NAMES.contains(typeName);
    }
}
