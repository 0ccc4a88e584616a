/*
 * Runs as a global Java batch inspection that produces no problem descriptors and instead learns
 * from method calls seen while the reference graph is built. initialize must run first, because it
 * creates the NaiveLearner and LearningStatisticsImpl that the annotator's callbacks use. Each
 * time the graph marks a method as referenced, ObrolinLearningAnnotator builds a caller->callee
 * key and skips pairs it has already seen. For a new pair, checkMethodCall walks the caller's PSI
 * and hands each matching call expression to the learner, while source files and owning Java types
 * are counted in the statistics. When the base run returns, runInspection saves the learner's
 * model together with those statistics.
 */
package com.obrolin.intellij.lean.local;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.GlobalJavaBatchInspectionTool;
import com.intellij.codeInspection.GlobalJavaInspectionContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptionsProcessor;
import com.intellij.codeInspection.reference.RefClass;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefFile;
import com.intellij.codeInspection.reference.RefGraphAnnotator;
import com.intellij.codeInspection.reference.RefJavaVisitor;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefMethod;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiMethodReferenceExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.MethodSignature;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UDeclarationKt;
import org.jetbrains.uast.UMethod;

public class LocalLearningBatchInspection extends GlobalJavaBatchInspectionTool {
    private static final Key<Set<String>> OBROLIN_VISITED = Key.create("OBROLIN_VISITED");
    public static final String SHORT_NAME = "ObrolinLocalLearning";

    /**
     * Created in initialize and used by checkMethodCall on behalf of the annotator, so it is null
     * until initialize has run.
     */
    private NaiveLearner naiveLearner;
    /**
     * Created in initialize, filled by the annotator's callbacks and handed to the model's save at
     * the end of runInspection.
     */
    private LearningStatisticsImpl learningStatistics;

    @Nullable
    @Override
    public CommonProblemDescriptor[] checkElement(@NotNull RefEntity refEntity,
                                                  @NotNull AnalysisScope analysisScope,
                                                  @NotNull InspectionManager inspectionManager,
                                                  @NotNull GlobalInspectionContext globalContext) {
        // Every path returns null, so this method contributes no problem descriptors. Only methods
        // go through the checks below.
        if (refEntity instanceof RefMethod) {
            RefMethod method = (RefMethod) refEntity;
            UMethod umethod = (UMethod) method.getUastElement();
            // Methods with no UAST element, or with no anchor PSI element, are left out.
            if (umethod == null) return null;

            if (UDeclarationKt.getAnchorPsi(umethod) == null) return null;

            Collection<RefElement> inRefs = method.getInReferences();

            // With exactly one referencing element, references to the method are searched only
            // inside that element. The first-and-only processor refuses a second match, so forEach
            // yields true when at most one such reference is found there.
            if (inRefs.size() == 1) {
                PsiElement references = inRefs.iterator().next().getPsiElement();
                if (references == null) return null;

                boolean isOnlyCaller = ReferencesSearch.search(umethod.getJavaPsi(), new LocalSearchScope(references))
                        .forEach(new CommonProcessors.FindFirstAndOnlyProcessor<>());

                if (isOnlyCaller) return null;
            }
        }

        return null;
    }

    @Override
    protected boolean queryExternalUsagesRequests(@NotNull RefManager manager,
                                                  @NotNull GlobalJavaInspectionContext globalContext,
                                                  @NotNull ProblemDescriptionsProcessor descriptionsProcessor) {
        // Walks every method in the reference graph, acting only on those that already have
        // problem descriptions recorded.
        manager.iterate(new RefJavaVisitor() {

            @Override
            public void visitMethod(@NotNull final RefMethod refMethod) {
                if (descriptionsProcessor.getDescriptions(refMethod) != null) {
                    GlobalJavaInspectionContext.UsagesProcessor processor = x -> {
                        PsiReferenceExpression ref = ObjectUtils.tryCast(x.getElement(), PsiReferenceExpression.class);
                        return false;
                    };
                }
            }
        });
        return false;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return "Obrolin Local Learning";
    }

    @NotNull
    @Override
    public String getGroupDisplayName() {
        return "Obrolin Local Learning";
    }

    @NotNull
    @NonNls
    public String getShortName() {
        return SHORT_NAME;
    }

