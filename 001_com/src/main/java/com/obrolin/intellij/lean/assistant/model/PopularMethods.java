/*
 * Result holder for the popular members of one class: a class name, a list of PopularMethod items,
 * and the usual status and measurement value. Its PopularMethod reads the class from the JSON key
 * className, unlike the one in PopularItems, and shortens it with lastIndexOf. It also displays
 * only the inherited name, without a class prefix.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.obrolin.intellij.common.model.IMeasureableResult;
import com.obrolin.intellij.common.model.Result;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PopularMethods implements IMeasureableResult {

    List<PopularMethod> members;

    @SerializedName("className")
    String fullyQualifiedClassName;

    private long measurementValue;
    private Result result;

    /**
     * Members and class name stay null until set or deserialized; hasMembers guards against a null
     * list.
     */
    public PopularMethods(Result result) {
      this.result = result;
    }

    public String getFullyQualifiedClassName() {
        return fullyQualifiedClassName;
    }

    public void setFullyQualifiedClassName(String fullyQualifiedClassName) {
        this.fullyQualifiedClassName = fullyQualifiedClassName;
    }

    public boolean hasMembers() {
        return (null != members && !members.isEmpty());
    }

    public List<PopularMethod> getMembers() {
        return members;
    }

    public void setMembers(List<PopularMethod> members) {
        this.members = members;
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

        @SerializedName("className")
        private String fullyQualifiedClassName;

        /**
         * Stores the fully qualified name; the short form is derived on each getClassName call.
         */
        public PopularMethod(String fullyQualifiedClassName) {
            this.fullyQualifiedClassName = fullyQualifiedClassName;
        }

        @Override
        public String getDisplayString() {
            return getName();
        }

        @Nullable
        @Override
        public String getClassName() {
            // Takes the text after the last dot: com.a.Foo gives Foo, while Foo has no dot, so -1
            // plus 1 gives index 0 and the whole string.
            return fullyQualifiedClassName.substring(fullyQualifiedClassName.lastIndexOf('.') + 1);
        }

        /**
         * Takes a fully qualified name and replaces the stored one, which getClassName shortens on
         * read.
         */
        public void setClassName(String fullyQualifiedClassName) {
            this.fullyQualifiedClassName = fullyQualifiedClassName;
        }

        @Nullable
        @Override
        public String getFullyQualifiedClassName() {
            return fullyQualifiedClassName;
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
}
