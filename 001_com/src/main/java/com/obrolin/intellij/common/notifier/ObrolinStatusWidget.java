/*
 * Shows a status-bar icon and tooltip that reflect whether the assistant is alive. init subscribes
 * the widget to liveness heartbeats on the application message bus. heartbeat picks a tooltip, and
 * update applies it on the event thread, then asks the status bar to repaint this widget by ID.
 * The icon is not stored; getIcon re-reads liveness from AssistantBridge each time it is called. A
 * click records a statistic, opens the tool window and forces a fresh heartbeat.
 */
package com.obrolin.intellij.common.notifier;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.ui.ObrolinToolWindowFactory;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.impl.status.EditorBasedWidget;
import com.intellij.util.Consumer;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinStatusWidget
	extends EditorBasedWidget
	implements IObrolinAssistantStatusListener, StatusBarWidget.IconPresentation, StatusBarWidget.Multiframe {

	private static final String RUNNING_MESSAGE_SUFFIX = " to get Obrolin suggestions";

	private final Icon connectedToServerIcon;
	private final Icon disconnectedFromServerIcon;
	/**
	 * update writes this on the event thread and the status bar reads it; volatile keeps the
	 * latest value visible across threads.
	 */
	private volatile String myTooltip = "Obrolin";

  public ObrolinStatusWidget(@NotNull Project project) {
		super(project);
		disconnectedFromServerIcon = ObrolinIcons.OBROLIN_GRAY;
		connectedToServerIcon = ObrolinIcons.OBROLIN_BLUE;
	}

	/**
	 * The widget is the parent disposable, so the subscription ends with it. copy() calls this too,
	 * so copies also receive heartbeats.
	 */
	void init() {
		ApplicationManager.getApplication().
				getMessageBus().
				connect(this).
				subscribe(TOPIC, this);
	}

	private String getObrolinRunningMessage() {
		String completionShortcut = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("CodeCompletion"));
		// With a shortcut such as "Ctrl+Space" this gives "Click Ctrl+Space to get Obrolin
		// suggestions". With none bound, it names the IDE's basic completion instead.
		String getSuggestionsMessage = StringUtil.isNotEmpty(completionShortcut) ? "Click " + completionShortcut :
			"Use " + ApplicationInfo.getInstance().getVersionName() + " basic completion";

		return getSuggestionsMessage + RUNNING_MESSAGE_SUFFIX;
	}

	@Override
	public void heartbeat(boolean aliveStatus) {
		if (aliveStatus) {
			update(getObrolinRunningMessage());
		} else {
			update("Obrolin is not connected, trying to reconnect");
		}
	}

	@Override
	public StatusBarWidget copy() {
		ObrolinStatusWidget widgetCopy = new ObrolinStatusWidget(getProject());
		widgetCopy.init();
		return widgetCopy;
	}

	@NotNull
	@Override
	public String ID() {
		// This is the fully qualified class name, which update passes to updateWidget so the
		// status bar can find this widget.
		return ObrolinStatusWidget.class.getName();
	}

	@Nullable
	@Override
	public WidgetPresentation getPresentation() {
		// The widget is its own icon presentation, and both overloads return it for every platform
		// type.
		return this;
	}

	@Override
	public WidgetPresentation getPresentation(@NotNull PlatformType type) {
		return getPresentation();
	}

	@Override
	public String getTooltipText() {
		return myTooltip;
	}

	@Override
	public Consumer<MouseEvent> getClickConsumer() {
		return event -> {
			ObrolinAnonymousStats.iconClicked(getProject());
			ObrolinToolWindowFactory.showToolWindow(getProject());
			// Passing the current liveness rebuilds the tooltip right after the click.
			heartbeat(AssistantBridge.instance().isAlive());
		};
	}

	private void update(String tooltip) {
		// ModalityState.any lets the update run even while a modal dialog is open.
		ApplicationManager.getApplication().invokeLater(() -> {
			// If the project is disposed or the widget has no status bar, only the tooltip is
			// cleared and updateWidget is never called.
			if (myProject == null || myProject.isDisposed() || myStatusBar == null) {
				emptyTextAndTooltip();
				return;
			}
			myTooltip = tooltip;
			// Liveness is re-read here, so while the bridge is alive the running message replaces
			// the passed tooltip; the reconnect text stays only while the bridge is down.
			if (AssistantBridge.instance().isAlive()) {
				myTooltip = getObrolinRunningMessage();
			}
			myStatusBar.updateWidget(ID());
		}, ModalityState.any());
	}

	private void emptyTextAndTooltip() {
		myTooltip = "";
	}

	@NotNull
	@Override
	public Icon getIcon() {
		// The icon is chosen at each repaint, so calling updateWidget after a heartbeat is enough
		// to switch between the blue and gray icons.
		return AssistantBridge.instance().isAlive() ? connectedToServerIcon : disconnectedFromServerIcon;
	}
}
