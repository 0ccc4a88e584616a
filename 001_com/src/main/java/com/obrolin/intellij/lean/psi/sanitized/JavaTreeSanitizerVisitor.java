/*
 * Walks one Java file's PSI and builds a parallel SanitizedFile from it. Along the way it records,
 * for each element passed through map(), the PsiElement that element was made from. visitJavaFile
 * is the entry point: it sets the package, splits imports into static and non-static ones, and
 * then recurses through classes, member classes, fields and methods. Method bodies are walked for
 * resolved calls, local variables and try statements. The result and the map are held in fields
 * that are never cleared, so one instance serves one file, and both getters return those live
 * objects.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiImportStaticStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Turns a Java file into a SanitizedFile: names, types, modifiers, annotations, calls and try
 * statements only, no code text. Every sanitized element's instance identifier is mapped back to
 * the PsiElement it came from, so rule hits can be annotated on the original code.
 */
public class JavaTreeSanitizerVisitor extends JavaElementVisitor {

    private final SanitizedFile sanitizedFile = new SanitizedFile();
    /**
     * Keys come only from map(), which covers imports, classes, fields, local variables, methods,
     * calls, try and catch statements, and annotations. Types, modifier lists, identifiers,
     * keywords and the package get no entry.
     */
    private final Map<Integer, PsiElement> identifierToElement = new HashMap<>();

    @Override
    public void visitJavaFile(PsiJavaFile file) {
        sanitizedFile.setPackage(new SanitizedPackage(file.getPackageName()));
        PsiImportList importList = file.getImportList();
        if (importList != null) {
            for (PsiImportStatementBase statement : importList.getAllImportStatements()) {
                PsiJavaCodeReferenceElement reference = statement.getImportReference();
                // An import with no reference element is still recorded, with a null qualified
                // name. isOnDemand marks a trailing .* import.
                SanitizedImportStatement sanitized = map(new SanitizedImportStatement(reference == null ? null : reference.getQualifiedName(), statement.isOnDemand()), statement);
                if (statement instanceof PsiImportStaticStatement) {
                    sanitizedFile.addStaticImportStatement(sanitized);
                } else {
                    sanitizedFile.addNonStaticImportStatement(sanitized);
                }
            }
        }
        for (PsiClass psiClass : file.getClasses()) {
            sanitizedFile.addClass(sanitizeClass(psiClass));
        }
    }

    public SanitizedFile getSanitizedPsiFile() {
        return sanitizedFile;
    }

    public Map<Integer, PsiElement> getSanitizedIdentifierToOriginalElementsMapping() {
        return identifierToElement;
    }

    /**
     * Returns its argument unchanged so that callers can wrap a constructor inline. Each new
     * element draws a fresh identifier from the shared counter.
     */
    private <T extends AbstractSanitizedElement> T map(T sanitized, PsiElement original) {
        identifierToElement.put(sanitized.getInstanceIdentifier(), original);
        return sanitized;
    }

    private SanitizedClass sanitizeClass(PsiClass psiClass) {
        // Extends and implements types go through type(), which keeps both their presentable text
        // and their canonical text as passed through PsiUtils.eraseGenerics.
        SanitizedClass sanitized = map(new SanitizedClass(psiClass.getQualifiedName(), modifiers(psiClass.getModifierList())), psiClass);
        Arrays.stream(psiClass.getExtendsListTypes()).map(t -> type(t)).forEach(sanitized::addExtendedType);
        Arrays.stream(psiClass.getImplementsListTypes()).map(t -> type(t)).forEach(sanitized::addImplementedType);
        annotations(psiClass.getModifierList()).forEach(sanitized::addAnnotation);
        for (PsiClass inner : psiClass.getInnerClasses()) {
            sanitized.addInnerClass(sanitizeClass(inner));
        }
        for (PsiField field : psiClass.getFields()) {
            // Fields and local variables share variable(), so both keep their type, name, explicit
            // modifiers and annotations, and both map back to their declaration.
            sanitized.addField(variable(field.getType(), field.getName(), field.getModifierList(), field));
        }
        // getMethods includes constructors, which sanitizeMethod stores with a null return type.
        for (PsiMethod method : psiClass.getMethods()) {
            sanitized.addMethod(sanitizeMethod(method));
        }
        return sanitized;
    }