    /**
     * Recurses depth-first through the super-method hierarchy, so the deepest super methods are
     * enqueued before their overriders and the given method is enqueued last. A super method
     * reached through two paths is enqueued once per path.
     */
    private static void traverseSuperMethods(final RefMethod refMethod,
                                             final GlobalJavaInspectionContext globalContext,
                                             final GlobalJavaInspectionContext.UsagesProcessor processor) {
        for (RefMethod refSuperMethod : refMethod.getSuperMethods()) {
            traverseSuperMethods(refSuperMethod, globalContext, processor);
        }
        globalContext.enqueueMethodUsagesProcessor(refMethod, processor);
    }

    /**
     * Narrows a graph element to its PSI method. Anything that is not a RefMethod, or whose PSI
     * element is not a PsiMethod, is ignored.
     */
    private void checkMethodCall(RefElement refWhat, PsiElement from) {
        if (!(refWhat instanceof RefMethod)) {
            return;
        }

        PsiElement what = ((RefMethod) refWhat).getPsiElement();
        if (!(what instanceof PsiMethod)) {
            return;
        }

        checkMethodCall((PsiMethod) what, from);
    }

    private void checkMethodCall(PsiMethod psiMethod, PsiElement from) {
        // Constructors are never passed to the learner.
        if (psiMethod.isConstructor()) {
            return;
        }
        // Walks the subtree of the referencing element, so every matching call inside it is
        // processed, not just the first one. Other methods and classes nested in it are skipped.
        from.accept(new JavaRecursiveElementWalkingVisitor() {
            @Override
            public void visitMethod(PsiMethod method) {
                // Calls inside other methods are handled when those methods are the caller.
                if (method == from) {
                    super.visitMethod(method);
                }
            }

            @Override
            public void visitClass(PsiClass aClass) {
                // Nested classes are handled when they are the caller.
                if (aClass == from) {
                    super.visitClass(aClass);
                }
            }
            @Override
            public void visitMethodCallExpression(PsiMethodCallExpression expression) {
                // Children, argument lists included, are visited first, so in foo(foo(x)) the
                // inner call reaches the learner before the outer one.
                super.visitMethodCallExpression(expression);
                // isReferenceTo compares the resolved target, so a same-named overload does not
                // count as a call to psiMethod.
                if (expression.getMethodExpression().isReferenceTo(psiMethod)) {
                    naiveLearner.process(expression);
                }
            }

            @Override
            public void visitMethodReferenceExpression(PsiMethodReferenceExpression expression) {
                // Method references are descended into but never passed to the learner.
                super.visitMethodReferenceExpression(expression);
            }
        });
    }

    @Nullable
    @Override
    public RefGraphAnnotator getAnnotator(@NotNull RefManager refManager) {
        // Each call creates a new annotator with its own empty set of visited pairs.
        return new ObrolinLearningAnnotator(this);
    }

    @Override
    public void initialize(@NotNull GlobalInspectionContext context) {
        // A fresh learner and fresh statistics are created for every inspection run, with the
        // model bound to the context's project.
        naiveLearner = new NaiveLearner(new LocalModel(context.getProject()));
        learningStatistics = new LearningStatisticsImpl();
    }

    @Override
    public void runInspection(@NotNull AnalysisScope scope,
                              @NotNull InspectionManager manager,
                              @NotNull GlobalInspectionContext globalContext,
                              @NotNull ProblemDescriptionsProcessor problemDescriptionsProcessor) {
        super.runInspection(scope, manager, globalContext, problemDescriptionsProcessor);

        // The model is saved only after the base run returns, together with the statistics
        // gathered during it.
        naiveLearner.getModel().save(learningStatistics);
    }

    /**
     * Hooks into reference-graph construction. visitedNodes holds the caller->callee keys from
     * both onMarkReferenced variants, so each key is processed at most once.
     */
    static class ObrolinLearningAnnotator extends RefGraphAnnotator {
        private final HashSet<String> visitedNodes;
        private LocalLearningBatchInspection localLearningBatchInspection;

        public ObrolinLearningAnnotator(LocalLearningBatchInspection localLearningBatchInspection) {
            this.localLearningBatchInspection = localLearningBatchInspection;
            visitedNodes = new HashSet<>();
        }

        @Override
        public void onInitialize(RefElement elem) {
            // Each RefFile initialized in the graph counts as one found source file.
            if (elem instanceof RefFile) {
                localLearningBatchInspection.learningStatistics.foundSourceFile();
            }

            if (!(elem instanceof RefMethod)) {
                return;
            }
        }

