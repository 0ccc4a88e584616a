/*
 * Shared plugin helpers: two loggers whose level comes from the obrolin.logLevel system property,
 * and lookups of the plugin version and the IDE version name. The class also detects other
 * installed plugins whose id starts with com.obrolin. hasMultiplePlugins caches its answer in a
 * static field after the first successful check. notifyOnMultiplePlugins scans again on every
 * call, and when it finds another such plugin it shows a warning balloon on the project's status
 * bar.
 */
package com.obrolin.intellij.lean.utils;

import com.obrolin.intellij.common.utils.ObrolinIntellijLogger;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.event.HyperlinkEvent;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

public class ObrolinUtils
{
  /**
   * Two platform loggers under the categories Obrolin and ObrolinRequests; the static block below
   * gives both the same level.
   */
  public static final ObrolinIntellijLogger LOG = new ObrolinIntellijLogger(Logger.getInstance("Obrolin"));
  public static final ObrolinIntellijLogger REQUESTS = new ObrolinIntellijLogger(Logger.getInstance("ObrolinRequests"));
  public static final String PLUGIN_ID = "com.obrolin.csp.intellij";
  private static final String UNKNOWN = "Unknown";

  static {
    // Reads the obrolin.logLevel system property. When it is absent or unrecognised, the level
    // falls back to INFO for both loggers.
    Level level = Level.toLevel(System.getProperty("obrolin.logLevel"), Level.INFO);
    LOG.setLevel(level);
    REQUESTS.setLevel(level);
  }

  /**
   * Prints only in the platform's unit-test mode, so nothing reaches stdout in normal IDE runs.
   */
  public static void testPrint(String message) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      System.out.println(message);
    }
  }

  @NotNull
  public static String getPluginVersion() {
    // Stays "Unknown" when PLUGIN_ID maps to no installed plugin.
    String pluginVersion = UNKNOWN;
    PluginId pluginId = PluginId.getId(PLUGIN_ID);
    if(pluginId != null) {
      IdeaPluginDescriptor plugin = PluginManager.getPlugin(pluginId);
      if (plugin != null) {
        pluginVersion = plugin.getVersion();
      }
    }

    return pluginVersion;
  }

  /**
   * Matches every installed plugin whose id starts with "com.obrolin", including this one.
   */
  private static List<PluginId> getObrolinPlugins() {
    return Arrays.stream(PluginManager.getPlugins())
            .map(PluginDescriptor::getPluginId)
            .filter(p -> p != null && p.getIdString().startsWith("com.obrolin"))
            .collect(Collectors.toList());
  }

  /**
   * null means not yet checked; once set, the answer is kept for as long as the class is loaded.
   */
  private static Boolean multiplePluginsExist = null;
  public static boolean hasMultiplePlugins() {
    if (multiplePluginsExist == null) {
      try {
        multiplePluginsExist = (getObrolinPlugins().size() > 1);
      }
      catch(RuntimeException e) {
        // With only this plugin installed, the count is 1 and the answer is false; a second
        // com.obrolin plugin makes it 2 and true. A failed check returns true without caching, so
        // the next call tries again.
        LOG.warn("Unexpected error while trying to check for older plugin existence");
        return true; //assume multiple plugins when the check fails
      }
    }
    return multiplePluginsExist;
  }

  /**
   * Warns about the first Obrolin plugin whose id is not PLUGIN_ID. Nothing is shown when there is
   * none.
   */
  public static void notifyOnMultiplePlugins(Project project) {
    // The filter skips PLUGIN_ID itself, so this plugin alone never produces the warning.
    getObrolinPlugins()
            .stream()
            .filter(p -> p != null && ! PLUGIN_ID.equals(p.getIdString()))
            .findFirst()
            .map(PluginManager::getPlugin)
            .ifPresent(ideaPluginDescriptor -> ApplicationManager.getApplication().invokeLater(()->{
              // Runs through invokeLater with NON_MODAL state, so the balloon is built on the
              // event thread once no modal dialog is showing.
              StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
              File pluginPath = ideaPluginDescriptor.getPath();
              StringBuilder html = new StringBuilder();
              html.append("<html>");
              html.append("<body>");
              html.append("<strong>Warning:</strong> Obrolin plugin cannot work while the deprecated ObrolinAlpha plugin is installed.");
              html.append("<br>");
              html.append("Please remove ObrolinAlpha");
              // The delete hint is added only when the path exists. The link target is the parent
              // folder when there is one, and the link text is the plugin path.
              if (pluginPath != null && pluginPath.exists()) {
                File target = FileUtil.getParentFile(pluginPath);
                html.append(" by deleting <a href=\"")
                        .append((target == null ? pluginPath : target))
                        .append("\">")
                        .append(pluginPath)
                        .append("</a>");
              }
              html.append("</body>");
              html.append("</html>");
              // Clicking the link passes its href to BrowserUtil.browse. The balloon stays open on
              // clicks, keys and actions outside it, and closes through its close button or a
              // frame resize.
              JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(html.toString(), MessageType.WARNING, e -> {
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                  BrowserUtil.browse(e.getDescription());
                }
              })
                      .setCloseButtonEnabled(true)
                      .setHideOnAction(false)
                      .setHideOnClickOutside(false)
                      .setHideOnCloseClick(true)
                      .setHideOnKeyOutside(false)
                      .setHideOnFrameResize(true)
                      .createBalloon()
                      .show(RelativePoint.getNorthEastOf(statusBar.getComponent()), Balloon.Position.above);

            },ModalityState.NON_MODAL));
  }

  /**
   * Disables PLUGIN_ID through PluginManager and leaves every other com.obrolin plugin as it is.
   */
  public static void disablePlugin() {
    PluginManager.disablePlugin(PLUGIN_ID);
  }

  /**
   * A null version name is replaced with the generic "IDE", so callers get a non-null string.
   */
  public static String getVersionName() {
    String version = ApplicationInfo.getInstance().getVersionName();
    if (version == null) {
      //fall back to a generic name
      version = "IDE";
    }
    return version;
  }
}
