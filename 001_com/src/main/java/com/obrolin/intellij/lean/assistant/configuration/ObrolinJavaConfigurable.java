/*
 * Keeps the Java settings in the shared persistent state and offers them as static accessors; it
 * also registers a settings page titled "Java" whose panel comes from a configuration section.
 * Only the double-Ctrl search setter notifies subscribers, through a static event dispatcher; the
 * other setters write the state silently. The Configurable methods always report no changes and
 * apply does nothing, so edits are saved only through the static setters.
 */
package com.obrolin.intellij.lean.assistant.configuration;

import static com.obrolin.intellij.common.utils.ObrolinPersistentState.getInstance;

import com.intellij.openapi.options.Configurable;
import com.intellij.util.EventDispatcher;

import java.util.EventListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class ObrolinJavaConfigurable implements Configurable {
  /**
   * A single static dispatcher shared by every instance; a listener stays registered until
   * unsubscribeFromConfigurationEvents removes it.
   */
  private static final EventDispatcher<ObrolinJavaConfigurationChangedEventListener> configurationChangedEventDispatcher =
    EventDispatcher.create(ObrolinJavaConfigurationChangedEventListener.class);

  public static boolean isOverrideDoubleCtrlOpenSearch() {
    return getInstance().getState().isOverrideDoubleCtrlOpenSearch();
  }

  public static void setOverrideDoubleCtrlOpenSearch(boolean value) {
    // The state is written before listeners are notified, so a listener that calls
    // isOverrideDoubleCtrlOpenSearch sees the new value.
    getInstance().getState().setOverrideDoubleCtrlOpenSearch(value);

    // Fires on every call, even when the value has not changed.
    configurationChangedEventDispatcher.getMulticaster().overrideDoubleCtrlOpenSearchChanged(value);
  }

  static boolean isInlineCompletionsEnabled() {
    return getInstance().getState().isInlineCompletionsEnabled();
  }

  static void setInlineCompletionsEnabled(boolean value) {
    getInstance().getState().setInlineCompletionsEnabled(value);
  }

  public static boolean isUsingTabKeyForInlineCompletions() {
    return getInstance().getState().isUsingTabKeyForInlineCompletions();
  }

  static void setUsingTabKeyForInlineCompletions(boolean value) {
    getInstance().getState().setUsingTabKeyForInlineCompletions(value);
  }

  public static void subscribeToConfigurationEvents(ObrolinJavaConfigurationChangedEventListener listener) {
    configurationChangedEventDispatcher.addListener(listener);
  }

  public static void unsubscribeFromConfigurationEvents(ObrolinJavaConfigurationChangedEventListener listener) {
    configurationChangedEventDispatcher.removeListener(listener);
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @Override
  public String getDisplayName() {
    return "Java";
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return new ObrolinJavaConfigurationSection().getContentPane();
  }

  @Override
  public boolean isModified() {
    // Always false, so the settings dialog never enables Apply for this page.
    return false;
  }

  @Override
  public void apply() {

  }

  public interface ObrolinJavaConfigurationChangedEventListener extends EventListener {
    void overrideDoubleCtrlOpenSearchChanged(boolean newValue);
  }
}
