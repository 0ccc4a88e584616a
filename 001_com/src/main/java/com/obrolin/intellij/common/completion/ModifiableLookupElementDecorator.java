/*
 * Wraps another LookupElement and forwards lookup strings, rendering, insertion, completion
 * policy, the PSI element and the other overridden queries to it. The wrapped element can be
 * swapped later through setDelegate. Identity also comes from the wrapped element, because equals
 * compares delegates and hashCode returns the delegate's hash.
 */
package com.obrolin.intellij.common.completion;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.AutoCompletionPolicy;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.psi.PsiElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModifiableLookupElementDecorator<T extends LookupElement> extends LookupElement {
  private T myDelegate;

  public ModifiableLookupElementDecorator(T delegate) {
    myDelegate = delegate;
    // Copies the delegate's user data onto the decorator once; a later setDelegate does not repeat
    // this, so the first delegate's data stays.
    myDelegate.copyUserDataTo(this);
  }

  public T delegate() {
    return myDelegate;
  }

  /**
   * Replacing the delegate changes equals and hashCode, so avoid it while the decorator is a key
   * in a hash-based collection.
   */
  public void setDelegate(T delegate) {
    myDelegate = delegate;
  }

  @Override
  public boolean isValid() {
    // Valid only while both the wrapped element and the decorator itself report valid.
    return myDelegate.isValid() && super.isValid();
  }

  @NotNull
  @Override
  public String getLookupString() {
    return myDelegate.getLookupString();
  }

  @Override
  public Set<String> getAllLookupStrings() {
    return myDelegate.getAllLookupStrings();
  }

  @NotNull
  @Override
  public Object getObject() {
    return myDelegate.getObject();
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    myDelegate.handleInsert(context);
  }

  @Override
  public AutoCompletionPolicy getAutoCompletionPolicy() {
    return myDelegate.getAutoCompletionPolicy();
  }

  @Override
  public String toString() {
    return myDelegate.toString();
  }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    myDelegate.renderElement(presentation);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means decorators of different subclasses are
    // never equal, even around the same delegate.
    if (o == null || getClass() != o.getClass()) return false;

    ModifiableLookupElementDecorator that = (ModifiableLookupElementDecorator)o;

    if (!myDelegate.equals(that.myDelegate)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return myDelegate.hashCode();
  }

  @Override
  public <T> T as(ClassConditionKey<T> key) {
    T result;
    // The decorator's own lookup runs first, and only a null result falls back to the delegate's.
    return (result = super.as(key)) == null ? myDelegate.as(key) : result;
  }

  @Override
  public boolean isCaseSensitive() {
    return myDelegate.isCaseSensitive();
  }

  @Override
  public boolean isWorthShowingInAutoPopup() {
    return myDelegate.isWorthShowingInAutoPopup();
  }

  @Nullable
  @Override
  public PsiElement getPsiElement() {
    return myDelegate.getPsiElement();
  }
}
