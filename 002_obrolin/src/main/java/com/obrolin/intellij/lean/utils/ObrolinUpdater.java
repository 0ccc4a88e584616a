/*
 * Checks for a newer build of this plugin in the background and installs it. update works out the
 * plugin's own id. On a pooled thread, it then asks the platform's UpdateChecker for available
 * plugin updates and keeps only the entry for that id. It installs that update when
 * AssistantBridge approves the version. The install outcome is sent as an IDE message event. Any
 * throwable inside the background task is logged as a warning and not propagated.
 */
package com.obrolin.intellij.lean.utils;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.requests.IdeMessageEventBuilder;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.updateSettings.impl.UpdateInstaller;
import com.intellij.openapi.updateSettings.impl.UpdateSettings;
import com.intellij.openapi.util.BuildNumber;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class ObrolinUpdater {
  public static void update() {
    PluginId pid = PluginManager.getPluginByClassName(ObrolinUpdater.class.getName());
    // When the class maps to no loaded plugin, a fixed id is used instead; the chosen id is the
    // only one kept when filtering updates.
    String pluginId = pid != null ? pid.getIdString() : "com.obrolin.intellij.assistant";
    List<String> plugins = Collections.singletonList(pluginId);
    ApplicationManager.getApplication().executeOnPooledThread(()-> {
      try {
        Application application = ApplicationManager.getApplication();
        // Returns quietly when the IDE is gone or shutting down, because the pooled task can start
        // after disposal has begun.
        if (application == null || application.isDisposed() || application.isDisposeInProgress()) {
          return;
        }
        AssistantBridge communicator = AssistantBridge.instance();
        if (!communicator.hasInternetConnection()) {
          ObrolinUtils.LOG.info("No internet connection detected - update is aborted");
          return;
        }
        Collection<PluginDownloader> availableUpdates = null;
        try {
          //Reflection used to find whichever update method the running platform provides
          Class updateCheckerClass = Class.forName("com.intellij.openapi.updateSettings.impl.UpdateChecker");

          Method[] declaredMethods = updateCheckerClass.getDeclaredMethods();
          // Takes the first public method found named getPluginUpdates, called with no arguments,
          // or checkPluginsUpdate, called with settings, a progress indicator, an empty string set
          // and the current build. Invoking with a null target requires the chosen method to be
          // static.
          for(Method m : declaredMethods){
            if(m.getName().equals("getPluginUpdates") && Modifier.isPublic(m.getModifiers())){
              availableUpdates = (Collection<PluginDownloader>) m.invoke(null);
              break;
            }
            else if(m.getName().equals("checkPluginsUpdate") && Modifier.isPublic(m.getModifiers())){
              availableUpdates = (Collection<PluginDownloader>) m.invoke(null, UpdateSettings.getInstance(), new EmptyProgressIndicator(), new HashSet<String>(), BuildNumber.currentVersion());
              break;
            }
          }
        }
        catch (NoSuchMethodError | IllegalAccessError | ClassNotFoundException e) {
          // Lookup and access failures are logged and leave availableUpdates null, which ends the
          // run below.
          ObrolinUtils.LOG.warn("Error: reflective call failed", e);
        }
        catch (InvocationTargetException e) {
          ObrolinUtils.LOG.warn("Failure in update method invocation", e);
        }
        if (availableUpdates == null) {
          return;
        }
        List<PluginDownloader> pluginsToUpdate = availableUpdates.stream()
                .filter(downloader -> plugins.contains(downloader.getPluginId()))
                .collect(Collectors.toList());

        if (pluginsToUpdate.isEmpty()) {
          return;
        }
        // Only the first matching downloader's version is checked; the whole filtered list is
        // installed when the bridge approves it.
        boolean shouldPerformUpdate = communicator.shouldUpdatePlugin(pluginsToUpdate.get(0).getPluginVersion());
        if (!shouldPerformUpdate) {
          return;
        }
        if (UpdateInstaller.installPluginUpdates(pluginsToUpdate, new EmptyProgressIndicator())) {
          showNotification("Obrolin Plugin updated, changes will take effect on restart.");
        } else {
          sendIdeMessage("Error: update not installed");
        }
      } catch (Throwable t) {
        ObrolinUtils.LOG.warn("Error on plugin update", t);
      }
    });
  }

  /**
   * Forwards to sendIdeMessage, so success and error texts travel as the same kind of event.
   */
  private static void showNotification(String message) {
    sendIdeMessage(message);
  }

  /**
   * Builds an event tagged obrolinUpdater that carries the text under the key message, then calls
   * asStringAsync; the returned value is not used here.
   */
  private static void sendIdeMessage(String message) {
    IdeMessageEventBuilder ideEvent = AssistantBridge.instance().getIdeMessageEventBuilder("obrolinUpdater");
    ideEvent.withNonNullProperty("message", message)
            .asStringAsync();
  }
}
