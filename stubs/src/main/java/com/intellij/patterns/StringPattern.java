// Stand-in for IntelliJ IDEA: a pattern over strings.
package com.intellij.patterns;

import java.util.Arrays;

public class StringPattern extends ObjectPattern<String, StringPattern> {
    public StringPattern() {
        super(String.class);
    }

    public StringPattern oneOf(String... values) {
        return when((s, context) -> Arrays.asList(values).contains(s));
    }
}
