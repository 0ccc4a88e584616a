/*
 * Wraps a resolved Scala symbol as an XRefItem whose reported class name goes through
 * ScalaBytecodeTransformer, so "Foo$" reads "Foo[Object]".
 */
package com.obrolin.intellij.xref.scala;

import com.obrolin.intellij.xref.XRefItem;
import com.obrolin.scala.InternalScalaXRefItem;

import org.jetbrains.annotations.NotNull;

public class ScalaXRefItem extends XRefItem {

    public ScalaXRefItem(final InternalScalaXRefItem symbol) {
        super(symbol.className(), symbol.methodName(), symbol.signature());
    }

    public ScalaXRefItem(final ScalaXRefItem toCopy) {
        // Every $class in the copied name is removed, so a trait item's copy reports "Foo", not
        // "Foo[Trait]".
        super(toCopy.className.replaceAll("\\$class", ""), toCopy.methodName, toCopy.methodSignature);
    }

    @NotNull
    @Override
    public String getClassName()
    {
        final String className = ScalaBytecodeTransformer.getClassName(super.className);
        return className;
    }
}
