package com.obrolin.intellij.common.about;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.awt.Window;

import org.jetbrains.annotations.Nullable;

/**
 * "About Obrolin": the plug-in's version and site, plus the IDE's when debug info is asked for.
 */
public class AboutPopup {

    /**
     * The popup is shown over the project's frame; window is not used.
     */
    public static void show(@Nullable Window window, boolean showDebugInfo, @Nullable Project project) {
        StringBuilder text = new StringBuilder("<html><b>Obrolin</b> ").append(ObrolinUtils.getPluginVersion())
                .append("<br/>").append(AssistantBridge.AssistantConnector.getPublicBase());
        if (showDebugInfo) {
            ApplicationInfo ide = ApplicationInfo.getInstance();
            text.append("<br/>").append(ide.getVersionName()).append(' ').append(ide.getFullVersion())
                    .append(" (").append(ide.getApiVersion()).append(')');
        }
        Messages.showMessageDialog(project, text.append("</html>").toString(), "About Obrolin", ObrolinIcons.OBROLIN_ABOUT);
    }
}
