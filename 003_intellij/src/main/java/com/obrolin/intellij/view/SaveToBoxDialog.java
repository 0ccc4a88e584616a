/*
 * Dialog that shows a SaveToBoxPanel built from the given content. The panel and title are set
 * before init(), because DialogWrapper builds its content by calling createCenterPanel. Callers
 * read the entered title and snippet text through the getters.
 */
package com.obrolin.intellij.view;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class SaveToBoxDialog extends DialogWrapper
{
    @NotNull
    private final SaveToBoxPanel mySaveToBoxPanel;

    public SaveToBoxDialog(@NotNull Project project, String content)
    {
        super(project, true);
        mySaveToBoxPanel = new SaveToBoxPanel(content);

        setTitle("Save to CodeBox");
        init();
    }

    protected JComponent createCenterPanel()
    {
        return mySaveToBoxPanel.getPanel();
    }

    @Override
    protected String getHelpId()
    {
        return "obrolin.savetobox.dialog";
    }

    /**
     * The platform stores the dialog's size and position under this key.
     */
    @Override
    protected String getDimensionServiceKey()
    {
        return "Obrolin.SaveToBoxDialog";
    }

    /**
     * Focus starts in the title field.
     */
    public JComponent getPreferredFocusedComponent()
    {
        return mySaveToBoxPanel.getTitle();
    }

    public String getSnippet()
    {
        return mySaveToBoxPanel.getSnippetTextArea().getText();

    }

    public String getTitle()
    {
        return mySaveToBoxPanel.getTitle().getText();
    }

    @NotNull
    public String getDescription()
    {
        return "NYI";
    }

}