        @Override
        public void onMarkReferenced(RefElement refWhat, RefElement refFrom, boolean referencedFromClassInitializer) {
            // References with a missing end are ignored.
            if (refWhat == null || refFrom == null) {
                return;
            }
            if (refWhat instanceof RefMethod) {
                // each caller/callee pair is processed only once
                String key = generateKey(refWhat, refFrom);
                if (!visitedNodes.contains(key)) {
                    localLearningBatchInspection.checkMethodCall(refWhat, refFrom.getPsiElement());
                    visitedNodes.add(key);

                    // foundJavaType runs once per new pair, so a type whose methods are called
                    // from several places is reported several times. Methods with no owner class,
                    // and anonymous owners, are skipped.
                    RefClass ownerClass = ((RefMethod) refWhat).getOwnerClass();
                    if (ownerClass != null && !ownerClass.isAnonymous()) {
                        localLearningBatchInspection.learningStatistics.foundJavaType(ownerClass.getQualifiedName(), ownerClass.isInterface());
                    }
                }
                return;
            }
            if (refWhat instanceof RefClass) {
                String key = generateKey(refWhat, refFrom);
            }

        }

        @Override
        public void onMarkReferenced(PsiElement what, PsiElement from, boolean referencedFromClassInitializer) {
            if (what == null || from == null) {
                return;
            }

            // Uses the same de-duplication as the RefElement variant and shares visitedNodes with
            // it, but builds its keys from PSI, so a method key here carries parameter types.
            // Referenced elements that are not methods are ignored.
            if (what instanceof PsiMethod) {
                String key = generateKey(what, from);
                if (!visitedNodes.contains(key)) {
                    localLearningBatchInspection.checkMethodCall((PsiMethod) what, from);
                    visitedNodes.add(key);
                }

                return;
            }
        }

        @NotNull
        private String getAsString(@NotNull PsiElement what) {
            String result = null;
            if (what instanceof PsiMethod) {
                PsiMethod method = (PsiMethod) what;
                MethodSignature methodSignature = method.getSignature(PsiSubstitutor.EMPTY);
                result = (method.isConstructor() ? "<init>" : method.getName()) + "(" +
                        Arrays.stream(methodSignature.getParameterTypes()).map(PsiType::getPresentableText).collect(Collectors.joining()) + ")";
                PsiClass containingClass = method.getContainingClass();
                if (containingClass != null) {
                    String classFqcn = containingClass.getQualifiedName();
                    // A class with a null or empty qualified name adds no prefix.
                    result = (StringUtil.isEmpty(classFqcn) ? "" : classFqcn + ".") + result;
                }
            } else if (what instanceof PsiClass) {
                result = ((PsiClass) what).getQualifiedName();
            } else if (what instanceof PsiField) {
                PsiField field = (PsiField) what;
                PsiClass containingClass = field.getContainingClass();
                if (containingClass != null) result = containingClass.getQualifiedName();
                result = (StringUtil.isEmpty(result) ? "" : result + ".") + field.getName();
            }

            // When nothing matched, including a class with no qualified name, toString is used
            // with its first word-and-colon prefix removed, so "Kind:x" becomes "x".
            String res = StringUtil.notNullize(result, what.toString().replaceFirst("\\w+:", ""));
            return res;
        }

        @NotNull
        private String getAsString(@NotNull RefElement refElement) {
            String result = null;
            if (refElement instanceof RefMethod) {
                RefMethod method = (RefMethod) refElement;
                result = method.getName();
                if (method.isConstructor()) result = result.replace(method.getQualifiedName(), "<init>");
                RefClass containingClass = method.getOwnerClass();
                if (containingClass != null) {
                    String classFqcn = containingClass.getExternalName();
                    result = (StringUtil.isEmpty(classFqcn) ? "" : classFqcn + ".") + result;
                }
            } else if (refElement instanceof RefClass) {
                result = refElement.getExternalName();
            }

            String res = StringUtil.notNullize(result, refElement.getExternalName());
            return res;
        }

        @NotNull
        private String generateKey(@NotNull PsiElement what, @NotNull PsiElement from) {
            String res = getAsString(from) + "->" + getAsString(what);
            return res;
        }

        @NotNull
        private String generateKey(@NotNull RefElement what, @NotNull RefElement from) {
            String res = getAsString(from) + "->" + getAsString(what);
            return res;
        }
    }
}
