/*
 * Global batch inspection that learns from the reference graph; it reports no problems itself. The
 * annotator it hands out receives each reference the platform records and turns both ends into
 * cached string keys. For a method reference it walks the referrer's code so the learner store
 * sees each call or method reference to the callee. For a class reference it sends the referrer's
 * declared types to the store, when the learning-permission check allows. initialize must run
 * first, because it creates the store and statistics that the annotator, the walker and
 * runInspection use; runInspection then saves the statistics through the store's model.
 */
package unnamed;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.lean.local.LearningStatisticsImpl;
import com.obrolin.intellij.lean.local.LocalModel;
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
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefMethod;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NullUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassInitializer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UDeclarationKt;
import org.jetbrains.uast.UMethod;

/**
 * Global inspection that feeds referenced types and method usages into the local learning model.
 */
public final class LocalLearningInspection extends GlobalJavaBatchInspectionTool {
    /**
     * Learner store, replaced on each initialize. It is package-private because
     * MethodReferenceWalker calls store.process through its owner reference. It stays null until
     * initialize, so collectTypes, runInspection and the walker would throw if reached before it.
     */
    NaiveLearner store;
    /**
     * Run statistics: the annotator counts source files and recorded callee types here, and
     * runInspection hands the object to the store's model to save.
     */
    private LearningStatisticsImpl statistics;

    @NotNull
    @Nls(capitalization = Nls.Capitalization.Sentence)
    public final String getDisplayName() {
        return "Obrolin local learning";
    }

    @NotNull
    public final String getShortName() {
        return "ObrolinLocalLearning";
    }

    @NotNull
    @Nls(capitalization = Nls.Capitalization.Sentence)
    public final String getGroupDisplayName() {
        return "Obrolin local learning";
    }

    @Nullable
    public final CommonProblemDescriptor[] checkElement(@NotNull RefEntity refEntity, @NotNull AnalysisScope analysisScope, @NotNull InspectionManager inspectionManager, @NotNull GlobalInspectionContext globalContext) {
        // Each null check passes its own index to throwNotNullArgument, which maps it to the
        // parameter and method named in the exception; indexes 0 to 3 belong to this method.
        if (refEntity == null) {
            throwNotNullArgument(0);
        }

        if (analysisScope == null) {
            throwNotNullArgument(1);
        }

        if (inspectionManager == null) {
            throwNotNullArgument(2);
        }

        if (globalContext == null) {
            throwNotNullArgument(3);
        }

        // Only method entities go further; classes, files and other entities fall straight through
        // to the final null return.
        if (refEntity instanceof RefMethod) {
            RefMethod refMethod = (RefMethod) refEntity;
            // The cast assumes a method entity's UAST element is a UMethod; a method without one
            // is skipped.
            UMethod uMethod = (UMethod) refMethod.getUastElement();
            if (uMethod == null) {
                return null;
            } else {
                if (UDeclarationKt.getAnchorPsi(uMethod) != null) {
                    Collection<RefElement> references = refMethod.getInReferences();
                    // With exactly one incoming reference, the single referrer's PSI becomes a
                    // LocalSearchScope, and the search looks inside it for references to the
                    // method's Java PSI, feeding them to a FindFirstAndOnlyProcessor.
                    if (references.size() == 1) {
                        PsiElement psiElement = references.iterator().next().getPsiElement();
                        if (psiElement == null) {
                            return null;
                        }
                        if (ReferencesSearch.search(uMethod.getJavaPsi(), new LocalSearchScope(psiElement)).forEach((Processor) new CommonProcessors.FindFirstAndOnlyProcessor())) {
                            return null;
                        }
                    }
                }
            }
        }

        // Every path ends in null, so this method contributes no problem descriptors.
        return null;
    }

    /**
     * Indexes 4 to 6 belong to this method. It walks every entity in the reference graph with a
     * MethodUsageVisitor, which queues a usages processor in the global context for methods that
     * already have descriptions.
     */
    public final boolean queryExternalUsagesRequests(@NotNull RefManager refManager, @NotNull GlobalJavaInspectionContext globalContext, @NotNull ProblemDescriptionsProcessor problemDescriptionsProcessor) {
        if (refManager == null) {
            throwNotNullArgument(4);
        }

        if (globalContext == null) {
            throwNotNullArgument(5);
        }

        if (problemDescriptionsProcessor == null) {
            throwNotNullArgument(6);
        }

        refManager.iterate(new MethodUsageVisitor(globalContext, problemDescriptionsProcessor));

        return false;
    }

