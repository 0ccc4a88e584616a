// Stand-in for IntelliJ IDEA: Java's parameter-info handler.
package com.intellij.codeInsight.hint.api.impls;

import com.intellij.lang.parameterInfo.ParameterInfoHandler;

public class MethodParameterInfoHandler implements ParameterInfoHandler<Object, Object> {

    public Object findElementForParameterInfo(com.intellij.codeInsight.hint.ShowParameterInfoContext context) {
        // Always null here, finding no call.
        return null;
    }
}
