/*
 * Feeds a local histogram model from code elements. process turns a non-private, non-constructor
 * method of a resolvable class into a signature-only context and adds it to the model, returning
 * whether the method was counted. processTypes adds the names of the given types.
 */
package unnamed;

import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.local.LocalModel;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class NaiveLearner
{
  LocalModel model;

  public NaiveLearner(LocalModel histogramModel) 
  {
    model = histogramModel;
  }

  public final boolean process(@NotNull PsiMethod psiMethod)
  {
    XRefItem item = new XRefItemBuilder().withMethod(psiMethod, false).make();

    final String qualifiedClassName = item.getQualifiedClassName();
    // Methods whose cross-reference item has no qualified class name are not counted.
    if (qualifiedClassName == null)
    {
      return false;
    }

    // Constructors and private methods are skipped
    if (psiMethod.isConstructor() || psiMethod.hasModifierProperty("private"))
    {
      return false;
    }

    MethodSignature signature = PsiUtils.psiMethodToMethodSignature(psiMethod, qualifiedClassName);

    // The static flag is set on the signature after conversion, so the histogram can tell static
    // calls apart.
    if (psiMethod.hasModifierProperty("static"))
    {
      signature.setStaticMethod();
    }

    ObrolinUtils.LOG.debug("---> ITEM: " + item);

    model.updateHistogram(ContextSink.ContextHolder.makeContext(signature));

    return true;
  }

  public final void processTypes(List<PsiType> typesToLearn)
  {
    if (typesToLearn.isEmpty())
    {
      return;
    }

    // Types whose name cannot be obtained are dropped before the update.
    model.updateHistogram(typesToLearn.stream().map(PsiUtils::safeGetTypeName).filter(Objects::nonNull).collect(Collectors.toList()));
  }
}
