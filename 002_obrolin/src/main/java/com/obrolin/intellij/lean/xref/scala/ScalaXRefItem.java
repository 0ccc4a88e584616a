/*
 * Cross-reference item for Scala whose class-name getters return the readable label from
 * ScalaBytecodeTransformer instead of the raw bytecode name.
 */
package com.obrolin.intellij.lean.xref.scala;

import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.scala.InternalScalaXRefItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScalaXRefItem extends XRefItem {
	public ScalaXRefItem(InternalScalaXRefItem item) {
		super(item.className(), item.methodName(), item.signature());
	}

	public ScalaXRefItem(ScalaXRefItem other) {
		// Removes every "$class" occurrence and drops the signature, so "a.Foo$class" yields class
		// "a.Foo".
		super(other.className.replaceAll("\\$class", ""), other.methodName, null);
	}


	@Override
	@NotNull
	public String getClassName() {
		// Both getters return the same converted string, e.g. "a.Foo$" gives "a.Foo[Object]".
		return ScalaBytecodeTransformer.getClassName(className);
	}

	@Override
	@Nullable
	public String getQualifiedClassName() {
		return ScalaBytecodeTransformer.getClassName(className);
	}

}
