/*
 * Reacts to the plugin being uninstalled or disabled. It builds a payload describing the event,
 * posts it through the assistant bridge and opens the browser at an uninstall page whose URL
 * carries that payload. A static flag limits disable reports to one per JVM run.
 */
package com.obrolin.intellij.lean.core;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.requests.UninstallInfoPayload;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginStateListener;
import com.intellij.openapi.extensions.PluginId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;

public class ObrolinPluginStateListener implements PluginStateListener {

    private static final String UNINSTALL_PATH = "/uninstall";
    /**
     * Static, so it is shared by every listener instance and stays true for the rest of the JVM
     * run once set.
     */
    private static boolean pluginDisabled = false;

    @Override
    public void install(@NotNull IdeaPluginDescriptor descriptor) {

    }

    @Override
    public void uninstall(@NotNull IdeaPluginDescriptor descriptor) {
        // Only the plugin with this id triggers a report, so uninstalls of other plugins are
        // ignored.
        if(descriptor.getPluginId() == PluginId.getId("com.obrolin.csp.intellij")) {
            reportEvent(UninstallInfoPayload.Kind.UNINSTALL);
        }
    }

    private void reportEvent(UninstallInfoPayload.Kind kind) {
        // Posting, URL building and opening the browser share one try, so a RuntimeException at
        // any step skips the rest and is only logged, never rethrown.
        try {
            UninstallInfoPayload paylod =
                    AssistantBridge.instance().getUninstallInfoPayload(kind);
            AssistantBridge.instance().postUninstallMessage(paylod);

            String url = getUninstallPageUrlWithPayload(paylod);

            BrowserUtils.openBrowserAtURL(url);

        } catch (RuntimeException re) {
            ObrolinUtils.LOG.warn("Error sending " + kind + " info", re);
        }
    }

    @NotNull
    private String getUninstallPageUrlWithPayload(UninstallInfoPayload paylod) {
        String url;
        try {
            url = AssistantBridge.AssistantConnector.getBase() + UNINSTALL_PATH
                + "?queryData=" + URLEncoder.encode(paylod.toBase64EncodedJson(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ObrolinUtils.LOG.warn("Error encoding payload as url parameter. ", e);
            // Fallback when encoding fails: the payload is dropped and only its kind goes in the
            // query, so kind DISABLE gives "?disable=true".
            url = AssistantBridge.AssistantConnector.getBase() + UNINSTALL_PATH
                        + "?" + paylod.getKind().toString().toLowerCase() +"=true";
        }
        return url;
    }

    public void pluginDisabledFired() {
        if(!pluginDisabled) {
            if(!PluginManager.getPlugin(PluginId.getId("com.obrolin.csp.intellij")).isEnabled()) {
                pluginDisabled = true;
                reportEvent(UninstallInfoPayload.Kind.DISABLE);
            }
        }
    }
}
