// Stand-in for IntelliJ IDEA: what a goto-by-name pop-up lists.
package com.intellij.ide.util.gotoByName;

import javax.swing.ListCellRenderer;

public interface ChooseByNameModel {
    String getPromptText();

    String getNotInMessage();

    String getNotFoundMessage();

    ListCellRenderer getListCellRenderer();

    String getElementName(Object element);
}
