/*
 * Holds one completion suggestion shaped for Gson, where @SerializedName maps the JSON keys
 * expType, private and manual onto fields. The no-arg constructor gives the array and collection
 * fields empty defaults and sets the origin to backend. The package-private copy constructor
 * shares every field with another instance but takes a new origin. getSearchQueryData parses the
 * searchQuery string into query entries. getFirstUsedMethod matches the method name in the first
 * prediction against usedMethodsSignatures.
 */
package com.obrolin.intellij.common.model;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bouncycastle.util.Strings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalCompletion implements CompletionSelectionAnalyticsDataProvider, ICompletion, ICompletionSearchQueryDataProvider {

  public static final String CONSTRUCTOR_METHOD_NAME = "<init>";
  public static final String LOCAL_COMPLETION_ORIGIN = "backend";

  private String produces; // fully qualified type name
  /**
   * The first entry drives getFirstUsedMethod and must contain '(' after index 0.
   */
  private String[] predictions;
  private String[] predictionsWithoutOpenVariables;
  private Collection<Requirement> requirements;
  /**
   * isOpen() is false when this is null or empty. No constructor sets a default, so
   * getOpenVariables may return null.
   */
  private Collection<OpenVariable> openVariables;
  private Collection<String> prolog; // Prolog facts in dot notation
  private Collection<String> prologWithoutOpenVariables;
  private Collection<String> prologTypes; // Prolog facts in dot notation just for types (usage, declaration, inheritance)
  private Collection<String> usedTypes; // used types for typesLocalCompletions
  private int kind;
  private double weightedScore;
  private int count;

  @SerializedName("expType")
  private String expressionType; // fully qualified type name

  @SerializedName("private")
  private boolean isPrivate;

  private String[] ijDisplayStrings;

  private boolean prologContainsMethodTarget;

  @SuppressWarnings("unused")
  @SerializedName("manual")
  private String manualCompletionsAction;

  /**
   * The format read by getSearchQueryData: entries joined by '+', each split on '@'.
   */
  private String searchQuery;

  private String[] artifactName;

  /**
   * Searched by getFirstUsedMethod. The no-arg constructor defaults it to an empty list.
   */
  private Collection<MethodSignature> usedMethodsSignatures;

  /**
   * Set only by the constructors: to backend in the no-arg one, and to the given value in the copy
   * one.
   */
  private final String origin;

  /**
   * The empty defaults keep predictions.length and the getters free of null when JSON omits these
   * fields, because Gson keeps field values that the constructor set.
   */
  @SuppressWarnings("unused")
  public LocalCompletion() {
    predictions = new String[0];
    predictionsWithoutOpenVariables = new String[0];
    prologWithoutOpenVariables = Collections.emptyList();
    ijDisplayStrings = new String[0];
    usedMethodsSignatures = Collections.emptyList();

    this.origin = LOCAL_COMPLETION_ORIGIN;
  }

  /**
   * A shallow copy: arrays and collections are shared with other, not cloned, so changing elements
   * through one instance shows in the other. The defaults assigned first are then overwritten by
   * other's values, including any nulls.
   */
  @SuppressWarnings("WeakerAccess")
  LocalCompletion(@NotNull final LocalCompletion other, final String origin) {
    predictions = new String[0];
    predictionsWithoutOpenVariables = new String[0];
    prologWithoutOpenVariables = Collections.emptyList();
    ijDisplayStrings = new String[0];
    usedMethodsSignatures = Collections.emptyList();

    produces = other.produces;
    predictions = other.predictions;
    predictionsWithoutOpenVariables = other.predictionsWithoutOpenVariables;
    requirements = other.requirements;
    openVariables = other.openVariables;
    prolog = other.prolog;
    prologWithoutOpenVariables = other.prologWithoutOpenVariables;
    prologTypes = other.prologTypes;
    usedTypes = other.usedTypes;
    kind = other.kind;
    weightedScore = other.weightedScore;
    count = other.count;
    expressionType = other.expressionType;
    isPrivate = other.isPrivate;
    ijDisplayStrings = other.ijDisplayStrings;
    prologContainsMethodTarget = other.prologContainsMethodTarget;
    manualCompletionsAction = other.manualCompletionsAction;
    searchQuery = other.searchQuery;
    artifactName = other.artifactName;
    usedMethodsSignatures = other.usedMethodsSignatures;

    this.origin = origin;
  }


  @NotNull
  public String[] getPredictions() {
    return predictions;
  }

  public String[] getPredictionsWithoutOpenVariables() {
    return predictionsWithoutOpenVariables;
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

  public boolean isOpen() {
    return openVariables != null && !openVariables.isEmpty();
  }

  @NotNull
  public Collection<String> getProlog() {
    final Collection<String> result = null != prolog ? prolog : Collections.emptyList();
    return result;
  }

  /**
   * Unlike getProlog, this returns the field as is, without replacing null.
   */
  public Collection<String> getPrologWithoutOpenVariables() {
    return prologWithoutOpenVariables;
  }


  @NotNull
  public Collection<String> getPrologTypes() {
    final Collection<String> result = null != prologTypes ? prologTypes : Collections.emptyList();
    return result;
  }

  @NotNull
  public Collection<String> getUsedTypes() {
    final Collection<String> result = null != usedTypes ? usedTypes : Collections.emptyList();
    return result;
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

  public String getOrigin() {
    return origin;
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
   * Example: score 0.5, predictions [a(), b()] and a null manual action give {weightedScore=0.5,
   * predictions=a(),b()}. Empty predictions and a null manual action are left out.
   */
  public String toAnalyticString() {
    StringBuilder result = new StringBuilder();

    result.append("{weightedScore=").append(weightedScore);

    if (predictions.length > 0) {
      result.append(", predictions=").append(String.join(",", predictions));
    }

    if (manualCompletionsAction != null) {
      result.append(", manual=").append(manualCompletionsAction);
    }

    result.append("}");

    return result.toString();
  }

  /**
   * Example: "java.util@List@add+java.io@File" yields two entries. The first has class List,
   * qualified name java.util.List and method add; the second has method null. Each entry keeps its
   * split array and computes values on demand. A term without '@' throws a RuntimeException from
   * getFullyQualifiedClassName, and an array index exception from getClassName.
   */
  @Override
  public Iterable<ICompletionSearchQueryData> getSearchQueryData() {
    return Arrays.stream(Strings.split(getSearchQuery(), '+')).map(searchTerm -> {
      final String[] frequencySplit = Strings.split(searchTerm, '@');

      return new ICompletionSearchQueryData() {
        @Nullable
        @Override
        public String getClassName() {
          return frequencySplit[1];
        }

        @Nullable
        @Override
        public String getFullyQualifiedClassName() {
          if (frequencySplit.length < 2) {
            throw new RuntimeException("Invalid fullyQualifiedClassName: " + Arrays.toString(frequencySplit));
          }

          return frequencySplit[0] + "." + frequencySplit[1];
        }

        @Nullable
        @Override
        public String getMethodName() {
          if (frequencySplit.length > 2) {
            return frequencySplit[2];
          }
          return null;
        }

        @NotNull
        @Override
        public String[] getParameters() {
          // Search terms carry no parameter data, so this is always an empty array.
          return new String[0];
        }
      };
    }).collect(Collectors.toList());
  }

  /**
   * Takes the text between the last dot and the first '(' after index 0 of predictions[0]; for
   * example, "list.add(x)" gives add. It then returns the first signature with that method name.
   * If that '(' is missing, substring throws.
   */
  public Optional<MethodSignature> getFirstUsedMethod() {
    if (usedMethodsSignatures.isEmpty()) {
      return Optional.empty();
    }

    final int openingBracketIndex = predictions[0].indexOf("(", 1);
    final String beforeBracket = predictions[0].substring(0, openingBracketIndex);
    final int className = beforeBracket.lastIndexOf(".");
    String firstMethodName = predictions[0].substring(className + 1, openingBracketIndex);

    // With no dot, the name is everything before '('. A constructor call, "new Foo()" or
    // "new a.b.Foo()", maps to the constructor name.
    if (className == -1 || beforeBracket.contains("new ")) {
      // in case of constructor in statement e.g. {weightedScore=0.8750000000000001, predictions=new oracle.jdbc.pool.OracleConnectionPoolDataSource(),
      if (beforeBracket.contains("new ")) {
        firstMethodName = CONSTRUCTOR_METHOD_NAME;
      } else {
        final String msg = "Failed getting first method name for prediction: " + predictions[0];
        ObrolinUtils.LOG.warn(msg, new IllegalArgumentException(msg));
        // equals(null) is false for any non-null signature name, so the result ends up empty.
        firstMethodName = null;
      }
    }

    // Copied into an effectively final local so the lambda can capture it.
    final String methodName = firstMethodName;
    return usedMethodsSignatures.stream().filter(methodSignature -> methodSignature.getMethodName().equals(methodName)).findFirst();
  }

  public Collection<OpenVariable> getOpenVariables() {
    return openVariables;
  }


  /**
   * An unresolved variable in a completion: its identifier, its unqualified class name, its int
   * locations and whether it is shown as a hint. The locations array is stored and returned
   * without copying.
   */
  public static class OpenVariable {

    private final String identifier;
    private final String unqualifiedClassName;
    private final int[] locations;
    private boolean displayAsHint;

    public OpenVariable(String identifier, String unqualifiedClassName, int[] locations, boolean displayAsHint) {
      this.identifier = identifier;
      this.unqualifiedClassName = unqualifiedClassName;
      this.locations = locations;
      this.displayAsHint = displayAsHint;
    }

    public String getIdentifier() {
      return identifier;
    }

    public String getUnqualifiedClassName() {
      return unqualifiedClassName;
    }

    public int[] getLocations() {
      return locations;
    }

    public boolean isDisplayAsHint() {
      return displayAsHint;
    }

    /**
     * Leaves out displayAsHint.
     */
    @Override
    public String toString() {
      return "OpenVarible{" +
          "identifier='" + identifier + '\'' +
          ", unqualifiedClassName=" + unqualifiedClassName +
          ", locations=" + Arrays.toString(locations) +
          '}';
    }
  }

}
