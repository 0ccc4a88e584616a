/*
 * Kotlin flavour of the local method completion, which works out the type an element under the
 * caret yields and prefetches data for it. getFocalElement keeps only methods, classes and Kotlin
 * named functions. getElementType maps Java methods and constructors, classes, and Kotlin
 * functions whose return type is a Java class to an ElementType, with a UAST receiver lookup as
 * the last resort. prefetchByCurrentElement resolves the reference at an offset and passes each
 * target to queryByCaretElement, either on the calling thread or on a pooled thread inside a read
 * action.
 */
package com.obrolin.intellij.kotlin.completion.method;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.descriptors.CallableDescriptor;
import org.jetbrains.kotlin.descriptors.ClassifierDescriptor;
import org.jetbrains.kotlin.descriptors.DeclarationDescriptor;
import org.jetbrains.kotlin.descriptors.SourceElement;
import org.jetbrains.kotlin.idea.caches.resolve.ResolutionUtils;
import org.jetbrains.kotlin.load.java.lazy.descriptors.LazyJavaClassDescriptor;
import org.jetbrains.kotlin.load.java.sources.JavaSourceElement;
import org.jetbrains.kotlin.load.java.structure.JavaClass;
import org.jetbrains.kotlin.load.java.structure.JavaElement;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.resolve.BindingContext;
import org.jetbrains.kotlin.types.AbbreviatedType;
import org.jetbrains.kotlin.types.KotlinType;
import org.jetbrains.kotlin.types.SimpleType;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.UIdentifier;
import org.jetbrains.uast.UQualifiedReferenceExpression;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.UastUtils;
import org.jetbrains.uast.kotlin.KotlinUSimpleReferenceExpression;

public class MethodCompletion extends com.obrolin.intellij.lean.assistant.completion.local.method.MethodCompletion {
    public MethodCompletion(Language language) {
        super(language);
    }

    /**
     * Returns null whenever no type can be derived, so callers must handle a missing result for
     * any element kind.
     */
    @Override
    public ElementType getElementType(PsiElement element) {
        if (element instanceof PsiMethod) {
            PsiMethod method = (PsiMethod) element;
            PsiType psiType;
            // A constructor has no return type of its own, so the type of the class it builds is
            // used instead; for `Foo()` this gives `Foo`.
            if (method.isConstructor()) {
                PsiClass psiClass = method.getContainingClass();
                if (psiClass == null)
                    return null;
                psiType = PsiTypesUtil.getClassType(psiClass);
            } else {
                psiType = method.getReturnType();
            }
            // Types rejected by isSupportedType give null rather than an ElementType.
            return psiType != null && isSupportedType(psiType) ? new ElementType(psiType) : null;
        } else if (element instanceof PsiClass) {
            // A class element stands for the class itself, not a value of it, so the result is
            // flagged as a class reference.
            PsiClassType classType = PsiTypesUtil.getClassType((PsiClass) element);
            ElementType elementType = new ElementType(classType);
            elementType.setClassReference();
            return elementType;
        } else if (element instanceof KtNamedFunction) {
            // The function is analysed so that its descriptor can be read from the resulting
            // binding context.
            BindingContext bc = ResolutionUtils.analyzeAndGetResult((KtNamedFunction) element).getBindingContext();
            DeclarationDescriptor declarationDescriptor = (DeclarationDescriptor)bc.get(BindingContext.DECLARATION_TO_DESCRIPTOR, element);
            if (declarationDescriptor instanceof CallableDescriptor) {
                KotlinType kotlinType = ((CallableDescriptor)declarationDescriptor).getReturnType();
                // Only simple types, or abbreviated types replaced by their expansion, continue;
                // any other KotlinType gives null at once.
                SimpleType simpleType = (SimpleType)(kotlinType instanceof SimpleType ? kotlinType: (kotlinType instanceof AbbreviatedType)? ((AbbreviatedType) kotlinType).getExpandedType(): null);
                if (simpleType == null) {
                    return null;
                }

                ClassifierDescriptor descriptor = simpleType.getConstructor().getDeclarationDescriptor();
                // A result comes only from return types declared by a Java class loaded from Java
                // source; other descriptors fall through to the UAST fallback below.
                if (descriptor instanceof LazyJavaClassDescriptor) {
                    SourceElement sourceElement = ((LazyJavaClassDescriptor)descriptor).getSource();
                    if (sourceElement instanceof JavaSourceElement) {
                        JavaElement javaElement = ((JavaSourceElement)sourceElement).getJavaElement();
                        if (javaElement instanceof JavaClass) {
                            JavaClass jK = (JavaClass)javaElement;
                            // Type parameter names are joined with no separator, so a class
                            // declared `<K, V>` gives "KV"; a class with none gives null.
                            String jKTypeParameters = jK.getTypeParameters().isEmpty()? null: jK.getTypeParameters().stream().map(jT -> jT.getName().asString()).collect(Collectors.joining());
                            ElementType elementType = new ElementType(jK.getName().asString(), jK.getFqName().asString(), jKTypeParameters);
                            return elementType;
                        }
                    }
                }
            }
        }

        // Fall back to the type of the receiver of the outermost qualified expression
        UElement uElement = UastContextKt.toUElement(element);
        // The fallback applies only when the element is an identifier inside a Kotlin simple
        // reference; for an identifier in `a.b.c`, the outermost qualified expression is `a.b.c`
        // and its receiver `a.b` supplies the type.
        if (uElement instanceof UIdentifier) {
            if (uElement.getUastParent() instanceof KotlinUSimpleReferenceExpression) {
                KotlinUSimpleReferenceExpression ktExpr = (KotlinUSimpleReferenceExpression)uElement.getUastParent();
                UQualifiedReferenceExpression uSystemGetExpr = UastUtils.getOutermostQualified(ktExpr);
                if (uSystemGetExpr != null) {
                    UExpression uSystemExpr = uSystemGetExpr.getReceiver();
                    if (uSystemExpr != null) {
                        PsiType psiType = uSystemExpr.getExpressionType();
                        return psiType == null? null: new ElementType(psiType);
                    }
                }
            }
        }
        return null;
    }

    @Override
    @Nullable
    public PsiElement getFocalElement(Editor editor, PsiElement element) {
        if (element instanceof PsiMethod || element instanceof PsiClass || element instanceof KtNamedFunction) {
            return element;
        }
        return null;
    }

    @Override
    public void prefetchByCurrentElement(Editor editor, @NotNull Project project, long timestamp, int offset) {
        // A reference can resolve to several targets, and each one is queried separately; nothing
        // happens when no reference sits at the offset.
        final Runnable command = () -> {
            PsiReference psiReference = TargetElementUtil.findReference(editor, offset);
            if (psiReference != null) {
                for (PsiElement pe : PsiUtils.resolve(psiReference)) {
                    queryByCaretElement(editor, project, pe);
                }
            }
        };

        // A setting chooses between running synchronously on the calling thread and a pooled
        // thread; the pooled path needs a read action for PSI access and skips the work while the
        // project is indexing, because resolution then cannot use indices.
        if (ObrolinUtils.isPrefetchKotlinOnUiThread()) {
            command.run();
        } else {
            ApplicationManager.getApplication().executeOnPooledThread(() -> IDEUtils
                    .runReadAction(this, (Runnable) () -> {
                                if (DumbService.isDumb(project)) {
                                    return;
                                }
                                command.run();
                            }
                    ));
        }
    }
}
