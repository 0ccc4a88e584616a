/*
 * Warms the function cache for a fixed list of common built-in classes, each named under
 * BUILTIN_MODULE, by adding every class twice, once with each value of the boolean argument.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.javascript.completion.function.JavaScriptFunctionsGetter;

public class JavaScriptBuiltinsPrefetcher {

    /**
     * These names follow the form getNamedType produces for builtins, e.g. Array for arrays and
     * tuples.
     */
    private static final String[] COMMON_BUILTINS = new String[]{
            "Console", "Array", "String",
            "JSON", "ObjectConstructor",
            "Promise", "Math", "Number",
            "Boolean", "Process", "ArrayConstructor",
            "Document", "Window", "Date",
            "DateConstructor", "RegExp", "PromiseConstructor",
            "Location", "Buffer", "HTMLElement",
            "Error", "Navigator", "StringConstructor",
            "Element", "NumberConstructor", "Map",
            "Set"
    };

    public static void prefetchBuiltins() {
        for (final String className : COMMON_BUILTINS) {
            final ClassName namedType = new ClassName(JSTypeUtils.BUILTIN_MODULE, className);
            JavaScriptFunctionsGetter.addToCache(namedType, true);
            JavaScriptFunctionsGetter.addToCache(namedType, false);
        }
    }

}
