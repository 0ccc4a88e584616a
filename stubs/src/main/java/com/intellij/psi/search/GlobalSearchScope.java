// Stand-in for IntelliJ IDEA: a scope of files to search.
package com.intellij.psi.search;

public class GlobalSearchScope {
}
