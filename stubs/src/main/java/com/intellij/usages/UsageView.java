// Stand-in for IntelliJ IDEA: the usage view.
package com.intellij.usages;

public interface UsageView {
}
