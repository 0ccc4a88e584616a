// Stand-in for IntelliJ IDEA: one run of global inspections. The run is a cancelable task; the stand-in has no
// parser, so the reference graph it hands the tools is empty.
package com.intellij.codeInspection.ex;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.GlobalInspectionTool;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.ui.content.ContentManager;

public class GlobalInspectionContextImpl implements GlobalInspectionContext {
    private final Project project;
    private AnalysisScope currentScope;
    private InspectionProfileImpl externalProfile;
    protected ProgressIndicator myProgressIndicator;

    public GlobalInspectionContextImpl(Project project, NotNullLazyValue<ContentManager> contentManager) {
        this.project = project;
    }

    @Override
    public Project getProject() {
        return project;
    }

    public void setCurrentScope(AnalysisScope currentScope) {
        this.currentScope = currentScope;
    }

    public void setExternalProfile(InspectionProfileImpl profile) {
        externalProfile = profile;
    }

    /** Cleans up the last run, then runs the profile's tools later; a canceled run ends with a cleanup, else with the finish notice. */
    public void doInspections(AnalysisScope scope) {
        cleanup();
        myProgressIndicator = new ProgressIndicatorBase();
        ApplicationManager.getApplication().invokeLater(() -> {
            RefManager refManager = new RefManager(project);
            for (InspectionToolWrapper wrapper : externalProfile.getEnabledTools()) {
                if (myProgressIndicator.isCanceled()) break;
                GlobalInspectionTool tool = (GlobalInspectionTool) wrapper.getTool();
                tool.initialize(this);
                tool.getAnnotator(refManager);
                tool.runInspection(scope, InspectionManager.getInstance(project), this, entity -> null);
            }
            if (myProgressIndicator.isCanceled()) {
                cleanup();
            } else {
                notifyInspectionsFinished(scope);
            }
        });
    }

    protected void notifyInspectionsFinished(AnalysisScope scope) {
    }

    public void cleanup() {
    }
}
