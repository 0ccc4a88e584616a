// Stand-in for IntelliJ IDEA (Kotlin plug-in): analysis of Kotlin elements. No resolver: nothing is bound.
package org.jetbrains.kotlin.idea.caches.resolve;

import org.jetbrains.kotlin.analyzer.AnalysisResult;
import org.jetbrains.kotlin.psi.KtElement;

public class ResolutionUtils {
    public static AnalysisResult analyzeAndGetResult(KtElement element) {
        return new AnalysisResult((slice, key) -> null);
    }
}
