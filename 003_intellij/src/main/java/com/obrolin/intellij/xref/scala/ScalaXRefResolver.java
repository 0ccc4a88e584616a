/*
 * Maps an IDE PSI element to an XRefItem. It uses the element itself or its nearest Scala
 * ancestor, asks ScalaResolver for the symbol and wraps a hit in ScalaXRefItem. A Scala element
 * that cannot be resolved yields an item built from the text. Elements with no Scala context go to
 * ScalaElementResolver.
 */
package com.obrolin.intellij.xref.scala;

import com.obrolin.intellij.xref.XRefItem;
import com.obrolin.scala.InternalScalaXRefItem;
import com.obrolin.scala.ScalaResolver;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.scala.lang.psi.ScalaPsiElement;

public class ScalaXRefResolver {

    private static final ScalaElementResolver resolver = new ScalaElementResolver();

    private static final ScalaResolver scalaResolver = new ScalaResolver();

    public static XRefItem resolve(final @NotNull PsiElement element) {

        System.out.println("Resolving element " + element);
        final ScalaPsiElement scalaElement;
        if (element instanceof ScalaPsiElement) {
            scalaElement = (ScalaPsiElement) element;
        } else {
            // getParentOfType searches only strict ancestors and returns null when none is Scala,
            // which sends the element to ScalaElementResolver below.
            scalaElement = PsiTreeUtil.getParentOfType(element, ScalaPsiElement.class);
        }

        if (scalaElement != null) {
            System.out.println("Resolving Scala Element: " + scalaElement);
            final InternalScalaXRefItem resolve = scalaResolver.resolve(scalaElement);
            if (resolve != null) {
                System.out.println("Resolved to: " + resolve);
                return new ScalaXRefItem(resolve);
            }

            // unresolved Scala element: fall back to its plain text
            return new XRefItem(element.getText());
        }

        return resolver.resolve(element);
    }

}
