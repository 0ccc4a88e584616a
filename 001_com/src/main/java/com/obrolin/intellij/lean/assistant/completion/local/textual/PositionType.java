/*
 * Bitmask of the kinds of code position where textual completion may apply.
 */
package com.obrolin.intellij.lean.assistant.completion.local.textual;

public class PositionType {


  public enum Type {
    /**
     * One distinct bit per type, so flags can be summed or OR-ed without collisions.
     */
    ASSIGNMENT(1 << 0),
    ANNOTATION(1 << 1),
    NAME(1 << 2),
    COMMENT(1 << 3);
    int value;
    Type(int value) {
      this.value = value;
    }
    final int getValue(){
      return this.value;
    }
  }

  private final int flag;

  public PositionType(int flag) {
    this.flag = flag;
  }

  public boolean isValidPosition() {
    return flag != 0;
  }

  public boolean isOfType(Type type) {
    // Example: flag 9 (1 + 8) is of type ASSIGNMENT and COMMENT but not NAME.
    if ((flag & type.value) != 0) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    // Flag 5 prints `PositionType{flag=5, valid for: [ASSIGNMENT|NAME]}`. Flag 0 leaves no
    // trailing `|` to strip and prints `[]`.
    StringBuilder sb = new StringBuilder("PositionType{flag=").append(flag).append(", valid for: [");
    for (Type t : Type.values()) {
      if (this.isOfType(t)) {
        sb.append(t).append("|");
      }
    }
    if (sb.charAt(sb.length() - 1) == '|') {
      sb.deleteCharAt(sb.length() - 1);
    }
    sb.append("]}");

    return sb.toString();
  }
}
