// Stand-in for IntelliJ IDEA: the results of a search, fed to a processor.
package com.intellij.util;

public interface Query<T> {
    boolean forEach(Processor<? super T> processor);
}
