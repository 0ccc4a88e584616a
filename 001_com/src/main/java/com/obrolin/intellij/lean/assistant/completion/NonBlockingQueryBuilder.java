/*
 * Runs a query computation as an IntelliJ non-blocking read action and hands its result to
 * caller-supplied handlers. A caller starts with create, optionally adds an editor, extra expiry
 * condition, coalescing keys or cancellation delegation, then calls buildAndRun. The action runs
 * in smart mode on the pooled executor and expires when the project, the editor if one is set, or
 * the custom condition reports disposal. Successful results are passed to the success handler on
 * another pooled thread. Failures pass through an error filter that drops cancellations unless
 * delegation was requested.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.common.statistics.performance.PerformanceStatisticsService;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.ReflectionUtil;
import com.intellij.util.containers.ContainerUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.PooledThreadExecutor;

public class NonBlockingQueryBuilder {
  /**
   * Looked up once by reflection when the class loads; if the lookup throws, it stays null and
   * buildAndRun submits without coalescing.
   */
  private static Method coaleseByMethod = null;

  static {
    try {
      coaleseByMethod = ReflectionUtil.getDeclaredMethod(NonBlockingReadAction.class, "coalesceBy", Object[].class);
    } catch (Throwable e) {
      // Ignore
    }
  }

  @NotNull
  private final Callable<QueryEventBuilder> queryComputation;
  @NotNull
  private final Project project;
  @Nullable
  private final Editor editor;
  /**
   * Caller-supplied coalescing keys, appended after the project and editor by
   * makeCoalesceEquality.
   */
  @Nullable
  private Object[] coalesceEquality;
  /**
   * Fixed at construction from project and editor disposal, which is why withEditor has to build a
   * new instance instead of assigning a field.
   */
  @NotNull
  private final ComposableBooleanSupplier baseExpireCondition;
  @Nullable
  private BooleanSupplier customExpireCondition;
  private boolean delegateCancellationException = false;

  private NonBlockingQueryBuilder(@NotNull Callable<QueryEventBuilder> queryComputation, @NotNull Project project) {
    this(queryComputation, project, null, null, null, false);
  }

  private NonBlockingQueryBuilder(@NotNull Callable<QueryEventBuilder> queryComputation, @NotNull Project project,
                                  @Nullable Editor editor, @Nullable Object[] coalesceEquality,
                                  @Nullable BooleanSupplier customExpireCondition, boolean delegateCancellationException) {
    this.queryComputation = queryComputation;
    this.project = project;
    this.editor = editor;
    this.coalesceEquality = coalesceEquality;

    ComposableBooleanSupplier projectExpirer = project::isDisposed;
    // Without an editor only project disposal expires the action; with one, either disposal does.
    this.baseExpireCondition = editor == null ? projectExpirer : projectExpirer.or(editor::isDisposed);

    this.customExpireCondition = customExpireCondition;
    this.delegateCancellationException = delegateCancellationException;
  }

  /**
   * Returns a copy carrying the current keys, custom condition and delegation flag; setters called
   * afterwards on either builder do not affect the other.
   */
  public NonBlockingQueryBuilder withEditor(@NotNull Editor editor) {
    return new NonBlockingQueryBuilder(queryComputation, project, editor, coalesceEquality, customExpireCondition, delegateCancellationException);
  }

  /**
   * Unlike withEditor, this and withCoalesceEquality change this builder in place and return it.
   */
  public NonBlockingQueryBuilder withExpireCondition(@NotNull BooleanSupplier expireCondition) {
    this.customExpireCondition = expireCondition;
    return this;
  }

  /**
   * The custom condition is ORed onto the base one, so it can only add reasons to expire.
   */
  private BooleanSupplier makeExpireCondition() {
    if (customExpireCondition == null) {
      return baseExpireCondition;
    }

    return baseExpireCondition.or(customExpireCondition);
  }

  public NonBlockingQueryBuilder withCoalesceEquality(@NotNull Object... coalesceEquality) {
    this.coalesceEquality = coalesceEquality;

    return this;
  }

  /**
   * The key list is the project, then the editor if set, then each non-null custom key; with an
   * editor and keys ("a", null) it is [project, editor, "a"].
   */
  private Object[] makeCoalesceEquality() {
    List<Object> baseEqualities = ContainerUtil.newArrayList(project);
    if (this.editor != null) {
      baseEqualities.add(this.editor);
    }

    if (this.coalesceEquality != null) {
      Stream.of(this.coalesceEquality)
          .filter(Objects::nonNull)
          .forEach(baseEqualities::add);
    }

    return baseEqualities.toArray(new Object[0]);
  }

  public NonBlockingQueryBuilder delegateCancellationException() {
    this.delegateCancellationException = true;
    return this;
  }

  /**
   * The collector is told about the read lock before the computation and, through finally, after
   * it even when it throws, both keyed by the success handler.
   */
  private Callable<QueryEventBuilder> wrapQueryComputation(Consumer<QueryEventBuilder> successHandler) {
    return () -> {
      PerformanceStatisticsService.getCollector().readLockAcquired(successHandler);
      try {
        return queryComputation.call();
      } finally {
        PerformanceStatisticsService.getCollector().readLockReleased(successHandler);
      }
    };
  }

  @NotNull
  private Consumer<? super Throwable> wrapErrorHandler(@NotNull Consumer<? super Throwable> errorHandler) {
    // Null throwables are ignored, and CancellationException reaches the caller only after
    // delegateCancellationException was called.
    Consumer<? super Throwable> wrappedErrorHandler = (Consumer<Throwable>) throwable -> {
      if (throwable == null) return;

      if (!delegateCancellationException && throwable instanceof CancellationException) {
        return;
      }

      errorHandler.accept(throwable);
    };

    return wrappedErrorHandler;
  }

  @NotNull
  private Consumer<QueryEventBuilder> wrapSuccessHandler(@NotNull Consumer<QueryEventBuilder> successHandler, @NotNull Consumer<? super Throwable> errorHandler, boolean ignoreNullBuilders) {
    // The handler is moved to a pooled thread and rechecks only the base project/editor condition,
    // not the custom one; anything it throws goes to the unfiltered errorHandler, so cancellations
    // raised there are reported regardless of the delegation flag.
    Consumer<QueryEventBuilder> wrappedSuccessHandler = (Consumer<QueryEventBuilder>) builder ->
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
      // Check expiry again right before running the handler
      if (baseExpireCondition.getAsBoolean()) return;

      if (ignoreNullBuilders && builder == null) return;

      successHandler.accept(builder);
    } catch (Throwable throwable) {
      errorHandler.accept(throwable);
    }
  });

    return wrappedSuccessHandler;
  }

  public void buildAndRun(@NotNull Consumer<QueryEventBuilder> successHandler, @NotNull Consumer<? super Throwable> errorHandler) {
    buildAndRun(successHandler, errorHandler, false);
  }

  /**
   * With ignoreNullBuilders true, a null query result is dropped instead of being passed to the
   * success handler.
   */
  public void buildAndRun(@NotNull Consumer<QueryEventBuilder> successHandler, @NotNull Consumer<? super Throwable> errorHandler, boolean ignoreNullBuilders) {
    Consumer<? super Throwable> wrappedErrorHandler = wrapErrorHandler(errorHandler);
    Consumer<QueryEventBuilder> wrappedSuccessHandler = wrapSuccessHandler(successHandler, errorHandler, ignoreNullBuilders);

    // inSmartMode holds the computation until indexing finishes; the expiry condition lets the
    // platform cancel it.
    NonBlockingReadAction<QueryEventBuilder> callback = ReadAction.nonBlocking(wrapQueryComputation(successHandler))
        .inSmartMode(project)
        .expireWhen(makeExpireCondition());

    if (coaleseByMethod != null) {
      try {
        // Casting the array to Object makes invoke pass it as the single varargs argument rather
        // than spreading it into several arguments; a null return keeps the uncoalesced action.
        NonBlockingReadAction<QueryEventBuilder> coalesceCallback = (NonBlockingReadAction<QueryEventBuilder>) coaleseByMethod.invoke(callback, (Object) makeCoalesceEquality());
        if (coalesceCallback != null) {
          callback = coalesceCallback;
        }
      } catch (Throwable e) {
        ObrolinUtils.LOG.debug("Cannot run non blocking query with the coalesceBy feature: " + e.getMessage());
      }
    }

    callback.submit(PooledThreadExecutor.INSTANCE)
        .onSuccess(wrappedSuccessHandler)
        .onError(wrappedErrorHandler);
  }

  public static NonBlockingQueryBuilder create(@NotNull Callable<QueryEventBuilder> queryComputation, @NotNull Project project) {
    return new NonBlockingQueryBuilder(queryComputation, project);
  }

  /**
   * or evaluates this supplier first and only consults the other when this one returns false.
   */
  @FunctionalInterface
  interface ComposableBooleanSupplier extends BooleanSupplier {
    default ComposableBooleanSupplier or(@NotNull BooleanSupplier other) {
      return () -> getAsBoolean() || other.getAsBoolean();
    }
  }
}
