// Stand-in for IntelliJ IDEA: exception helpers.
package com.intellij.util;

public class ExceptionUtil {
    public static void rethrowAll(Throwable t) throws Exception {
        if (t instanceof Exception) throw (Exception) t;
        if (t instanceof Error) throw (Error) t;
    }
}