    /**
     * Answers whether psiElement's subtree holds a call or method reference that resolves to
     * psiMethod. Along the way the walker hands the method to the store for each such reference,
     * so the call has side effects even when its result is ignored.
     */
    private boolean referencesMethod(@Nullable PsiMethod psiMethod, @NotNull PsiElement psiElement) {
        if (psiElement == null) {
            throwNotNullArgument(7);
        }

        // The helper gets the method and PsiMethod::isConstructor; when it answers true, no walk
        // happens and the result is false, so nothing reaches the store.
        if (ObjectCommonUtils.nullizeOrPredicate(psiMethod, PsiMethod::isConstructor)) {
            return false;
        }
        // The walker cannot write to a local boolean, so an AtomicBoolean carries its answer back.
        AtomicBoolean found = new AtomicBoolean(false);
        psiElement.accept(new MethodReferenceWalker(this, psiMethod, found));
        return found.get();
    }

    /**
     * Gathers declared types under psiElement into a list and passes it to store.processTypes.
     * With a method root, fields are skipped and only the root method's body is walked. With a
     * class root, locals are skipped and methods are never entered, so only field types are taken.
     */
    private void collectTypes(@NotNull PsiElement psiElement) {
        if (psiElement == null) {
            throwNotNullArgument(8);
        }

        // When the learning-permission check refuses, nothing is collected and the store is not
        // touched.
        if (!ObrolinUtils.isNewLineLearningPermitted()) {
            return;
        }

        boolean fieldsIgnored = psiElement instanceof PsiMethod;
        boolean skipClassStructuralMembers = psiElement instanceof PsiClass;

        if (skipClassStructuralMembers) {
            PsiClass psiClass = (PsiClass) psiElement;
            PsiClassInitializer[] initializers = psiClass.getInitializers();
            // A class root skips locals, so each class initializer gets its own pass with both
            // flags false; this is how local variables declared in initializer blocks still reach
            // the store.
            Arrays.stream(initializers).forEach(this::collectTypes);
        }
        // Raw list that TypeCollector fills with PsiType values from getType(), in visit order and
        // with duplicates kept.
        List collected = new ArrayList();
        psiElement.accept(new TypeCollector(skipClassStructuralMembers, collected, fieldsIgnored, psiElement));
        store.processTypes(collected);
    }

    @Nullable
    public final RefGraphAnnotator getAnnotator(@NotNull RefManager refManager) {
        if (refManager == null) {
            throwNotNullArgument(9);
        }

        // Creates a fresh annotator on each call, so its dedupe sets start empty. The annotator
        // reads statistics and the store through this instance, which must already be initialized.
        return new LearningAnnotator(this, refManager.getProject());
    }

    public final void initialize(@NotNull GlobalInspectionContext globalContext) {
        if (globalContext == null) {
            throwNotNullArgument(10);
        }

        // Each initialize builds a new store that wraps a LocalModel for the run's project, plus
        // fresh statistics, replacing the previous run's objects.
        store = new NaiveLearner(new LocalModel(globalContext.getProject()));
        this.statistics = new LearningStatisticsImpl();
    }

    @Override
    public final void runInspection(@NotNull AnalysisScope analysisScope, @NotNull InspectionManager inspectionManager, @NotNull GlobalInspectionContext globalInspectionContext, @NotNull ProblemDescriptionsProcessor problemDescriptionsProcessor) {
        if (analysisScope == null) {
            throwNotNullArgument(11);
        }

        if (inspectionManager == null) {
            throwNotNullArgument(12);
        }

        if (globalInspectionContext == null) {
            throwNotNullArgument(13);
        }

        if (problemDescriptionsProcessor == null) {
            throwNotNullArgument(14);
        }

        // Persists the accumulated statistics through the store's model. Apart from the null
        // checks (indexes 11 to 14), none of the arguments are used.
        store.model.save(statistics);
    }

    /**
     * Receives reference-graph events from the platform and turns them into learning input through
     * its owner's helpers.
     */
    static final class LearningAnnotator extends RefGraphAnnotator {
        /**
         * Keys of the form caller key, '->', callee key for method references already handled;
         * both onMarkReferenced overloads share this set. add returns false when the pair was
         * already seen, and the pair is then skipped.
         */
        private final Set<String> seenPairs;
        /**
         * Keys of referrers whose types were already collected for a class reference, so
         * collectTypes runs at most once per referrer key.
         */
        private final Set<String> seenClasses;
        /**
         * Inspection whose store, statistics, referencesMethod and collectTypes every callback
         * goes through.
         */
        private LocalLearningInspection owner;
        /**
         * Project whose CachedValuesManager caches the RefElement keys.
         */
        @NotNull
        private final Project project;

