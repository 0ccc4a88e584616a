/*
 * Describes a method call by name, the type it is called on, its parameter types and its return
 * type, and can test an IntelliJ PsiMethod's parameter list against those types. Equality and
 * hashing use only the name, target type and parameters, so signatures that differ only in return
 * type or static flag count as the same key.
 */
package com.obrolin.intellij.common.model;

import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.TypeConversionUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class MethodSignature implements Serializable {
    private static final long serialVersionUID = -6358402434652422867L;
    private String methodName;
    private Type targetType;
    private Type[] parameters;
    private Type returnType;
    /**
     * False unless setStaticMethod is called; nothing clears it again, and it is left out of
     * equals and hashCode.
     */
    private boolean staticMethod;

    public MethodSignature(String methodName, Type targetType, Type[] parameters, Type returnType) {
        this.methodName = methodName;
        this.targetType = targetType;
        this.parameters = parameters;
        this.returnType = returnType;
    }

    public String getMethodName() {
        return methodName;
    }

    public Type getTargetType() {
        return targetType;
    }

    public Type[] getParameters() {
        return parameters;
    }

    public Type getReturnType() {
        return returnType;
    }

    public boolean isStaticMethod() {
        return staticMethod;
    }

    public void setStaticMethod() {
        staticMethod = true;
    }

    /**
     * Returns false at once on a count mismatch. Otherwise it converts every stored Type to a
     * PsiType in the given project, then checks each pair in order with
     * TypeConversionUtil.areTypesConvertible, returning false at the first pair that fails.
     */
    public boolean areAssignableParameters(PsiMethod method, Project project) {
        PsiParameter[] methodParameters = method.getParameterList().getParameters();
        if (methodParameters.length != parameters.length) {
            return false;
        }

        List<PsiType> parametersType = Arrays.stream(parameters).map(type -> CommonPsiUtils.Java.getPsiTypeFromType(project, type)).collect(Collectors.toList());

        for (int i = 0; i < methodParameters.length; i++) {
            if (!TypeConversionUtil.areTypesConvertible(parametersType.get(i), methodParameters[i].getType())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MethodSignature that = (MethodSignature) o;
        return methodName.equals(that.methodName) &&
                targetType.equals(that.targetType) &&
                Arrays.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(methodName, targetType);
        result = 31 * result + Arrays.hashCode(parameters);
        return result;
    }

    @Override
    public String toString() {
        return "MethodSignatureBean{" +
                "methodName='" + methodName + '\'' +
                ", targetType='" + targetType + '\'' +
                ", parameters=" + Arrays.toString(parameters) +
                ", returnType='" + returnType + '\'' +
                '}';
    }

    /**
     * Joins the target type's toString and each parameter's toString output; if those render as X,
     * A and B and the name is run, the result is X:run[A, B].
     */
    public String getSignatureString() {
        return targetType + ":" + methodName + Arrays.toString(parameters);
    }
}
