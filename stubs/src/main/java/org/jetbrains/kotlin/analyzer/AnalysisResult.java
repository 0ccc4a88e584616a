// Stand-in for IntelliJ IDEA (Kotlin plug-in): the result of analysing Kotlin code.
package org.jetbrains.kotlin.analyzer;

import org.jetbrains.kotlin.resolve.BindingContext;

public class AnalysisResult {
    private final BindingContext bindingContext;

    public AnalysisResult(BindingContext bindingContext) {
        this.bindingContext = bindingContext;
    }

    public BindingContext getBindingContext() {
        return bindingContext;
    }
}
