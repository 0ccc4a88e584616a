/*
 * Gives a fixed presentation: the constant label "Obrolin Item", no location string, and the blue
 * plugin icon whatever flag is passed.
 */
package com.obrolin.intellij.usages;

import com.obrolin.intellij.view.ObrolinIcons;
import com.intellij.navigation.ItemPresentation;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class ObrolinUsageItemPresentation implements ItemPresentation {
    @Nullable
    @Override
    public String getPresentableText() {
        return "Obrolin Item";
    }
    @Nullable
    @Override
    public String getLocationString() {
        return null;
    }
    @Nullable
    @Override
    public Icon getIcon(boolean b) {
        return ObrolinIcons.OBROLIN_BLUE;
    }
}
