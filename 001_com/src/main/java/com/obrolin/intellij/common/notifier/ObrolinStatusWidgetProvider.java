/*
 * Supplies the status-bar widget to the platform, placed after the read-only attribute widget, and
 * supplies none when several plugin copies are present.
 */
package com.obrolin.intellij.common.notifier;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinStatusWidgetProvider implements StatusBarWidgetProvider {
	@Nullable
	@Override
	public StatusBarWidget getWidget(@NotNull Project project) {
		if (ObrolinUtils.hasMultiplePlugins()) {
			return null;
		}

		final ObrolinStatusWidget widget = new ObrolinStatusWidget(project);
		// init subscribes the new widget to heartbeats; without it, the tooltip would keep its
		// default text.
		widget.init();

		return widget;
	}

	@NotNull
	@Override
	public String getAnchor() {
		return StatusBar.Anchors.after("ReadOnlyAttribute");
	}
}
