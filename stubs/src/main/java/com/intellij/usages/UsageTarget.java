// Stand-in for IntelliJ IDEA: what usages were searched for.
package com.intellij.usages;

public interface UsageTarget {
}