        public LearningAnnotator(LocalLearningInspection owner, @NotNull Project project) {
            this.owner = owner;
            this.seenPairs = new HashSet();
            this.seenClasses = new HashSet();
            if (project == null) {
                throwNotNullArgument(0);
            }

            this.project = project;
        }

        public final void onInitialize(RefElement refWhat) {
            if (refWhat instanceof RefFile) {
                // Only file entities count, with one foundSourceFile per initialized RefFile.
                owner.statistics.foundSourceFile();
            }

        }

        public final void onMarkReferenced(RefElement refWhat, RefElement refFrom, boolean referencedFromClassInitializer) {
            // When either end is missing, the event is ignored.
            if (NullUtils.hasNull(new Object[]{refWhat, refFrom})) {
                return;
            }

            RefElement whatCap;
            RefElement fromCap;
            if (refWhat instanceof RefMethod) {
                fromCap = refFrom;
                whatCap = refWhat;
                if (whatCap == null) {
                    throwNotNullArgument(8);
                }

                if (fromCap == null) {
                    throwNotNullArgument(9);
                }

                // The direction matters: A calling B and B calling A produce different keys, so
                // each direction is handled on its own.
                String candidate = this.getAsString(fromCap) + "->" + this.getAsString(whatCap);
                if (candidate == null) {
                    throwNotNullArgument(10);
                }

                if (this.seenPairs.add(candidate)) {
                    // Only the first sighting of a pair walks the referrer's PSI. referencesMethod
                    // both feeds the store and decides whether the callee's type is recorded.
                    if (this.owner.referencesMethod(ObjectUtils.tryCast(((RefMethod) refWhat).getPsiElement(), PsiMethod.class), refFrom.getPsiElement())) {
                        // The accessing class is the referrer itself when it is a class, its owner
                        // class when it is a method, and null otherwise, for example for a field
                        // or file referrer.
                        RefClass accessor = refFrom instanceof RefClass ? (RefClass) refFrom : (refFrom instanceof RefMethod ? ((RefMethod) refFrom).getOwnerClass() : null);
                        RefClass declaringType;
                        // The predicate is false when the callee's declaring class equals the
                        // accessor. So a call from a.A.m() to a.A.k() records nothing, while a
                        // call to a.B.n() records a.B with its interface flag.
                        if (ObjectCommonUtils.notNullAndPredicate((declaringType = ((RefMethod) refWhat).getOwnerClass()), candidate1 -> {
                            if (!candidate1.equals(accessor)) {
                                return true;
                            } else {
                                return false;
                            }
                        })) {
                            owner.statistics.foundJavaType(declaringType.getQualifiedName(), declaringType.isInterface());
                        }
                    }
                }
            } else {
                if (refWhat instanceof RefClass) {
                    RefMethod refMethod;
                    // A constructor that references its own class is skipped, so constructors
                    // never trigger collection through their own class.
                    if (refFrom instanceof RefMethod && (refMethod = (RefMethod) refFrom).getOwnerClass() == refWhat && refMethod.isConstructor()) {
                        return;
                    }

                    String key = this.getAsString(refFrom);
                    PsiElement fromElement = refFrom.getPsiElement();
                    // Referrers without PSI are skipped and not marked as seen, because the add is
                    // never reached.
                    if (fromElement != null && this.seenClasses.add(key)) {
                        owner.collectTypes(fromElement);
                    }
                }

            }
        }

        /**
         * PSI-level twin of the callback above, using the same dedupe sets. For methods the walk's
         * result is dropped and no type is recorded in statistics; for classes the referrer must
         * not be a variable.
         */
        public final void onMarkReferenced(PsiElement refWhat, PsiElement elementFrom, boolean referencedFromClassInitializer) {
            PsiElement whatCap;
            PsiElement fromCap;
            if (NullUtils.hasNull(new Object[]{refWhat, elementFrom})) {
                return;
            }

            if (refWhat instanceof PsiMethod) {
                fromCap = elementFrom;
                whatCap = refWhat;
                if (refWhat == null) {
                    throwNotNullArgument(5);
                }

                if (fromCap == null) {
                    throwNotNullArgument(6);
                }

                String candidate = this.getAsString(fromCap) + "->" + this.getAsString(whatCap);
                if (candidate == null) {
                    throwNotNullArgument(7);
                }

                if (this.seenPairs.add(candidate)) {
                    // The returned flag is not used here, but the walk still hands the callee to
                    // the store for each matching reference.
                    owner.referencesMethod((PsiMethod) refWhat, elementFrom);
                }
            } else if (refWhat instanceof PsiClass) {
                // Variable referrers such as fields, locals and parameters are left out; other
                // referrers, such as methods or classes, get their types collected once per key.
                if (!(elementFrom instanceof PsiVariable)) {
                    String key = this.getAsString(elementFrom);
                    if (this.seenClasses.add(key)) {
                        owner.collectTypes(elementFrom);
                    }
                }
            }

        }

