/*
 * Holds one locally computed completion, filled from JSON by Gson; the @SerializedName annotations
 * map the keys expType, private and manual onto fields. The getters marked @NotNull turn null
 * collections into empty ones. The nested MethodSignature records a method by name, owning class,
 * parameter types and return type. It can check whether a PSI method has the same parameters by
 * reducing each PSI parameter to a fully qualified element type name plus an array depth.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.lean.psi.PsiUtils;
import com.google.gson.annotations.SerializedName;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class LocalCompletion implements ICompletion {
    private String produces;
    /**
     * Starts as an empty array, so toSimpleString and getPredictions have a non-null value unless
     * one is assigned.
     */
    private String [] predictions = new String[0];
    private Collection<Requirement> requirements;
    private Collection<String> openVariables;
    private Collection<String> prolog;
    private Collection<String> prologTypes;
    private Collection<String> usedTypes;
    private int kind;
    private double weightedScore;
    private int count;
    @SerializedName("expType")
    private String expressionType;
    @SerializedName("private")
    private boolean isPrivate;
    private String[] ijDisplayStrings = new String[0];
    private boolean prologContainsMethodTarget;
    @SerializedName("manual")
    private String manualCompletionsAction;
    private String searchQuery;
    private String[] artifactName;
    /**
     * Empty by default, and the getter returns it as is, unlike the prolog and type getters, which
     * substitute empty lists for null.
     */
    private Collection<MethodSignature> usedMethodsSignatures = Collections.emptyList();

    @NotNull
    public String[] getPredictions() {
        return predictions;
    }

    public int getKind() {
        return kind;
    }

    public int getCount() {
        return count;
    }

    public double getWeightedScore() {
        return weightedScore;
    }

    public String getProduces() {
        return produces;
    }

    /**
     * Open means at least one open variable is listed; both null and empty give false.
     */
    public boolean isOpen() {
        return openVariables != null && !openVariables.isEmpty();
    }

    @NotNull
    public Collection<String> getProlog() {
        return prolog != null ? prolog : Collections.emptyList();
    }

    @NotNull
    public Collection<String> getPrologTypes() {
        return prologTypes != null ? prologTypes : Collections.emptyList();
    }

    @NotNull
    public Collection<String> getUsedTypes() {
        return usedTypes != null ? usedTypes : Collections.emptyList();
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public String[] getIjDisplayStrings() {
        return ijDisplayStrings;
    }

    public boolean isPrologContainsMethodTarget() {
        return prologContainsMethodTarget;
    }

    public String getManualCompletionsAction() {
        return manualCompletionsAction;
    }

    public String getExpressionType() {
        return expressionType;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public String[] getArtifactNames() {
        return artifactName;
    }

    public Collection<MethodSignature> getUsedMethodsSignatures() {
        return usedMethodsSignatures;
    }

    /**
     * Builds a short log form. The score always appears, predictions appear joined by commas only
     * when there are any, and the manual action only when it is set. For example, score 0.5 with
     * predictions a and b gives {weightedScore=0.5, predictions=a,b}.
     */
    public String toSimpleString() {
        final StringBuilder str = new StringBuilder();
        str.append("{weightedScore=").append(weightedScore);
        if (predictions.length > 0) {
            str.append(", predictions=").append(String.join(",", predictions));
        }
        if (manualCompletionsAction != null) {
            str.append(", manual=").append(manualCompletionsAction);
        }
        str.append("}");
        return str.toString();
    }

    /**
     * Method identity as stored: name, declaring class, parameter types and return type, with the
     * names given fully qualified.
     */
    public static class MethodSignature {
        private String methodName;
        private String fullyQualifiedClassName;
        private Type[] parameters;
        private String fullyQualifiedReturnType;

        public String getMethodName() {
            return methodName;
        }

        public String getFullyQualifiedClassName() {
            return fullyQualifiedClassName;
        }

        public Type[] getParameters() {
            return parameters;
        }

        public String getFullyQualifiedReturnType() {
            return fullyQualifiedReturnType;
        }

        /**
         * Compares the stored parameters with psiMethod's parameters by count and order, using
         * Arrays.equals on Type values. Each PSI parameter becomes its innermost element type,
         * with PsiUtils.eraseGenerics applied to the canonical text, plus its array dimension
         * count. For example, int[][] becomes int with 2 dimensions.
         */
        public boolean sameParameters(PsiMethod psiMethod) {
            final Type[] psiMethodParameters = Arrays.stream(psiMethod.getParameterList().getParameters())
                    .map(psiParameter -> {
                        PsiType psiType = psiParameter.getType();
                        int arrayDimensions = psiType.getArrayDimensions();
                        // The dimension count is kept separately, so only the innermost element
                        // type is named.
                        if (arrayDimensions > 0) {
                            psiType = ((PsiArrayType) psiType).getDeepComponentType();
                        }
                        String canonicalName = PsiUtils.eraseGenerics(psiType.getCanonicalText());
                        // A name with no dot that is not primitive is treated as a type variable;
                        // T becomes java.lang.Object, while int stays int.
                        if (!canonicalName.contains(".") && !TypeConversionUtil.isPrimitive(canonicalName)) {
                            canonicalName = "java.lang.Object"; //type variable
                        }
                        return new Type(canonicalName, arrayDimensions);
                    }).toArray(Type[]::new);
            // Two empty arrays match. Null stored parameters never match, because the array built
            // from the stream is never null.
            return Arrays.equals(parameters, psiMethodParameters);
        }

        @Override
        public String toString() {
            return "MethodSignatureBean{" +
                    "methodName='" + methodName + '\'' +
                    ", fullyQualifiedClassName='" + fullyQualifiedClassName + '\'' +
                    ", parameters=" + Arrays.toString(parameters) +
                    ", fullyQualifiedReturnType='" + fullyQualifiedReturnType + '\'' +
                    '}';
        }

        /**
         * One parameter as element type name plus array depth. equals and hashCode use both
         * fields, so Arrays.equals in sameParameters compares by value.
         */
        private static class Type {
            String fullyQualifiedName;
            int arrayDimensions;

            public Type() {
            }

            public Type(String fullyQualifiedName, int arrayDimensions) {
                this.fullyQualifiedName = fullyQualifiedName;
                this.arrayDimensions = arrayDimensions;
            }

            public String getFullyQualifiedName() {
                return fullyQualifiedName;
            }

            public int getArrayDimensions() {
                return arrayDimensions;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Type type = (Type) o;
                return arrayDimensions == type.arrayDimensions &&
                        Objects.equals(fullyQualifiedName, type.fullyQualifiedName);
            }

            @Override
            public int hashCode() {
                return Objects.hash(fullyQualifiedName, arrayDimensions);
            }

            @Override
            public String toString() {
                return "Type{" +
                        "fullyQualifiedName='" + fullyQualifiedName + '\'' +
                        ", arrayDimensions=" + arrayDimensions +
                        '}';
            }
        }
    }
}
