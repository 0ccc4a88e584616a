// Stand-in for IntelliJ IDEA: shows parameter info for a language's calls.
package com.intellij.lang.parameterInfo;

public interface ParameterInfoHandler<ParameterOwner, ParameterType> {
}