    private SanitizedMethod sanitizeMethod(PsiMethod method) {
        List<SanitizedType> parameters = Arrays.stream(method.getParameterList().getParameters()).map(p -> type(p.getType())).collect(Collectors.toList());
        List<SanitizedType> throwsTypes = Arrays.stream(method.getThrowsList().getReferencedTypes()).map(t -> type(t)).collect(Collectors.toList());
        // The declared method keeps its throws types. Calls recorded below use the constructor
        // without a throws list, so callees carry only their name, return type and parameter
        // types.
        SanitizedMethod sanitized = map(new SanitizedMethod(identifier(method), method.isConstructor() ? null : type(method.getReturnType()), method.isConstructor(), parameters, throwsTypes), method);
        annotations(method.getModifierList()).forEach(sanitized::addAnnotation);
        if (method.getBody() != null) {
            // The walk covers everything inside the body, including lambdas and anonymous classes,
            // so their calls, locals and try statements are credited to this method.
            method.getBody().accept(new JavaRecursiveElementWalkingVisitor() {
                @Override
                public void visitMethodCallExpression(PsiMethodCallExpression expression) {
                    super.visitMethodCallExpression(expression);
                    PsiMethod called = expression.resolveMethod();
                    // Calls whose target does not resolve are skipped. A resolved call is mapped
                    // to the call expression, not to the callee's declaration.
                    if (called != null) {
                        sanitized.addMethodCall(map(new SanitizedMethod(identifier(called), called.isConstructor() ? null : type(called.getReturnType()), called.isConstructor(),
                                Arrays.stream(called.getParameterList().getParameters()).map(p -> type(p.getType())).collect(Collectors.toList())), expression));
                    }
                }

                @Override
                public void visitLocalVariable(PsiLocalVariable variable) {
                    super.visitLocalVariable(variable);
                    sanitized.addLocalVariable(variable(variable.getType(), variable.getName(), variable.getModifierList(), variable));
                }

                @Override
                public void visitTryStatement(PsiTryStatement statement) {
                    super.visitTryStatement(statement);
                    // Only the try statement and each catch parameter are mapped, not the
                    // keywords. A multi-catch such as catch (IOException | RuntimeException e)
                    // becomes a single SanitizedType.
                    SanitizedTryStatement tryStatement = map(new SanitizedTryStatement(new SanitizedKeyword("try")), statement);
                    for (PsiParameter parameter : statement.getCatchBlockParameters()) {
                        tryStatement.addCatchStatement(map(new SanitizedCatchStatement(new SanitizedKeyword("catch"), List.of(type(parameter.getType()))), parameter));
                    }
                    sanitized.addTryStatement(tryStatement);
                }
            });
        }
        return sanitized;
    }

    /**
     * Qualifies the name with its class, for example "java.util.List.add". Methods with no
     * containing class, or whose class has no qualified name, keep the bare name.
     */
    private SanitizedIdentifer identifier(PsiMethod method) {
        PsiClass owner = method.getContainingClass();
        String ownerName = owner == null ? null : owner.getQualifiedName();
        return new SanitizedIdentifer(ownerName == null ? method.getName() : ownerName + "." + method.getName());
    }

    private SanitizedVariable variable(PsiType type, String name, PsiModifierList modifierList, PsiElement original) {
        SanitizedVariable variable = map(new SanitizedVariable(type(type), name, modifiers(modifierList)), original);
        annotations(modifierList).forEach(variable::addAnnotation);
        return variable;
    }

    private SanitizedType type(PsiType type) {
        if (type == null) {
            return null;
        }
        // Keeps the short text (for example "List<String>" for java.util.List<java.lang.String>),
        // the canonical text passed through eraseGenerics, and whether the type is primitive.
        return new SanitizedType(type.getPresentableText(), PsiUtils.eraseGenerics(type.getCanonicalText()), type instanceof PsiPrimitiveType);
    }

    private SanitizedModifiersList modifiers(PsiModifierList modifierList) {
        List<String> modifiers = new ArrayList<>();
        if (modifierList != null) {
            // Only explicitly written modifiers count, listed in the fixed order of
            // PsiModifier.MODIFIERS, so an interface method's implicit public and abstract are
            // absent.
            Arrays.stream(PsiModifier.MODIFIERS).filter(modifierList::hasExplicitModifier).forEach(modifiers::add);
        }
        return new SanitizedModifiersList(modifiers);
    }

    private List<SanitizedAnnotation> annotations(PsiModifierList modifierList) {
        List<SanitizedAnnotation> annotations = new ArrayList<>();
        if (modifierList != null) {
            for (PsiAnnotation annotation : modifierList.getAnnotations()) {
                annotations.add(map(new SanitizedAnnotation(annotation.getQualifiedName()), annotation));
            }
        }
        return annotations;
    }
}
