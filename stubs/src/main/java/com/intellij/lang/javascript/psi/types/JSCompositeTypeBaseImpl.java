// Stand-in for IntelliJ IDEA: a type made of other types.
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import java.util.List;

public abstract class JSCompositeTypeBaseImpl implements JSType {
    public abstract List<JSType> getTypes();
}
