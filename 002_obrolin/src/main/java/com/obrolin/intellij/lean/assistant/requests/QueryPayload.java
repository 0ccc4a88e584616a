/*
 * Holds one completion query: the invocation context, the class and method being completed,
 * generics and parameter lists, plus flags such as kind, primitiveFocal and passive. Callers fill
 * it through setters, several of which return this so calls can chain. equals and hashCode use the
 * same eight identifying fields. Two payloads that differ only in uniqueKey, trigger, passive or
 * the requested-class fields are therefore equal and hash alike in hash-based collections.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.xref.XRefItem;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class QueryPayload extends Payload {

  private InvocationContext context;
  private String className;
  private String qualifiedClassName;
  private String[] requestedQualifiedClassNames;
  private String genericsParameters;
  @Nullable
  private String methodName;
  private Collection<XRefItem.MethodParameters> methodParameters;
  private boolean passive;
  private int kind;
  private boolean primitiveFocal;
  private int uniqueKey;
  private String trigger;
  private int requestedClassesCount;
  /**
   * Starts at 2 and has no setter in this class, so every instance carries that value.
   */
  private int methodCompletionsVersion = 2;

  public InvocationContext getContext() {
    return context;
  }

  /**
   * This setter returns this, so calls chain, for example setContext(c).setClassName(n); the void
   * setters such as setKind or setTrigger end a chain.
   */
  public QueryPayload setContext(InvocationContext context) {
    this.context = context;
    return this;
  }

  public String getClassName() {
    return className;
  }

  public QueryPayload setClassName(String className) {
    this.className = className;
    return this;
  }

  public String getQualifiedClassName() {
    return qualifiedClassName;
  }

  /**
   * Package-private, so only code in this package can set the qualified class name.
   */
  QueryPayload setQualifiedClassName(String qualifiedClassName) {
    this.qualifiedClassName = qualifiedClassName;
    return this;
  }

  /**
   * May be null; equals treats two null method names as equal, and hashCode counts null as 0.
   */
  @Nullable
  public String getMethodName() {
    return methodName;
  }

  public QueryPayload setMethodName(String methodName) {
    this.methodName = methodName;
    return this;
  }

  public Collection<XRefItem.MethodParameters> getMethodParameters() {
    return methodParameters;
  }

  public QueryPayload setMethodParameters(
      Collection<XRefItem.MethodParameters> methodParameters) {
    this.methodParameters = methodParameters;
    return this;
  }

  /**
   * passive has no getter here and is left out of equals and hashCode; only toString reads it.
   */
  void setPassive(boolean value) {
    this.passive = value;
  }

  public void setKind(int kind) {
    this.kind = kind;
  }

  public int getKind() {
    return this.kind;
  }

  public void setPrimitiveFocal(boolean primitiveFocal) {
    this.primitiveFocal = primitiveFocal;
  }

  public boolean isPrimitiveFocal() {
    return primitiveFocal;
  }

  public void setUniqueKey(int uniqueKey) {
    this.uniqueKey = uniqueKey;
  }

  public int getUniqueKey() {
    return uniqueKey;
  }

  public String getTrigger() {
    return trigger;
  }

  public void setTrigger(String trigger) {
    this.trigger = trigger;
  }

  public String getGenericsParameters() {
    return genericsParameters;
  }

  public void setGenericsParameters(String genericsParameters) {
    this.genericsParameters = genericsParameters;
  }

  public String[] getRequestedQualifiedClassNames() {
    return requestedQualifiedClassNames;
  }

  /**
   * Stores the caller's array reference as is, so later writes to that array show through this
   * payload.
   */
  public QueryPayload setRequestedQualifiedClassNames(String[] requestedQualifiedClassNames) {
    this.requestedQualifiedClassNames = requestedQualifiedClassNames;
    return this;
  }

  public int getRequestedClassesCount() {
    return requestedClassesCount;
  }

  public QueryPayload setRequestedClassesCount(int requestedClassesCount) {
    this.requestedClassesCount = requestedClassesCount;
    return this;
  }

  /**
   * getClass is compared rather than using instanceof, so a subclass instance never equals a plain
   * QueryPayload. The primitives kind and primitiveFocal are checked first, then six nullable
   * references where null matches only null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    QueryPayload that = (QueryPayload) o;

    if (kind != that.kind) return false;
    if (primitiveFocal != that.primitiveFocal) return false;
    if (context != null ? !context.equals(that.context) : that.context != null) return false;
    if (className != null ? !className.equals(that.className) : that.className != null)
      return false;
    if (qualifiedClassName != null ?
        !qualifiedClassName.equals(that.qualifiedClassName) :
        that.qualifiedClassName != null) return false;
    if (!Objects.equals(genericsParameters, that.genericsParameters))
      return false;
    if (methodParameters != null ?
        !methodParameters.equals(that.methodParameters) :
        that.methodParameters != null) return false;
    return methodName != null ? methodName.equals(that.methodName) : that.methodName == null;
  }

  /**
   * Folds the same eight fields as equals with the usual multiply-by-31 step. With every reference
   * null, kind 3 and primitiveFocal true, result goes 0, then 3 after kind, 31*3+1=94 after
   * primitiveFocal, 2914 after methodParameters and 90334 after genericsParameters.
   */
  @Override
  public int hashCode() {
    int result = context != null ? context.hashCode() : 0;
    result = 31 * result + (className != null ? className.hashCode() : 0);
    result = 31 * result + (qualifiedClassName != null ? qualifiedClassName.hashCode() : 0);
    result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
    result = 31 * result + kind;
    result = 31 * result + (primitiveFocal ? 1 : 0);
    result = 31 * result + (methodParameters != null ? methodParameters.hashCode() : 0);
    result = 31 * result + (genericsParameters != null ? genericsParameters.hashCode() : 0);
    return result;
  }

  /**
   * Also prints passive, uniqueKey, trigger and the requested-class fields that equality ignores,
   * so two equal payloads can print differently.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("QueryPayload{");
    sb.append("context=").append(context);
    sb.append(", className='").append(className).append('\'');
    sb.append(", qualifiedClassName='").append(qualifiedClassName).append('\'');
    sb.append(", methodName='").append(methodName).append('\'');
    sb.append(", methodParameters=").append(methodParameters);
    sb.append(", passive=").append(passive);
    sb.append(", kind=").append(kind);
    sb.append(", primitiveFocal=").append(primitiveFocal);
    sb.append(", uniqueKey=").append(uniqueKey);
    sb.append(", trigger='").append(trigger).append('\'');
    sb.append(", requestedQualifiedClassNames='").append(requestedQualifiedClassNames).append('\'');
    sb.append(", requestedClassesCount='").append(requestedClassesCount).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