        /**
         * Builds a readable key for a PSI element. The key is cached on the element and dropped
         * whenever any PSI in the project changes (MODIFICATION_COUNT).
         */
        @NotNull
        private static String getAsString(@NotNull PsiElement element) {
            if (element == null) {
                throwNotNullArgument(1);
            }

            String cachedValue = CachedValuesManager.getCachedValue(element, () -> {
                String fullName = null;
                if (element instanceof PsiMethod) {
                    PsiMethod method = (PsiMethod) element;
                    MethodSignature methodSignature = method.getSignature(PsiSubstitutor.EMPTY);
                    // Parameter types are joined with no separator. For example, constructor
                    // A(int, String) gives '<init>(intString)', then 'pkg.A.' is put in front when
                    // the class has a qualified name.
                    fullName = (method.isConstructor() ? "<init>" : method.getName()) + "(" + Arrays.stream(methodSignature.getParameterTypes()).map(PsiType::getPresentableText).collect(Collectors.joining()) + ")";
                    PsiClass psiClass;
                    if ((psiClass = method.getContainingClass()) != null) {
                        String className = psiClass.getQualifiedName();
                        fullName = (StringUtil.isEmpty(className) ? "" : className + ".") + fullName;
                    }
                } else if (element instanceof PsiClass) {
                    // Anonymous and local classes have no qualified name, which leaves fullName
                    // null and sends them to the fallback below.
                    fullName = ((PsiClass) element).getQualifiedName();
                } else if (element instanceof PsiField) {
                    PsiField field = (PsiField) element;
                    PsiClass psiClass;
                    if ((psiClass = field.getContainingClass()) != null) {
                        fullName = psiClass.getQualifiedName();
                    }

                    // A field keeps only its simple name when its class is missing or has no
                    // qualified name, for example 'count' instead of 'pkg.A.count'.
                    fullName = (StringUtil.isEmpty(fullName) ? "" : fullName + ".") + field.getName();
                }

                // Other elements, and classes without a qualified name, fall back to toString()
                // with the first run of word characters followed by a colon removed; for example,
                // 'PsiLocalVariable:x' becomes 'x'.
                return CachedValueProvider.Result.create(StringUtil.notNullize(fullName, element.toString().replaceFirst("\\w+:", "")), new Object[]{PsiModificationTracker.MODIFICATION_COUNT});
            });
            if (cachedValue == null) {
                throwNotNullArgument(2);
            }

            return cachedValue;
        }

        /**
         * RefElement counterpart, cached on the RefElement through the project's
         * CachedValuesManager and dropped on any PSI change in the same way.
         */
        @NotNull
        private String getAsString(@NotNull RefElement refElement) {
            if (refElement == null) {
                throwNotNullArgument(3);
            }

            String cachedValue = CachedValuesManager.getManager(this.project).getCachedValue(refElement, () -> {
                String fullName = null;
                RefMethod refMethod;
                if (refElement instanceof RefMethod) {
                    refMethod = (RefMethod) refElement;
                    RefClass refClass;
                    fullName = refMethod.getName();
                    if (refMethod.isConstructor()) {
                        // For a constructor, the class's qualified name inside the method name is
                        // replaced with '<init>'. If the name does not contain it, the name is
                        // left unchanged.
                        fullName = fullName.replace(refMethod.getQualifiedName(), "<init>");
                    }

                    if ((refClass = refMethod.getOwnerClass()) != null) {
                        String className = refClass.getExternalName();
                        // The owner class's external name becomes the prefix; there is no prefix
                        // when that name is empty.
                        fullName = (StringUtil.isEmpty(className) ? "" : className + ".") + fullName;
                    }
                } else if (refElement instanceof RefClass) {
                    fullName = refElement.getExternalName();
                }

                // Entities that are neither methods nor classes, and any whose built name is null,
                // use their external name as the key.
                return CachedValueProvider.Result.create(StringUtil.notNullize(fullName, refElement.getExternalName()), new Object[]{PsiModificationTracker.MODIFICATION_COUNT});
            });
            if (cachedValue == null) {
                throwNotNullArgument(4);
            }

            return cachedValue;
        }

