// Stand-in for IntelliJ IDEA: a scope to search in.
package com.intellij.psi.search;

public abstract class SearchScope {
}
