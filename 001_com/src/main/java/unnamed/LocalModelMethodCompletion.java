package unnamed;

import com.obrolin.intellij.common.local.LocalSelectionAnalyticsDataProvider;
import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.local.contexts.MethodCallInContext;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * We use this class to conveniently fit a method context into an existing API of MethodCompletionBean
 */
public final class LocalModelMethodCompletion extends MethodCompletionBean implements LocalSelectionAnalyticsDataProvider {

  private LocalModelMethodCompletion(MethodSignature signature, WeightedScore weightedScore) {
    super(signature, weightedScore);
  }

  @NotNull
  public static LocalModelMethodCompletion make(@NotNull MethodCallInContext callInContext, @NotNull Double probability) {
    // XXX We overload the both probability and the score attributes here
    Score score = new Score(probability, probability.floatValue() * 100f, false, false);
    // A probability of 0.42 gives a score value of 42.0. That single Score fills both slots of the
    // WeightedScore, with no extra weights.
    WeightedScore weightedScore = new WeightedScore(score, score, Collections.emptyMap());
    // Only the signature is taken from the context.
    return new LocalModelMethodCompletion(callInContext.getSignature(), weightedScore);
  }
}
