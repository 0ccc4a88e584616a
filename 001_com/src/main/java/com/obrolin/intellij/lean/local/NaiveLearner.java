/*
 * Turns each method call expression into a call context and counts it in the model's histogram.
 * process first describes the call as an XRefItem and resolves its target method, then builds a
 * context through MethodCallInContextFactory. The model passed to the constructor is the one
 * updated by every process call.
 */
package com.obrolin.intellij.lean.local;

import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.local.contexts.MethodCallInContext;
import com.obrolin.intellij.lean.local.contexts.MethodCallInContextFactory;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;

public class NaiveLearner {

    private LocalModel model;

    public NaiveLearner(LocalModel model) {
        this.model = model;
    }

    public LocalModel getModel(){
        return model;
    }

    public void process(PsiMethodCallExpression psiCallExpression) {
        XRefItemBuilder itemBuilder = new XRefItemBuilder();
        itemBuilder.withPsiCallExpression(psiCallExpression);
        XRefItem item = itemBuilder.make();
        PsiMethod psiMethod = psiCallExpression.resolveMethod();
        MethodSignature targetSignature = null;
        // A call that cannot be resolved keeps a null signature, yet it still gets a context and
        // is still counted in the histogram.
        if (psiMethod != null) {
            targetSignature = PsiUtils.psiMethodToMethodSignature(psiMethod, item.getQualifiedClassName());
            // Static targets are marked on the signature built from the PSI method.
            if (psiMethod.hasModifierProperty(PsiModifier.STATIC)){
                targetSignature.setStaticMethod();
            }

        }
        ObrolinUtils.LOG.debug("---> ITEM: " + item);
        MethodCallInContext context = MethodCallInContextFactory.make(item, targetSignature);
        model.updateHistogram(context);
    }
}
