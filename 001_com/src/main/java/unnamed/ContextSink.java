/*
 * Declares a sink that accepts completion contexts, where sending may fail with an IOException,
 * and lets callers visit stored contexts as id and context pairs. The nested holder also builds
 * the method contexts that the learner adds to its histogram.
 */
package unnamed;

import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.lean.local.contexts.MethodCallInContext;
import com.obrolin.intellij.lean.local.contexts.SignatureOnlyContext;

import java.io.IOException;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public interface ContextSink
{
  void send(CompletionContext2 completionContext) throws IOException;

  void forEachContext(Consumer<ContextSink.ContextHolder> consumer);

  final class ContextHolder
  {
    final long id;
    final SuggestionSet context;

    public ContextHolder(long id, SuggestionSet context)
    {
      this.id = id;
      this.context = context;
    }

    /**
     * Wraps only the signature, so the context carries no surrounding call information.
     */
    public static MethodCallInContext makeContext(@NotNull MethodSignature signature)
    {
      return new SignatureOnlyContext(signature);
    }
  }
}
