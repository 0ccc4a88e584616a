// Stand-in for IntelliJ IDEA: parameter-info helpers.
package com.intellij.lang.parameterInfo;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;

public class ParameterInfoUtils {
    /**
     * Always 0, unlike IntelliJ, which counts delimiters.
     */
    public static int getCurrentParameterIndex(ASTNode argList, int offset, IElementType delimiterType) {
        return 0;
    }
}
