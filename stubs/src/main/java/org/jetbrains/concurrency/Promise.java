// Stand-in for IntelliJ IDEA: a result to come.
package org.jetbrains.concurrency;

public interface Promise<T> {
}
