/*
 * Looks for a newer build of this plugin and installs it with the platform's update machinery.
 * update resolves the plugin id, then on a pooled thread stops early if the application is
 * shutting down or there is no connection. It then fetches available plugin updates, keeps those
 * for this plugin, lets AssistantBridge veto by version and installs them, reporting the outcome
 * as an IDE message event. getAvailableUpdates finds UpdateChecker by reflection and tries three
 * method signatures in turn, so it works with whichever one the running platform provides.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.intellij.common.AssistantBridge;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.updateSettings.impl.UpdateInstaller;
import com.intellij.openapi.updateSettings.impl.UpdateSettings;
import com.intellij.openapi.util.BuildNumber;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ObrolinUpdater {
  public static void update() {
    // Looks up the plugin that owns this class; if that yields null, the literal id below is used
    // instead.
    PluginId pluginId = PluginManager.getPluginByClassName(ObrolinUpdater.class.getName());
    List<String> pluginIds = Collections.singletonList(
        pluginId != null ? pluginId.getIdString() : "com.obrolin.intellij.assistant"
    );
    // The work runs off the calling thread, so when the Swing alarm triggers it, the UI thread is
    // not held by network calls.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        Application app = ApplicationManager.getApplication();
        if (app == null || app.isDisposed() || app.isDisposeInProgress()) {
          return;
        }

        if (!AssistantBridge.instance().hasInternetConnection()) {
          ObrolinUtils.LOG.info("No internet connection detected - update is aborted");
          return;
        }

        // Stays null when reflection fails or no known signature matches; both cases end the run
        // quietly, and any other failure reaches the outer catch.
        Collection<PluginDownloader> updates = null;
        try {
          updates = getAvailableUpdates();
        } catch (IllegalAccessError | ClassNotFoundException e) {
          ObrolinUtils.LOG.warn("Error: reflective call failed", e);
        } catch (InvocationTargetException e) {
          ObrolinUtils.LOG.warn("Failure in update method invocation", e);
        }

        if (updates == null) {
          return;
        }

        // Other plugins' updates are dropped by comparing ids with the single resolved id.
        List<PluginDownloader> downloaders = updates.stream().filter(d -> pluginIds.contains(d.getPluginId())).collect(Collectors.toList());

        if (downloaders.isEmpty()) {
          return;
        }

        // Only the first matching downloader's version is offered for the veto, though all
        // matching downloaders are installed.
        if (!AssistantBridge.instance().shouldUpdatePlugin(downloaders.get(0).getPluginVersion())) {
          return;
        }

        // Success and failure are both reported through the same IDE message event, with different
        // text.
        if (UpdateInstaller.installPluginUpdates(downloaders, new EmptyProgressIndicator())) {
          showNotification("Obrolin Plugin updated, changes will take effect on restart.");
        } else {
          sendIdeMessage("Error: update not installed");
        }
      } catch (Throwable e) {
        ObrolinUtils.LOG.warn("Error on plugin update", e);
      }
    });
  }

  private static void showNotification(String message) {
    // Forwards to sendIdeMessage; there is no separate notification path.
    sendIdeMessage(message);
  }

  private static void sendIdeMessage(String message) {
    // Builds an event named "obrolinUpdater" carrying the text as its "message" property and hands
    // it to asStringAsync.
    AssistantBridge.instance()
                                                      .getIdeMessageEventBuilder("obrolinUpdater")
                                                      .withNonNullProperty("message", message)
                                                      .asStringAsync();
  }

  private static Collection<PluginDownloader> getAvailableUpdates()
      throws ClassNotFoundException, InvocationTargetException, IllegalAccessException {
    Class<?> updateCheckerClass = Class.forName("com.intellij.openapi.updateSettings.impl.UpdateChecker");
    // First tries the no-argument static getPluginUpdates.
    Optional<Method> update1 = findPublicMethod(updateCheckerClass, "getPluginUpdates");
    if (update1.isPresent()) {
      return (Collection<PluginDownloader>)update1.get().invoke(null);
    }

    // Next tries the four-argument form, passed current settings, a no-op indicator, an empty set
    // and the current build number.
    Optional<Method> update2 = findPublicMethod(
        updateCheckerClass,
        "checkPluginsUpdate",
        UpdateSettings.class,
        ProgressIndicator.class,
        Collection.class,
        BuildNumber.class
    );
    if (update2.isPresent()) {
      return (Collection<PluginDownloader>)update2.get()
                                                  .invoke(null,
                                                          UpdateSettings.getInstance(),
                                                          new EmptyProgressIndicator(),
                                                          new HashSet<>(),
                                                          BuildNumber.currentVersion());
    }

    // The last form's result may already be a collection, or an object whose getAvailableUpdates
    // method is then called reflectively.
    Optional<Method> update3 = findPublicMethod(
        updateCheckerClass,
        "checkPluginsUpdate",
        ProgressIndicator.class,
        BuildNumber.class
    );
    if (update3.isPresent()) {
      Object updateResults = update3.get()
                                                      .invoke(null,
                                                              new EmptyProgressIndicator(),
                                                              BuildNumber.currentVersion());
      if (updateResults instanceof Collection) {
        return (Collection<PluginDownloader>) updateResults;
      }

      Optional<Method> getAvailableUpdates = findPublicMethod(updateResults.getClass(), "getAvailableUpdates");
      if (getAvailableUpdates.isPresent()) {
        return (Collection<PluginDownloader>)getAvailableUpdates.get().invoke(updateResults);
      }
    }

    // Reached when none of the three signatures exists.
    return null;
  }

  private static Optional<Method> findPublicMethod(Class<?> klazz, String name, Class<?>... types) {
    try {
      // getMethod finds only public methods, inherited ones included; a missing method gives an
      // empty Optional rather than an exception.
      Method method = klazz.getMethod(name, types);
      if (method != null) {
        return Optional.of(method);
      }
    } catch (NoSuchMethodException e) {
      // ignore
    }

    return Optional.empty();
  }
}
