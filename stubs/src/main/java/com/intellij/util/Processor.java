// Stand-in for IntelliJ IDEA: a processor of values that may stop the iteration.
package com.intellij.util;

public interface Processor<T> {
    boolean process(T t);
}
