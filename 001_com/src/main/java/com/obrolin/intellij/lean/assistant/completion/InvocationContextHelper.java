/*
 * Builds an InvocationContext for a PSI element: the enclosing class's name, annotations and
 * transitive supertypes, plus the invocations, fields, variables, parameters and annotations that
 * a ContextCollector gathers from the enclosing method. get tries three reuse layers in order: a
 * CachedValue in the element's user data, the context created last time, and a bounded cache keyed
 * by collector hash, class and method name. Only when all three miss does it build the context,
 * and then, if the cache is enabled, it stores the result in every layer. A
 * SimpleModificationTracker links the per-element values to the shared state, and hit and miss
 * counters feed ConsolidatedCacheStats, which is reported on dispose.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.common.completion.ContextCacheStatsService;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.lean.psi.ContextCollectingVisitorMaker;
import com.obrolin.intellij.lean.psi.ContextCollector;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefResolver;
import com.obrolin.intellij.lean.xref.Type;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvocationContextHelper implements Disposable {

    /**
     * Upper bound on the number of supertype names kept in a context.
     */
    private static final int MAX_EXTENDS_LIST_SIZE = 100;
    /**
     * User-data key under which an element keeps the CachedValue holding its context.
     */
    private static final Key<CachedValue<InvocationContext>> INVOCATION_CONTEXT_KEY = Key.create("INVOCATION_CONTEXT_KEY");
    /**
     * Entries expire 12 hours after their last access and at most 500 are held; recordStats lets
     * ConsolidatedCacheStats read hit and miss counts from it.
     */
    private final Cache<ContextKey, InvocationContext> cache;
    @NotNull
    private final Project project;
    /**
     * Every per-element CachedValue depends on this tracker, so each increment makes all contexts
     * attached earlier stop counting as up to date.
     */
    private final SimpleModificationTracker contextModificationTracker;
    /**
     * Text offset of the element and the context it received in the last addContextToCache call;
     * it is null until the first stored context and after clearCache.
     */
    private Pair<Integer, InvocationContext> lastInvocationContext;
    /**
     * Hits and misses of the per-element layer, the first one get checks.
     */
    private final AtomicLong elementCacheHitCount;
    private final AtomicLong elementCacheMissCount;
    /**
     * Hits and misses of the last-context layer; a last-context miss is counted before the main
     * cache is consulted.
     */
    private final AtomicLong lastContextHitCount;
    private final AtomicLong lastContextMissCount;

    /**
     * One instance per project, obtained as a project service.
     */
    public static InvocationContextHelper getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, InvocationContextHelper.class);
    }

    public InvocationContextHelper(@NotNull Project project) {
        cache = CacheBuilder.newBuilder()
                .expireAfterAccess(Duration.ofHours(12))
                .maximumSize(500L)
                .recordStats()
                .build();
        contextModificationTracker = new SimpleModificationTracker();
        lastInvocationContext = null;
        elementCacheHitCount = new AtomicLong(0);
        elementCacheMissCount = new AtomicLong(0);
        lastContextHitCount = new AtomicLong(0);
        lastContextMissCount = new AtomicLong(0);
        this.project = project;
    }

    @Override
    public void dispose() {
        // Stats are reported only when the service is the ContextCacheStatsServiceImpl
        // implementation; the cache is emptied after reporting, so its final counts are included.
        ContextCacheStatsService instance = ContextCacheStatsService.getInstance();
        if (instance instanceof ContextCacheStatsServiceImpl) {
            ((ContextCacheStatsServiceImpl) instance).updateProjectStats(this);
        }
        cache.invalidateAll();
    }

    /**
     * A null or invalid class leaves the context untouched. A RuntimeException from the supertype
     * walk is logged rather than thrown, so the class name and annotations set before it are kept.
     */
    private void attachClassToContext(InvocationContext context, PsiClass psiClass) {
        if (psiClass == null || !psiClass.isValid()) {
            return;
        }
        context.withClassName(psiClass.getQualifiedName());
        PsiModifierList psiModifierList = psiClass.getModifierList();
        if (psiModifierList != null) {
            context.withClassAnnotations(PsiUtils.getAnnotations(psiModifierList));
        }
        try {
            insertExtendsAndImplementsListIntoContext(context, psiClass);
        } catch (RuntimeException e) {
            ObrolinUtils.handleException(e, "Exception while populating context with extends and implements list");
        }
    }

    /**
     * The extends list is walked before the implements list, into one set. Because that set is a
     * HashSet, the 100 names kept when trimming follow hash iteration order, not hierarchy order.
     */
    private void insertExtendsAndImplementsListIntoContext(InvocationContext context, PsiClass psiClass) {
        PsiClassType[] extendsList = psiClass.getExtendsListTypes();
        Collection<String> allElements = new HashSet<>();
        populateExtendsAndImplementsListRecursively(extendsList, allElements);
        populateExtendsAndImplementsListRecursively(psiClass.getImplementsListTypes(), allElements);
        if (allElements.size() > MAX_EXTENDS_LIST_SIZE) {
            allElements = new ArrayList<>(allElements).subList(0, MAX_EXTENDS_LIST_SIZE);
        }
        context.withExtendsAndImplementsList(allElements);
    }

    /**
     * Depth-first walk over the supertypes. A name is added only when its type resolves, and an
     * unresolved type is neither added nor descended into. The contains check stops repeats and
     * cycles: for class A extends B implements I, where B implements J, the set becomes B, J, then
     * I, and a second path to J is skipped.
     */
    private void populateExtendsAndImplementsListRecursively(PsiClassType[] implementsListTypes, Collection<String> allElements) {
        if (implementsListTypes != null) {
            for (PsiClassType classType : implementsListTypes) {
                String typeName;
                if ((typeName = PsiUtils.safeGetTypeName(classType)) != null && !allElements.contains(typeName)) {
                    PsiClass psiClass = PsiUtils.safeResolveType(classType);
                    if (psiClass != null) {
                        allElements.add(typeName);
                        PsiClassType[] typeInterfaces = psiClass.getImplementsListTypes();
                        populateExtendsAndImplementsListRecursively(typeInterfaces, allElements);
                        PsiClassType[] typeSuperInterfaces = psiClass.getExtendsListTypes();
                        populateExtendsAndImplementsListRecursively(typeSuperInterfaces, allElements);
                    }
                }
            }
        }
    }

    /**
     * Every path that hands out a stored context returns a new InvocationContext made by this copy
     * constructor, rather than the stored instance itself.
     */
    @NotNull
    public InvocationContext duplicate(@NotNull InvocationContext context) {
        return new InvocationContext(context);
    }

    @NotNull
    public static InvocationContext getContext(@Nullable PsiElement psiElement) {
        return getContext(psiElement, false);
    }

    /**
     * A null or invalid element yields EMPTY_CONTEXT; otherwise the call goes to the service of
     * the element's project.
     */
    @NotNull
    public static InvocationContext getContext(@Nullable PsiElement methodExpression, boolean queriedServerForContext) {
        if (methodExpression == null || !methodExpression.isValid()) {
            return InvocationContext.EMPTY_CONTEXT;
        }
        return getInstance(methodExpression.getProject()).get(methodExpression, queriedServerForContext);
    }

    /**
     * @param element The element to build the context for; the method enclosing it is collected.
     */
    @NotNull
    public InvocationContext get(@Nullable final PsiElement element) {
        return get(element, false);
    }

    /**
     * queriedServerForContext only reaches ContextCollectingVisitorMaker. The returned context is
     * either a copy of a stored one, a class-only context, or a freshly built context.
     */
    @NotNull
    public InvocationContext get(@Nullable final PsiElement element, boolean queriedServerForContext) {
        if (element == null) return InvocationContext.EMPTY_CONTEXT;

        Optional<InvocationContext> fromElement;
        if ((fromElement = getContextFromElement(element)).isPresent()) {
            elementCacheHitCount.incrementAndGet();
            return fromElement.get();
        }

        // A fresh context is built only after the per-element layer misses.
        elementCacheMissCount.incrementAndGet();
        InvocationContext context = new InvocationContext();
        ProgressManager.checkCanceled();
        PsiMethod method;
        // Outside any valid method, only the class part is filled, and the result is not stored in
        // any layer.
        if ((method = PsiUtils.findMethod(element)) == null || !method.isValid()) {
            PsiClass clazz = PsiUtils.findClass(element);
            attachClassToContext(context, clazz);
            return context;
        }

        // Reuse the last context only when the element lies in the same method with nothing
        // relevant declared or called in between.
        if (isLastCreatedContextRelevant(element, method)) {
            lastContextHitCount.incrementAndGet();
            return duplicate(lastInvocationContext.getSecond());
        }

        lastContextMissCount.incrementAndGet();
        PsiClass clazz = method.getContainingClass();
        attachClassToContext(context, clazz);

        // The collector walks the whole method, and its hash key is taken only after collect, so
        // the key reflects what was collected.
        ContextCollector collector = ContextCollectingVisitorMaker.make(element, queriedServerForContext);
        ProgressManager.checkCanceled();
        collector.collect(method);
        ContextKey contextKey = null;
        // Constructors are keyed as "<init>". On a hit the cached instance is attached to the
        // element and a copy is returned. This path does not update lastInvocationContext.
        if (ObrolinUtils.isEnableInvocationContextCache()) {
            contextKey = new ContextKey(collector, context.getClassName(), method.isConstructor() ? "<init>" : method.getName());
            InvocationContext cachedInvocationContext;
            if ((cachedInvocationContext = cache.getIfPresent(contextKey)) != null) {
                return attachContextToElement(cachedInvocationContext, element);
            }
        }
        ProgressManager.checkCanceled();
        context.withInvocations(collector.getResolvedInvocations());
        ProgressManager.checkCanceled();
        Collection<PsiField> collectedFields = collector.getCollectedFields();
        // Every field of the class that is non-primitive and accessible from the element is
        // resolved and marked as before the focal point. Kotlin fields that fail to resolve are
        // dropped silently, while others are logged before being dropped. Items without a type are
        // removed before grouping, and the grouped items go both into the class fields and into
        // the variables-by-type map.
        if (clazz != null && clazz.isValid()) {
            Map<Type, List<XRefItem>> classFieldsByType =
                Arrays.stream(PsiUtils.safeGetAllFields(clazz))
                        .filter(field -> !PsiUtils.isPrimitiveType(field.getType()) && PsiUtil.isAccessible(field, element, null))
                        .map(f -> {
                            XRefItem xRefItem;
                            if ((xRefItem = XRefResolver.resolve(f)) != null) {
                                xRefItem.setBeforeFocal(true);
                                return xRefItem;
                            }
                            if ("kotlin".equalsIgnoreCase(f.getLanguage().getID())) {
                                return null;
                            }
                            String msg = "XRefResolver returned null. f = " + f + "\nf.getClass = " + f.getClass().getCanonicalName();
                            ObrolinUtils.LOG.warn(msg, new RuntimeException(msg), ObrolinUtils.shouldSendToSentry(f.getClass().getCanonicalName()));
                            return null;
                        })
                        .filter(x -> x != null && x.getType() != null)
                        .collect(Collectors.groupingBy(XRefItem::getType));
            context.withClassFields(
                classFieldsByType.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
            context.addVariablesByType(classFieldsByType);
        }
        ProgressManager.checkCanceled();
        // For collected fields, the before-focal flag comes from the collector, and unresolved
        // fields are dropped. Unlike class fields, they are not added to the variables-by-type
        // map.
        context.withFields(
            collectedFields.stream()
                    .map(f -> {
                        XRefItem xRefItem;
                        if ((xRefItem = XRefResolver.resolve(f)) != null) {
                            xRefItem.setBeforeFocal(collector.isBeforeFocal(f));
                        }
                        return xRefItem;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        ProgressManager.checkCanceled();
        // Resolved local variables carry their before-focal flag from the collector. Those with a
        // type are also grouped into the variables-by-type map.
        List<XRefItem> variables = collector.getCollectedVariables().stream()
                .map(f -> {
                    XRefItem xRefItem;
                    if ((xRefItem = XRefResolver.resolve(f)) != null) {
                        xRefItem.setBeforeFocal(collector.isBeforeFocal(f));
                        return xRefItem;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        context.withVariables(variables);
        context.addVariablesByType(
            variables.stream()
                    .filter(x -> x.getType() != null)
                    .collect(Collectors.groupingBy(XRefItem::getType)));
        ProgressManager.checkCanceled();
        context.withMethodName(method.isConstructor() ? "<init>" : method.getName());

        // Parameter types and names are set only when the method has parameters and the conversion
        // yields a non-empty type list; otherwise both stay unset.
        Map.Entry<List<String>, List<String>> typeAndName;
        if (!collector.getMethodParameters().isEmpty() &&
            !(typeAndName = PsiUtils.parametersToTypesAndNames(collector.getMethodParameters().toArray(new PsiParameter[0]))).getKey().isEmpty()) {
            context.withParameterTypes(typeAndName.getKey());
            context.withParameterNames(typeAndName.getValue());
        }
        context.withMethodAnnotations(PsiUtils.annotationsAsStrings(collector.getContainerAnnotations()));
        // The context is stored under the key built above, and the caller gets back a copy of it.
        if (ObrolinUtils.isEnableInvocationContextCache()) {
            context = addContextToCache(contextKey, context, element);
        }
        return context;
    }

    /**
     * The same context instance is shared by the main cache and the element's CachedValue, which
     * stays valid until the tracker is next incremented.
     */
    private InvocationContext attachContextToElement(InvocationContext context, PsiElement element) {
        CachedValue<InvocationContext> cache = CachedValuesManager.getManager(project)
                .createCachedValue(() -> CachedValueProvider.Result.create(context, contextModificationTracker));
        element.putUserData(INVOCATION_CONTEXT_KEY, cache);
        return duplicate(cache.getValue());
    }

    /**
     * The tracker is incremented before attaching, so the new element value is computed against
     * the new count and stays fresh while values attached to other elements go stale. Attaching
     * first would leave the new value stale at once.
     */
    private InvocationContext addContextToCache(ContextKey contextKey, InvocationContext context, PsiElement element) {
        cache.put(contextKey, context);
        contextModificationTracker.incModificationCount();
        InvocationContext attachedContext = attachContextToElement(context, element);
        lastInvocationContext = Pair.create(element.getTextOffset(), context);
        return attachedContext;
    }

    /**
     * Only a value that is still up to date for the tracker is used, and it is returned as a copy.
     */
    private Optional<InvocationContext> getContextFromElement(@NotNull PsiElement element) {
        InvocationContext context = null;
        CachedValue<InvocationContext> cached;
        if (ObjectCommonUtils.notNullAndPredicate(cached = element.getUserData(INVOCATION_CONTEXT_KEY), CachedValue::hasUpToDateValue)) {
            context = duplicate(cached.getValue());
        }
        return Optional.ofNullable(context);
    }

    /**
     * Moves one step back in the tree: to the previous sibling, or to the parent when the element
     * is a first child. It returns null only past the root.
     */
    @Nullable
    private PsiElement getPrevElement(@NotNull PsiElement element) {
        PsiElement prev = element.getPrevSibling();
        if (prev == null) {
            prev = element.getParent();
        }
        return prev;
    }

    /**
     * The last created context can be reused only if it was created inside the same method and no local variable,
     * field or call expression lies between the element and the offset the last context was created at.
     */
    private boolean isLastCreatedContextRelevant(@NotNull final PsiElement element, @NotNull final PsiMethod containingMethod) {
        if (lastInvocationContext == null || lastInvocationContext.getSecond() == null) {
            return false;
        }
        // The last offset must fall inside the method's range, from its text offset to that offset
        // plus its text length.
        int methodLastInvocationOffset = lastInvocationContext.getFirst();
        int textOffset;
        if ((textOffset = containingMethod.getTextOffset()) > methodLastInvocationOffset || textOffset + containingMethod.getTextLength() < methodLastInvocationOffset) {
            return false;
        }
        // Walk backward from the element while positions stay after the last offset. Any local
        // variable, field or call expression met on the way may change the context, so reuse is
        // refused. For example, with the last offset at 100 and the element at 120, a call at 110
        // rejects.
        PsiElement prevElement = getPrevElement(element);
        while (prevElement != null && prevElement.getTextOffset() > methodLastInvocationOffset) {
            if (PsiTreeUtil.instanceOf(prevElement, PsiLocalVariable.class, PsiField.class, PsiCallExpression.class)) {
                return false;
            }
            prevElement = getPrevElement(prevElement);
        }

        PsiElement toGetContext = null;
        if (prevElement != null) {
            // The walk stopped on an element that starts before the last offset, such as an
            // enclosing block. Descend to its deepest last leaf and continue the walk from there.
            if (prevElement.getTextOffset() != methodLastInvocationOffset) {
                prevElement = PsiTreeUtil.getDeepestLast(prevElement);
                while (prevElement != null && prevElement.getTextOffset() > methodLastInvocationOffset) {
                    if (PsiTreeUtil.instanceOf(prevElement, PsiLocalVariable.class, PsiField.class, PsiCallExpression.class)) {
                        return false;
                    }
                    prevElement = getPrevElement(prevElement);
                }
            }
            toGetContext = prevElement;
        }
        // The element reached must still carry an up-to-date attached context equal to the last
        // one, which is false if the tracker has moved on since.
        return toGetContext != null && getContextFromElement(toGetContext).filter(lastInvocationContext.getSecond()::equals).isPresent();
    }

    /**
     * Key of the main cache. Overloads that share a name in the same class are told apart only by
     * the collector hash, and null names compare equal through Objects.equals.
     */
    static class ContextKey {
        int psiContextCollectorKey;
        String containingClass;
        String containingMethod;

        private ContextKey(@NotNull ContextCollector collector, @Nullable String containingClass, @Nullable String containingMethod) {
            psiContextCollectorKey = collector.generateHashKey();
            this.containingClass = containingClass;
            this.containingMethod = containingMethod;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ContextKey that = (ContextKey) o;
            return psiContextCollectorKey == that.psiContextCollectorKey &&
                    Objects.equals(containingClass, that.containingClass) &&
                    Objects.equals(containingMethod, that.containingMethod);
        }

        @Override
        public int hashCode() {
            return Objects.hash(psiContextCollectorKey, containingClass, containingMethod);
        }
    }

    /**
     * Snapshot of the counters at the time of the call; later activity does not change it.
     */
    public ConsolidatedCacheStats getCacheStats() {
        return new ConsolidatedCacheStats(this);
    }

    public static class ConsolidatedCacheStats {
        private final CacheStats mainCacheStats;
        private final long elementCacheHitCount;
        private final long elementCacheMissCount;
        private final long lastContextHitCount;
        private final long lastContextMissCount;

        private ConsolidatedCacheStats(InvocationContextHelper instance) {
            this(instance.cache.stats(),
                    instance.elementCacheHitCount.get(),
                    instance.elementCacheMissCount.get(),
                    instance.lastContextHitCount.get(),
                    instance.lastContextMissCount.get());
        }

        private ConsolidatedCacheStats(CacheStats mainCacheStats, long elementCacheHitCount, long elementCacheMissCount, long lastContextHitCount, long lastContextMissCount) {
            this.mainCacheStats = mainCacheStats;
            this.elementCacheHitCount = elementCacheHitCount;
            this.elementCacheMissCount = elementCacheMissCount;
            this.lastContextHitCount = lastContextHitCount;
            this.lastContextMissCount = lastContextMissCount;
        }

        public CacheStats getMainCacheStats() {
            return mainCacheStats;
        }

        /**
         * Element and last-context hits never reach the main cache, so they are added to its
         * request count. For 3 element hits, 2 last-context hits and 10 main requests with 4 hits,
         * the result is 15 requests, 9 hits and 6 misses.
         */
        public long requestCount() {
            return elementCacheHitCount + lastContextHitCount + mainCacheStats.requestCount();
        }

        public long hitCount() {
            return elementCacheHitCount + lastContextHitCount + mainCacheStats.hitCount();
        }

        /**
         * Misses come only from the main cache, so requestCount minus hitCount equals this value.
         */
        public long missCount() {
            return mainCacheStats.missCount();
        }

        /**
         * Difference between two snapshots; the local counters are clamped at zero.
         */
        public ConsolidatedCacheStats minus(ConsolidatedCacheStats other) {
            return new ConsolidatedCacheStats(
                    mainCacheStats.minus(other.mainCacheStats),
                    Math.max(0, elementCacheHitCount - other.elementCacheHitCount),
                    Math.max(0, elementCacheMissCount - other.elementCacheMissCount),
                    Math.max(0, lastContextHitCount - other.lastContextHitCount),
                    Math.max(0, lastContextMissCount - other.lastContextMissCount));
        }
    }

    /**
     * Resets all three layers: the cache, the element values (staled by the tracker) and the last
     * context. It is allowed only in unit test mode and throws otherwise.
     */
    public void clearCache() {
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            cache.invalidateAll();
            contextModificationTracker.incModificationCount();
            lastInvocationContext = null;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Test-only as well; outside unit test mode it throws UnsupportedOperationException.
     */
    public long getCacheSize() {
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            return cache.size();
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
