/*
 * Builds new-line completion entries from fully qualified class names found by local learning.
 * Each entry splits the name into a simple name and a package and reports a local-learning origin
 * for selection analytics.
 */
package unnamed;

import com.obrolin.intellij.common.local.LocalSelectionAnalyticsDataProvider;
import com.obrolin.intellij.common.model.NewLineCompletionBean;

import org.jetbrains.annotations.NotNull;

public final class LocalLearningNewLineCompletion extends NewLineCompletionBean implements LocalSelectionAnalyticsDataProvider{
  @NotNull
  public static LocalLearningNewLineCompletion fromClassName(String className, Double weightedScore){
    LocalLearningNewLineCompletion complition = new LocalLearningNewLineCompletion();
    int i = className.lastIndexOf('.');
    String simpleClassName;
    // With no dot, or a trailing dot, the whole string stays the class name, e.g. "a.b.C" gives
    // "C" but "a.b." is kept whole.
    if (i >= 0 && i < className.length() - 1){
      simpleClassName = className.substring(i + 1);
    } else {
      simpleClassName = className;
    }

    complition.setClassName(simpleClassName);

    // The package is set only when a dot separates it from the simple name, e.g. "a.b.C" gives
    // "a.b", while "C" leaves it unset.
    if (className.length() > simpleClassName.length() + 1)
    {
      complition.setPackageName(className.substring(0, className.length() - simpleClassName.length() - 1));
    }

    complition.setWeightedScore(weightedScore);
    // A score of 0.734 becomes match probability 73; a null score fails when it is unboxed.
    complition.setMatchProbability((int) Math.round(weightedScore * 100));

    return complition;
  }

  @Override
  public final String getOrigin() {
    return "local-learning";
  }
}
