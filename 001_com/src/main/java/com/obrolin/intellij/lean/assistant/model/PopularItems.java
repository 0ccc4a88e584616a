/*
 * Result holder for popular methods and classes, each a PopularItem subtype that derives its class
 * name, fully qualified name, method name and display string from its own fields. PopularMethod
 * reads the target class from the JSON key class and uses the inherited name as the method.
 * PopularClass treats the inherited name as the fully qualified class name and has no method. Both
 * return an empty parameter array.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.common.model.IMeasureableResult;
import com.obrolin.intellij.common.model.Result;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.bouncycastle.util.Strings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PopularItems implements IMeasureableResult {

  List<PopularMethod> popularMethods;
  List<PopularClass> popularClasses;

  /**
   * The JSON key className maps here; this class has no accessor for the field.
   */
  @SerializedName("className")
  String fullyQualifiedClassName;

  private long measurementValue;
  private Result result;

  public PopularItems(Result result) {
    // Only the status is set; both lists stay null until their setters or deserialization fill
    // them, so the getters may return null.
    this.result = result;
  }
  
  public List<PopularClass> getPopularClasses() {
    return popularClasses;
  }
  
  public void setPopularClasses(List<PopularClass> popularClasses) {
    this.popularClasses = popularClasses;
  }
  
  public List<PopularMethod> getPopularMethods() {
    return popularMethods;
  }

  public void setPopularMethods(List<PopularMethod> popularMethods) {
    this.popularMethods = popularMethods;
  }
  
  @Override
  public long getMeasurementValue() {
    return measurementValue;
  }

  @Override
  public void setMeasurementValue(long measurementValue) {
    this.measurementValue = measurementValue;
  }

  @Override
  public Result getResult() {
    return result;
  }

  @Override
  public void setResult(Result result) {
    this.result = result;
  }

  public static class PopularMethod extends PopularItem {

    @SerializedName("class")
    private String targetFullyQualifiedClassName;

    public String getTargetFullyQualifiedClassName() {
      return targetFullyQualifiedClassName;
    }

    public void setTargetFullyQualifiedClassName(String targetFullyQualifiedClassName) {
      this.targetFullyQualifiedClassName = targetFullyQualifiedClassName;
    }

    @Override
    public String getDisplayString() {
      // Example: target java.util.List with name add displays as List.add.
      return getClassName() + "." + getMethodName();
    }

    @Nullable
    @Override
    public String getClassName() {
      // Splits on dots and keeps the last part; a name without dots comes back whole.
      String[] nameParts = Strings.split(getTargetFullyQualifiedClassName(), '.');
      return nameParts[nameParts.length - 1];
    }

    @Nullable
    @Override
    public String getFullyQualifiedClassName() {
      return getTargetFullyQualifiedClassName();
    }

    @Nullable
    @Override
    public String getMethodName() {
      return getName();
    }

    @NotNull
    @Override
    public String[] getParameters() {
      return new String[0];
    }
  }

  public static class PopularClass extends PopularItem {
  
    @Override
    public String getDisplayString() {
      return getClassName();
    }
  
    @Nullable
    @Override
    public String getClassName() {
      // Same last-segment rule applied to the inherited name, so java.util.Map becomes Map.
      String[] nameParts = Strings.split(getName(), '.');
      return nameParts[nameParts.length - 1];
    }
  
    @Nullable
    @Override
    public String getFullyQualifiedClassName() {
      return getName();
    }
  
    @Nullable
    @Override
    public String getMethodName() {
      return null;
    }
  
    @NotNull
    @Override
    public String[] getParameters() {
      return new String[]{};
    }
  }
}
