// Stand-in for IntelliJ IDEA: the event an action is performed with.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
    private final InputEvent inputEvent;
    private final DataContext dataContext;
    private final String place;
    private final Presentation presentation;

    public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation) {
        this.inputEvent = inputEvent;
        this.dataContext = dataContext;
        this.place = place;
        this.presentation = presentation;
    }

    public static AnActionEvent createFromAnAction(AnAction action, InputEvent event, String place, DataContext dataContext) {
        // Only the text is copied, while IntelliJ clones the whole template presentation, icon
        // included.
        Presentation presentation = new Presentation();
        presentation.setText(action.getTemplatePresentation().getText());
        return new AnActionEvent(event, dataContext, place, presentation);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public <T> T getData(DataKey<T> key) {
        return key.getData(dataContext);
    }

    public Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public String getPlace() {
        return place;
    }

    public InputEvent getInputEvent() {
        return inputEvent;
    }

    public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
        return new AnActionEvent(null, dataContext, place, presentation);
    }
}
