/*
 * Builds a PSI element that is not backed by any file. It reports no parent and no containing
 * file, a fixed text and icon, and is always valid. Its presentation object is created once per
 * instance in the constructor and is the same object on every getPresentation call.
 */
package com.obrolin.intellij.psi;

import com.obrolin.intellij.usages.ObrolinUsageItemPresentation;
import com.obrolin.intellij.view.ObrolinIcons;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.FakePsiElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinPsiElement extends FakePsiElement {
    private final Project project;
    private final ObrolinUsageItemPresentation presentation;

    public ObrolinPsiElement(Project project) {
        this.project = project;
        presentation = new ObrolinUsageItemPresentation();
    }

    @NotNull
    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public PsiElement getParent() {
        return null;
    }

    @Override
    public String getText() {
        return "ObrolinPsiElement";
    }

    @Override
    public PsiFile getContainingFile() {
        return null;
    }

    @Nullable
    @Override
    public Icon getIcon(boolean open) {
        return ObrolinIcons.OBROLIN_BLUE;
    }

    @Nullable
    @Override
    public TextRange getTextRange() {
        // The range starts and ends at 0 because the element has no position in any source file.
        return new TextRange(0, 0);
    }

    @Override
    public String getPresentableText() {
        // Puts the "Obrolin: " label in front of whatever text the FakePsiElement default
        // supplies.
        return "Obrolin: " + super.getPresentableText();
    }

    @Override
    public ItemPresentation getPresentation() {
        return presentation;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
