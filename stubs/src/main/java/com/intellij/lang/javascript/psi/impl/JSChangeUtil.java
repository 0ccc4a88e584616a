// Stand-in for IntelliJ IDEA: PSI change helpers (its members are looked up by name).
package com.intellij.lang.javascript.psi.impl;

public class JSChangeUtil {
}
