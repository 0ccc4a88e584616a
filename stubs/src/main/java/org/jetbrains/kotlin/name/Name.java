// Stand-in for IntelliJ IDEA (Kotlin plug-in): a simple name.
package org.jetbrains.kotlin.name;

public final class Name {
    private final String name;

    public Name(String name) {
        this.name = name;
    }

    public String asString() {
        return name;
    }
}
