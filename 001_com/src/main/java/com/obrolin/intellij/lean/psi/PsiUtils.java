/*
 * Static helpers over IntelliJ Java PSI that turn types, annotations, parameters and method
 * signatures into plain strings or the project's own signature model. They also find the enclosing
 * named method or class, skipping anonymous classes, and resolve references while absorbing most
 * runtime failures. The only shared state is immutable lookup tables built at class load.
 * psiMethodToMethodSignature builds a model signature from a PsiMethod, and
 * methodSignatureToPsiMethod maps one back by name and parameter assignability. The resolve
 * helpers rethrow IndexNotReadyException so it reaches the caller instead of being reported and
 * turned into null.
 */
package com.obrolin.intellij.lean.psi;

import com.obrolin.intellij.common.model.Type;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.EffectiveLanguageLevelUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PsiJavaElementPattern;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiEnumConstantInitializer;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.MethodSignatureBackedByPsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.TypeConversionUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiUtils {
    private static final int MAX_EXTENDS_LIST_SIZE = 100;

    /**
     * JVM descriptor letters for the primitives and void, index-aligned with
     * PRIMITIVE_TYPES_NAMES; reordering one array without the other mispairs the entries in
     * PRIMITIVE_NAMES.
     */
    private static final String[] PRIMITIVE_TYPES_SIGNATURES = new String[]{"Z", "B", "C", "D", "F", "I", "J", "S", "V"};

    private static final String[] PRIMITIVE_TYPES_NAMES = new String[]{"boolean", "byte", "char", "double", "float", "int",
            "long", "short", "void"};

    private static final Set<String> PRIMITIVE_TYPES_SIGNATURES_SET = ContainerUtil.set(PRIMITIVE_TYPES_SIGNATURES);

    private static final Set<String> PRIMITIVE_TYPES_NAMES_SET = ContainerUtil.set(PRIMITIVE_TYPES_NAMES);

    /**
     * Pairs the two arrays by index, e.g. index 5 gives "I" -> "int"; Collectors.toMap throws on a
     * duplicate key, so the letters must stay distinct.
     */
    private static final Map<String, String> PRIMITIVE_NAMES = Collections.unmodifiableMap(IntStream.range(0, PRIMITIVE_TYPES_SIGNATURES.length)
        .boxed()
        .collect(Collectors.toMap(i -> PRIMITIVE_TYPES_SIGNATURES[i], i -> PRIMITIVE_TYPES_NAMES[i])));

    /**
     * Exact, case-sensitive keyword match: "int" and "void" are true, "Integer" and "INT" are
     * false.
     */
    public static boolean isPrimitiveKeyword(String term) {
        return PRIMITIVE_TYPES_NAMES_SET.contains(term);
    }

    @Nullable
    public static Collection<String> getAnnotations(final @NotNull PsiModifierList modifierList) {
        // An invalid modifier list gives null rather than an empty collection, so a caller can
        // tell "could not read" apart from "no annotations".
        if (modifierList.isValid()) {
            return annotationsAsStrings(Arrays.asList(modifierList.getAnnotations()));
        }

        return null;
    }

    @Nullable
    public static Collection<String> annotationsAsStrings(@NotNull final Collection<PsiAnnotation> annotations) {
        // Any RuntimeException during the loop discards the partial list, logs a warning and
        // returns null; annotations that are invalid are skipped, so the result can be shorter
        // than the input.
        try {
            final ArrayList<String> res = new ArrayList<>();

            for (PsiAnnotation ann : annotations) {
                if (ann.isValid()) {
                    ObjectCommonUtils.consumeIfNotNull(ann.getQualifiedName(), res::add);
                }
            }

            return res;
        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Cannot collect annotations.", e, false);

            return null;
        }
    }

    @Nullable
    public static String safeGetTypeName(@Nullable PsiType type) {
        // Erased canonical text, e.g. "java.util.Map<K,V>" gives "java.util.Map"; null for a null
        // or invalid type, and also null when getCanonicalText throws one of the three caught
        // exceptions, because typeName keeps its initial null.
        if (type != null && type.isValid()) {
            String typeName = null;
            try {
                typeName = PsiUtils.eraseGenerics(type.getCanonicalText());
            } catch (NoSuchElementException | IndexOutOfBoundsException | IncorrectOperationException ignore) {}
            return typeName;
        }

        return null;
    }

    /**
     * getAllFields includes inherited fields; any runtime failure goes to handleException and the
     * shared empty array is returned instead of throwing.
     */
    public static PsiField[] safeGetAllFields(PsiClass clz) {
        try {
            return clz.getAllFields();
        } catch (RuntimeException e) {
            ObrolinUtils.handleException(e);
            return PsiField.EMPTY_ARRAY;
        }
    }

    /**
     * Builds two index-aligned lists with one entry per parameter, in order. E.g. (List<String>
     * xs) gives (["java.util.List"], ["xs"]); an invalid parameter or unreadable type gives
     * "Unknown" in both lists.
     */
    public static Map.Entry<List<String>, List<String>> parametersToTypesAndNames(@NotNull final PsiParameter[] parameters) {
        List<String> types = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (PsiParameter p : parameters) {
            String type = "Unknown";
            String name = "Unknown";
            if (p.isValid()) {
                PsiType pType = p.getType();
                String pName = p.getName();
                String canonicalText = safeCanonicalTextGetter(pType);
                if (canonicalText != null) {
                    type = PsiUtils.eraseGenerics(canonicalText);
                    // The name is taken only once the type text was read, so an unreadable type
                    // leaves both entries "Unknown"; a readable type with a null name gets
                    // "no-name".
                    name = pName == null ? "no-name" : pName;
                }
            }
            types.add(type);
            names.add(name);
        }
        return new AbstractMap.SimpleEntry<>(types, names);
    }

    public static Map.Entry<List<String>, List<String>> getMethodParameters(PsiMethod method) {
        if (method.getParameterList().getParametersCount() > 0) {
            return PsiUtils.parametersToTypesAndNames(method.getParameterList().getParameters());
        }
        // With no parameters both lists are immutable empty lists, unlike the mutable ArrayLists
        // returned from the other branch.
        return new AbstractMap.SimpleEntry<>(Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Drops the package by starting at the first uppercase letter that opens the string or follows
     * a dot: "java.util.Map.Entry" gives "Map.Entry", while "com.foo.bar" has no such letter and
     * is returned whole.
     */
    public static String unqualifyDottedName(@NotNull String qualifiedName) {
        int typeBegin = -1;
        for (int i = 0; i < qualifiedName.length(); i++) {
            if (Character.isUpperCase(qualifiedName.charAt(i)) && (i == 0 || qualifiedName.charAt(i - 1) == '.')) {
                typeBegin = i;
                break;
            }
        }
        if (typeBegin < 0) {
            return qualifiedName;
        }
        return qualifiedName.substring(typeBegin);
    }

    @Nullable
    public static PsiMethod findMethod(PsiElement pe) {
        // Starts at pe itself when it is a method, otherwise at its nearest enclosing method.
        PsiMethod m = pe instanceof PsiMethod ? (PsiMethod)pe : PsiTreeUtil.getParentOfType(pe, PsiMethod.class);

        // Skips methods of anonymous classes so the result is a method of a named class: an
        // element inside run() of a new Runnable(){} written in foo() yields foo. Enum constant
        // bodies are not skipped, and an invalid method ends the loop and is returned as is.
        while (m != null && m.isValid()) {
            final PsiClass containingClass = m.getContainingClass();
            if (containingClass instanceof PsiAnonymousClass && !(containingClass instanceof PsiEnumConstantInitializer)) {
                // Stepping to the anonymous class first keeps the next search from finding m
                // again; if the anonymous class sits in a field initializer, no outer method
                // exists and the result is null.
                pe = m.getParent();

                m = pe instanceof PsiMethod ? (PsiMethod)pe : PsiTreeUtil.getParentOfType(pe, PsiMethod.class);
            } else {
                break;
            }
        }

        return m;
    }

    @Nullable
    public static PsiClass findClass(PsiElement pe) {
        // Same walk as findMethod but for classes: the innermost non-anonymous class, with enum
        // constant bodies kept as they are.
        PsiClass c = pe instanceof PsiClass ? (PsiClass)pe : PsiTreeUtil.getParentOfType(pe, PsiClass.class);

        while (c != null && c.isValid()) {
            if (c instanceof PsiAnonymousClass && !(c instanceof PsiEnumConstantInitializer)) {
                // The anonymous class's parent, e.g. its new expression, is where the outward
                // search resumes.
                pe = c.getParent();

                c = pe instanceof PsiClass ? (PsiClass)pe : PsiTreeUtil.getParentOfType(pe, PsiClass.class);
            } else {
                break;
            }
        }

        return c;
    }

    public static @Nullable String eraseGenerics(@Nullable String canonicalText) {
        if (canonicalText == null) {
            return null;
        }

        // Cuts at the first '<': "java.util.List<java.lang.String>" gives "java.util.List" and
        // "List<String>[]" gives "List"; the index > 0 test leaves text that starts with '<'
        // unchanged.
        int genericsIndex = canonicalText.indexOf("<");
        if (genericsIndex > 0) {
            return canonicalText.substring(0, genericsIndex);
        }

        return canonicalText;
    }

    @Nullable
    public static String methodSignatureForWebfront(@Nullable MethodSignature methodSignature) {
        if (methodSignature == null) {
            return null;
        } else {
            // Format is type parameter names in angle brackets, then comma-separated canonical
            // parameter types in parentheses, with no spaces and no method name:
            // "<T>(T,java.lang.String)", or "()" with no parameters. Any exception yields null.
            try {
                StringBuilder stringBuilder = new StringBuilder();
                final PsiTypeParameter[] typeParameters = methodSignature.getTypeParameters();
                if (typeParameters.length != 0) {
                    String separator = "<";

                    for (PsiTypeParameter typeParameter : typeParameters) {
                        stringBuilder.append(separator).append(typeParameter.getName());
                        separator = ",";
                    }

                    stringBuilder.append(">");
                }

                PsiType[] parameterTypes = methodSignature.getParameterTypes();
                // Only the parameter type texts are read inside IDEUtils.runReadAction; the type
                // parameter names above are read outside it.
                IDEUtils.runReadAction("PsiUtils.methodSignatureForWebfront", (Runnable) () -> {
                    if (parameterTypes.length == 0) {
                        stringBuilder.append("()");
                    } else {
                        String separator = "(";

                        for (PsiType psiType : parameterTypes) {
                            stringBuilder.append(separator).append(psiType.getCanonicalText());
                            separator = ",";
                        }

                        stringBuilder.append(")");
                    }
                });
                return stringBuilder.toString();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Gives text like "com.x.Foo.bar(int, java.lang.String)"; parameters are joined with ", ",
     * unlike the comma-only form of methodSignatureForWebfront, and a method with no containing
     * class gets no prefix.
     */
    public static String getMethodSignatureAsString(@NotNull PsiMethod psiMethod) {
        StringBuilder signature = new StringBuilder();
        PsiClass pClass = psiMethod.getContainingClass();
        if (pClass != null) {
            signature.append(pClass.getQualifiedName()).append(".");
        }

        signature.append(psiMethod.getName());
        PsiParameterList parameterList = psiMethod.getParameterList();
        if (parameterList != null) {
            String parameters = Arrays.stream(parameterList.getParameters())
                    .map(p -> {
                        try {
                            return p.getType().getCanonicalText();
                        } catch (RuntimeException e) {
                            // Falls back to the short presentable text when the canonical text
                            // throws; getType is called again for it.
                            return p.getType().getPresentableText();
                        }
                    })
                    .collect(Collectors.joining(", ", "(", ")"));
            signature.append(parameters);
        } else {
            signature.append("()");
        }

        return signature.toString();
    }

    /**
     * Zero-based line from the file's Document; -1 when there is no file or document, the offset
     * is out of range, or the element is invalid.
     */
    public static int getLineNumber(@NotNull PsiElement pe) {
        try {
            PsiFile file = pe.getContainingFile();
            if (file == null) {
                return -1;
            } else {
                Document doc = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
                int offset = pe.getTextOffset();
                // An offset equal to the text length counts as out of range, so it also gives -1.
                return doc != null && offset >= 0 && offset < doc.getTextLength() ? doc.getLineNumber(offset) : -1;
            }
        } catch (PsiInvalidElementAccessException | IndexOutOfBoundsException e) {
            return -1;
        }
    }

    public static boolean isPrimitiveType(final @NotNull PsiType t) {
        // Only one array level is unwrapped: int[] is true, but int[][] is false because its
        // component type is the array int[].
        PsiType componentType = t instanceof PsiArrayType ? ((PsiArrayType)t).getComponentType() : t;
        return componentType instanceof PsiPrimitiveType;
    }

    public static boolean hasAssignmentTokenAsChild(PsiElement parent) {
        // collectElementsOfType searches all descendants, so an "=" token anywhere below, even
        // deep in a lambda body, counts; "==" and "+=" are separate tokens and do not match.
        if (PsiTreeUtil.collectElementsOfType(parent, PsiJavaToken.class)
                .stream()
                .filter(ele -> "=".equals(ele.getText()))
                .count() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for class types with explicit type arguments, e.g. List<String>; raw List, arrays
     * and primitives are false.
     */
    public static boolean hasTypeParameters(PsiType type) {
        if (getTypeParameters(type).length > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static Optional<String> getTypeParametersAsString(PsiType elementType) {
        Optional<String> typeParameters;
        PsiType[] typeParametersArray = getTypeParameters(elementType);
        if (typeParametersArray.length > 0) {
            // E.g. Map<String,Integer> gives "java.lang.String,java.lang.Integer", joined with a
            // comma and no space.
            typeParameters = Optional.of(Arrays.stream(typeParametersArray)
                    .map(PsiType::getCanonicalText)
                    .collect(Collectors.joining(",")));
        } else {
            typeParameters = Optional.empty();
        }
        return typeParameters;
    }

    /**
     * Arrays, primitives and null all fall to the else branch and get a fresh empty array.
     */
    private static PsiType[] getTypeParameters(PsiType elementType) {
        if (elementType instanceof PsiClassType) {
            return ((PsiClassType) elementType).getParameters();
        } else {
            return new PsiType[0];
        }
    }

    /**
     * @param inside this is defines if the method should go into the context or not.
     * @param pattern the class of which we are expecting to see anywhere in the parents hierarchy.
     * @param stopAt the class which indicates that there will be no declaration of @param pattern further up the chain.
     * */
    public static ElementPattern getInsideCondition(boolean inside, @NotNull ElementPattern<? extends PsiElement> pattern, @NotNull ElementPattern<? extends PsiElement> stopAt) {
        return new PsiJavaElementPattern.Capture<>(PsiElement.class).with(new PatternCondition<PsiElement>("inside") {
            public boolean accepts(@NotNull PsiElement t, ProcessingContext context) {
                // With inside true the walk starts at t's context, so t itself is never tested;
                // the chain follows getContext, which for most elements is the parent.
                PsiElement cur = inside ? t.getContext() : t;

                do {
                    if(cur == null) return false;

                    // pattern is tested before stopAt, so an element matching both counts as
                    // inside.
                    if(pattern.accepts(cur, context)) {
                        return true;
                    }

                    if(stopAt.accepts(cur, context)) {
                        return false;
                    }
                } while((cur = cur.getContext()) != null);

                // Reached after the top of the context chain is passed with no match.
                return false;
            }
        });
    }

    /**
     * A type element gives its type's canonical text with generics kept, e.g.
     * "java.util.List<java.lang.String>", a reference gives its own canonical text, and any other
     * element gives empty.
     */
    public static Optional<String> getElementFullyQualifiedName(PsiElement element) {
        if (element instanceof PsiTypeElement) {
            return Optional.of(((PsiTypeElement) element).getType().getCanonicalText());
        } else if (element instanceof PsiReference) {
            return Optional.of(((PsiReference) element).getCanonicalText());
        }
        return Optional.empty();
    }

    /**
     * Expects a single descriptor letter: "I" is true, while "int" or "[I" are false.
     */
    public static boolean isPrimitiveTypeSignature(String typeSignature) {
        return PRIMITIVE_TYPES_SIGNATURES_SET.contains(typeSignature);
    }

    /**
     * True for any type whose canonical text has no dot, such as "T" or "T[]", unless its element
     * type is primitive at any array depth (int[][] is not generic). A class in the default package
     * also matches.
     */
    public static boolean isGenericType(PsiType psiType) {
        if (psiType.getDeepComponentType() instanceof PsiPrimitiveType || psiType.getCanonicalText().contains(".")) {
            return false;
        }
        return true;
    }

    /**
     * False when the file has no virtual file or belongs to no module; otherwise compares the
     * module's effective language level with the one asked for.
     */
    public static boolean isLanguageLevelAtLEast(@NotNull Project project, @NotNull PsiFile file, LanguageLevel languageLevel) {
        VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile == null)
            return false;
        Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(virtualFile);
        if (module == null)
            return false;
        return EffectiveLanguageLevelUtil.getEffectiveLanguageLevel(module).isAtLeast(languageLevel);
    }

    public static boolean isElementWithCondition(PsiElement element) {
        // Only if and while statements count; for, do-while and switch give false.
        if (element instanceof PsiIfStatement || element instanceof PsiWhileStatement) {
            return true;
        }
        return false;
    }

    @NotNull
    public static List<PsiElement> resolve(@NotNull PsiReference ref) {
        // A single resolve is tried first; only when it gives null on a poly-variant reference are
        // all non-null multiResolve(false) targets collected. The result may be empty but never
        // null, and IndexNotReadyException passes through from safeResolve.
        PsiElement result = safeResolve(ref);
        if (result == null && ref instanceof PsiPolyVariantReference) {
            List<PsiElement> results = new ArrayList<>();
            for (ResolveResult resolveResult : ((PsiPolyVariantReference) ref).multiResolve(false)) {
                if (resolveResult.getElement() != null) {
                    results.add(resolveResult.getElement());
                }
            }
            return results;
        } else {
            List<PsiElement> elems = (result == null) ? Collections.emptyList(): Collections.singletonList(result);
            return elems;
        }
    }

    /**
     * The declaring type is built from the given qualified name with 0 dimensions; the return type
     * keeps its full canonical text, so int[] gives ("int[]", 1), and it is null when
     * getReturnType is null, as for constructors.
     */
    public static com.obrolin.intellij.common.model.MethodSignature psiMethodToMethodSignature(@NotNull PsiMethod psiMethod, String containingClassQName) {
        @Nullable
        PsiType psiReturnType = psiMethod.getReturnType();
        return new com.obrolin.intellij.common.model.MethodSignature(
                psiMethod.getName(),
                new Type(containingClassQName, 0),
                Arrays.stream(psiMethod.getParameterList().getParameters())
                    .map(psiParam -> {
                        // Each parameter is erased first, then whichever matches first among the
                        // three cases below picks its model type.
                        PsiType parameterType = TypeConversionUtil.erasure(psiParam.getType());
                        // type variables are treated as Object
                        if (isGenericType(parameterType)) {
                            // A parameter whose erased text has no dot and is not primitive
                            // becomes java.lang.Object with the same array dimensions.
                            return new Type("java.lang.Object", parameterType.getArrayDimensions());
                        }
                        else if (parameterType instanceof PsiEllipsisType) {
                            // Varargs keep the component text and the ellipsis type's dimensions,
                            // e.g. String... gives ("java.lang.String", 1).
                            return new Type(((PsiEllipsisType) parameterType).getComponentType().getCanonicalText(), parameterType.getArrayDimensions());
                        } else {
                            // Element type text plus dimensions: int[][] gives ("int", 2), unlike
                            // the return type, which keeps the brackets.
                            return new Type(parameterType.getDeepComponentType().getCanonicalText(), parameterType.getArrayDimensions());
                        }
                    })
                    .toArray(Type[]::new),
                psiReturnType != null ? new Type(psiReturnType.getCanonicalText(), psiReturnType.getArrayDimensions()) : null
        );
    }

    public static Optional<PsiMethod> methodSignatureToPsiMethod(Project project, PsiClass containingPsiClass, com.obrolin.intellij.common.model.MethodSignature methodSignature) {
        if (containingPsiClass == null) {
            return Optional.empty();
        }

        // Constructors are matched by the JVM name "<init>"; the first constructor, in
        // getConstructors order, that areAssignableParameters accepts wins.
        if ("<init>".equals(methodSignature.getMethodName())) {
            return Arrays.stream(containingPsiClass.getConstructors()).filter(psiConstructor -> methodSignature.areAssignableParameters(psiConstructor, project)).findFirst();
        } else {
            // getVisibleSignatures includes inherited methods; the first one with the same name
            // whose parameters areAssignableParameters accepts is returned.
            return containingPsiClass.getVisibleSignatures().stream()
                    .map(MethodSignatureBackedByPsiMethod::getMethod)
                    .filter(psiMethod -> {
                        if (psiMethod.getName().equals(methodSignature.getMethodName()) &&  methodSignature.areAssignableParameters(psiMethod, project)) {
                            return true;
                        }
                        return false;
                    })
                    .findFirst();
        }
    }

    @Nullable
    public static PsiMethod safeResolveMethodReference(@NotNull PsiReferenceExpression ref) {
        PsiMethod resolved = null;
        try {
            // An invalid reference gives null without resolving; a target that is not a method
            // throws ClassCastException, which the RuntimeException branch turns into null.
            resolved = ref.isValid() ? (PsiMethod) ref.resolve() : null;
        } catch (IndexNotReadyException e) {
            throw e;
        } catch (RuntimeException e) {
            ObrolinUtils.handleException(e);
        }

        return resolved;
    }

    @Nullable
    public static PsiElement safeResolve(@NotNull PsiReference ref) {
        PsiElement resolved = null;
        try {
            resolved = ref.resolve();
        } catch (IndexNotReadyException e) {
            throw e;
        } catch (RuntimeException e) {
            ObrolinUtils.handleException(e);
        }

        return resolved;
    }

    @Nullable
    public static PsiClass safeResolveType(PsiClassType classType) {
        PsiClass resolved = null;
        try {
            // A null or invalid class type gives null without calling resolve.
            resolved = classType == null || !classType.isValid() ? null : classType.resolve();
        } catch (IndexNotReadyException e) {
            throw e;
        } catch (RuntimeException e) {
            ObrolinUtils.handleException(e);
        }

        return resolved;
    }

    @Nullable
    public static PsiMethod safeResolveConstructor(PsiNewExpression pne) {
        PsiMethod result = null;
        try {
            // Only IncorrectOperationException is absorbed here; any other exception propagates to
            // the caller.
            result = pne.resolveConstructor();
        } catch (IncorrectOperationException e) {

        }

        return result;
    }

    @Nullable
    public static String safeCanonicalTextGetter(@NotNull PsiType type) {
        try {
            return type.getCanonicalText();
        } catch (IncorrectOperationException e) {
            return null;
        }
    }
}