        /**
         * Turns an annotator check's index into an exception. Indexes 2, 4, 7 and 10 mark a null
         * result and throw IllegalStateException with the 'must not return null' text, which uses
         * only the first two arguments. Every other index throws IllegalArgumentException naming a
         * parameter; for example, 3 names 'refElement' of getAsString, and 0 names 'project' of
         * <init>.
         */
        private static void throwNotNullArgument(int indexOfArgument) {
            Object[] arguments = new Object[3];
            String format;
            switch (indexOfArgument) {
                case 2:
                case 4:
                case 7:
                case 10:
                    format = "@NotNull method %s.%s must not return null";
                    break;
                default:
                    format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
            }

            switch (indexOfArgument) {
                case 1:
                    arguments[0] = "element";
                    break;
                case 2:
                case 4:
                case 7:
                case 10:
                    arguments[0] = "com/obrolin/intellij/lean/local/LocalLearningBatchInspection$ObrolinLearningAnnotator";
                    break;
                case 3:
                    arguments[0] = "refElement";
                    break;
                case 5:
                case 8:
                    arguments[0] = "what";
                    break;
                case 6:
                case 9:
                    arguments[0] = "from";
                    break;
                default:
                    arguments[0] = "project";
            }

            switch (indexOfArgument) {
                case 2:
                case 4:
                    arguments[1] = "getAsString";
                    break;
                case 7:
                case 10:
                    arguments[1] = "generateKey";
                    break;
                default:
                    arguments[1] = "com/obrolin/intellij/lean/local/LocalLearningBatchInspection$ObrolinLearningAnnotator";
            }

            switch (indexOfArgument) {
                case 1:
                case 3:
                    arguments[2] = "getAsString";
                    break;
                case 2:
                case 4:
                case 7:
                case 10:
                    break;
                case 5:
                case 6:
                case 8:
                case 9:
                    arguments[2] = "generateKey";
                    break;
                default:
                    arguments[2] = "<init>";
            }

            format = String.format(format, arguments);
            RuntimeException illegalStateException;
            switch (indexOfArgument) {
                case 2:
                case 4:
                case 7:
                case 10:
                    illegalStateException = new IllegalStateException(format);
                    break;
                default:
                    illegalStateException = new IllegalArgumentException(format);
            }

            throw illegalStateException;
        }
    }

    /**
     * Outer-class counterpart: the index picks the parameter name and method named in the
     * IllegalArgumentException. For example, 14 gives 'problemDescriptionsProcessor' of
     * runInspection, and 0, the default, gives 'refEntity' of checkElement.
     */
    private static void throwNotNullArgument(int indexOfArgument) {
        Object[] arguments = new Object[3];
        String format;
        switch (indexOfArgument) {
            case 1:
            case 11:
                arguments[0] = "scope";
                break;
            case 2:
            case 4:
            case 12:
                arguments[0] = "manager";
                break;
            case 3:
            case 13:
                arguments[0] = "globalContext";
                break;
            case 5:
            case 10:
                arguments[0] = "context";
                break;
            case 6:
                arguments[0] = "descriptionsProcessor";
                break;
            case 7:
                arguments[0] = "element";
                break;
            case 8:
                arguments[0] = "fromElement";
                break;
            case 9:
                arguments[0] = "refManager";
                break;
            case 14:
                arguments[0] = "problemDescriptionsProcessor";
                break;
            default:
                arguments[0] = "refEntity";
        }

        arguments[1] = "com/obrolin/intellij/lean/local/LocalLearningBatchInspection";
        switch (indexOfArgument) {
            case 4:
            case 5:
            case 6:
                arguments[2] = "queryExternalUsagesRequests";
                break;
            case 7:
                arguments[2] = "checkMethodInvocations";
                break;
            case 8:
                arguments[2] = "checkClassReferences";
                break;
            case 9:
                arguments[2] = "getAnnotator";
                break;
            case 10:
                arguments[2] = "initialize";
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                arguments[2] = "runInspection";
                break;
            default:
                arguments[2] = "checkElement";
        }

        format = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", arguments);
        throw new IllegalArgumentException(format);
    }
}
