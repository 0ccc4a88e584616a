/*
 * Resolves an IDE PSI element to a cross-reference item. An element that is not Scala PSI is
 * replaced by its nearest Scala PSI ancestor. If one exists, ScalaResolver is asked first, with
 * the element's own text as a fallback. Otherwise the element goes to the element resolver.
 */
package com.obrolin.intellij.lean.xref.scala;

import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.scala.InternalScalaXRefItem;
import com.obrolin.scala.ScalaResolver;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.scala.lang.psi.ScalaPsiElement;

public class ScalaXRefResolver {

	/**
	 * Both resolvers are shared static instances, created once when the class loads.
	 */
	private static final ScalaElementResolver resolver = new ScalaElementResolver();
    private static final ScalaResolver scalaResolver = new ScalaResolver();

    public static XRefItem resolve(@NotNull PsiElement element) {

        ScalaPsiElement scalaElement = element instanceof ScalaPsiElement ?
                (ScalaPsiElement)element :
                PsiTreeUtil.getParentOfType(element, ScalaPsiElement.class);
        if (scalaElement != null) {
            try {
                InternalScalaXRefItem resolve = scalaResolver.resolve(scalaElement);
                if (resolve != null) {
                    return new ScalaXRefItem(resolve);
                }

                // ScalaResolver found nothing, so the raw text of the original element, not of the
                // ancestor, becomes the item, or null when there is no text.
                return element.getText() == null ? null : new XRefItem(element.getText());
            } catch (NoClassDefFoundError e) {
                ObrolinUtils.LOG.warn("NoClassDefFoundError ", e, false);
                return null;
            }
        }

        // Reached only when neither the element nor any ancestor is Scala PSI.
        return resolver.resolve(element);
    }

}
