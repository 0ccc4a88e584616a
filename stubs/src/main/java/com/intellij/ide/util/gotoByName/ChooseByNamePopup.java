// Stand-in for IntelliJ IDEA: the goto-by-name pop-up: in the stand-in it reads the pattern from the "goto" hook and chooses the first item.
package com.intellij.ide.util.gotoByName;

import com.intellij.ide.actions.GotoActionBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.progress.EmptyProgressIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ChooseByNamePopup extends ChooseByNameBase {
    /** What the user types into the next pop-up; null leaves the pop-up without a choice. */
    public static Supplier<String> typedPattern = () -> null;

    private ChooseByNamePopup(Project project, ChooseByNameModel model) {
        super(project, model);
    }

    public static <T> void show(Project project, ChooseByNameModel model, ChooseByNameItemProvider provider, GotoActionBase.GotoActionCallback<T> callback) {
        ChooseByNamePopup popup = new ChooseByNamePopup(project, model);
        System.out.println("[popup] " + model.getPromptText());
        String pattern = typedPattern.get();
        if (pattern == null) return;
        List<Object> items = new ArrayList<>();
        provider.filterElements(popup, pattern, true, new EmptyProgressIndicator(), items::add);
        for (Object item : items) System.out.println("[popup item] " + model.getElementName(item));
        if (!items.isEmpty()) callback.elementChosen(popup, items.get(0));
    }
}
