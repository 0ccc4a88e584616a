/*
 * Finds the window of a project's IDE frame through WindowManager and reads or changes its bounds.
 * Both getIdeDimensions and setIdeDimensions try the enclosing Window first and fall back to the
 * frame's component.
 */
package com.obrolin.intellij.lean.assistant.utils;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

public class IDEUtils {
    public static Component getIdeComponent(Project project) {
        IdeFrame frame = WindowManager.getInstance().getIdeFrame(project);
        return frame == null ? null : frame.getComponent();
    }

    /**
     * Returns a visible IDE frame found without a project, so it may belong to any open project.
     */
    public static Component getvisibleFrameComponent() {
        return WindowManager.getInstance().findVisibleFrame();
    }

    @Nullable
    public static Window getIdeWindow(Project project) {
        Component component = getIdeComponent(project);
        return component == null ? null : SwingUtilities.getWindowAncestor(component);
    }

    @Nullable
    public static Pair<Rectangle, Boolean> getIdeDimensions(Project project) {
        Component ideComponent = getIdeWindow(project);
        if (ideComponent == null) {
            ideComponent = getIdeComponent(project);
        }
        if (ideComponent != null) {
            Component root = SwingUtilities.getRoot(ideComponent);
            boolean isMaximized = false;
            if (root instanceof Frame) {
                // Counts as maximized only when both the horizontal and vertical bits are set; a
                // frame maximized in one direction only gives false.
                isMaximized = (((Frame) root).getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
            }
            return new Pair<>(ideComponent.getBounds(), isMaximized);
        }
        // Null means no IDE frame was found for the project.
        return null;
    }

    /**
     * Falls back to the frame component when no enclosing Window is found, and only logs a warning
     * when neither exists.
     */
    public static void setIdeDimensions(Project project, Rectangle bounds) {
        Window window = getIdeWindow(project);
        if (window == null) {
            Component ideComponent = getIdeComponent(project);
            if (ideComponent != null) {
                ideComponent.setBounds(bounds);
            } else {
                ObrolinUtils.LOG.warn("Cannot set new boundaries for the IDE of project - " + project);
            }
        } else {
            window.setBounds(bounds);
        }
    }
}
