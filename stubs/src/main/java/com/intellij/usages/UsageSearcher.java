// Stand-in for IntelliJ IDEA: the source of usages for the usage view.
package com.intellij.usages;

import com.intellij.util.Processor;

public interface UsageSearcher {
    void generate(Processor<Usage> processor);
}
