/*
 * Each time a searcher is requested, hands the usage view a new ObrolinUsageSearcher over the same
 * stored usage collection.
 */
package com.obrolin.intellij.usages;

import com.intellij.openapi.util.Factory;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageSearcher;

import java.util.Collection;

public class ObrolinUsageSearcherFactory implements Factory<UsageSearcher> {


    Collection<Usage> usages;

    public ObrolinUsageSearcherFactory(Collection<Usage> usages) {
        this.usages = usages;
    }

    @Override
    public UsageSearcher create() {
        return new ObrolinUsageSearcher(usages);
    }


}
