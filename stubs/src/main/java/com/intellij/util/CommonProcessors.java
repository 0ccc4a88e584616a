// Stand-in for IntelliJ IDEA: common processors.
package com.intellij.util;

public class CommonProcessors {
    /** Goes on while at most one value was seen. */
    public static class FindFirstAndOnlyProcessor<T> implements Processor<T> {
        private int found;

        @Override
        public boolean process(T t) {
            return ++found < 2;
        }
    }
}
