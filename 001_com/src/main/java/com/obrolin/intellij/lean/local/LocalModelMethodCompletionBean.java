/*
 * Wraps a method signature from the local model as a completion item. It has an empty prolog, no
 * manual completions action and the origin "local-learning". make turns a relative score into the
 * item's weighted score.
 */
package com.obrolin.intellij.lean.local;

import com.obrolin.intellij.common.model.CompletionSelectionAnalyticsDataProvider;
import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.local.contexts.MethodCallInContext;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class LocalModelMethodCompletionBean extends MethodCompletionBean implements CompletionSelectionAnalyticsDataProvider {
    public LocalModelMethodCompletionBean(MethodSignature impactedSignature, WeightedScore weightedScore) {
        super(impactedSignature, weightedScore);
    }

    @NotNull
    @Override
    public Collection<String> getProlog() {
        return Collections.emptyList();
    }

    @Override
    public boolean isPrologContainsMethodTarget() {
        return false;
    }

    @Override
    public String getManualCompletionsAction() {
        return null;
    }

    @Override
    public String getOrigin() {
        return "local-learning";
    }

    /**
     * relativeScore must not be null, since it is unboxed. A relative score of 0.25 gives a Score
     * built from 0.25 and 25.0, with both flags false.
     */
    public static LocalModelMethodCompletionBean make(MethodCallInContext key, Double relativeScore){
        float rs = relativeScore.floatValue();
        Score score = new Score(relativeScore.doubleValue(), rs*100, false, false);

        // The same Score is passed in both of the first two positions; the third argument is null.
        WeightedScore weightedScore = new WeightedScore(score, score, null);
        return new LocalModelMethodCompletionBean(key.getSignature(), weightedScore);
    }
}
