// Stand-in for IntelliJ IDEA (Kotlin plug-in): a fully-qualified name.
package org.jetbrains.kotlin.name;

public final class FqName {
    private final String name;

    public FqName(String name) {
        this.name = name;
    }

    public String asString() {
        return name;
    }
}
