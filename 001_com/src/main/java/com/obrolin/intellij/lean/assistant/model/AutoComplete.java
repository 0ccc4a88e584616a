/*
 * Holds one deserialized autocomplete entry: a CompletionValue with naming and type details, plus
 * a private flag. The raw type string is turned into a CompletionType on each read. Field names
 * serve as JSON keys except where @SerializedName maps them.
 */
package com.obrolin.intellij.lean.assistant.model;

import com.google.gson.annotations.SerializedName;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.Nullable;

public class AutoComplete {

  @SerializedName("value")
  private CompletionValue completionValue;
  /**
   * Mapped by annotation because private is a Java keyword and cannot be a field name; class below
   * is mapped the same way.
   */
  @SerializedName("private")
  private boolean isPrivate;

  public boolean isPrivate() {
    return isPrivate;
  }

  public CompletionValue getCompletionValue() {
    return completionValue;
  }

  public static class CompletionValue {

    private String fullName;
    private String key;
    private String type;

    private String prefix;
    private int artifactCount;
    private String niceName;
    private String fullNiceName;

    @SerializedName("class")
    private String clazz;
    private String method;


    public int getArtifactCount() {
      return artifactCount;
    }

    public String getFullNiceName() {
      return fullNiceName;
    }

    public String getNiceName() {
      return niceName;
    }

    public String getPrefix() {
      return prefix;
    }

    /**
     * Parses the raw type string on every call, so it yields null when the string is missing or
     * matches no constant.
     */
    public CompletionType getType() { return CompletionType.fromString(type);}

    public String getClazz() {
      return clazz;
    }

    public String getMethod() {
      return method;
    }
  }


  public enum CompletionType {
    CLASS, METHOD;

    @Nullable
    public static CompletionType fromString(String typeName) {
      if (StringUtil.isNotEmpty(typeName)) {
        for (CompletionType type : CompletionType.values()) {
          // Matching ignores the input's case: "method" and "Method" both upper-case to "METHOD"
          // and return METHOD, while null or empty input skips the loop and returns null.
          if (typeName.toUpperCase().equals(type.name())){
            return type;
          }
        }
      }
      return null;
    }
  }
}
