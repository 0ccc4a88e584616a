package com.obrolin.intellij.common.core;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.requests.UninstallInfoPayload;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginStateListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;

public class ObrolinPluginStateListener implements ObrolinListener, PluginStateListener {

    private static final String UNINSTALL_PATH = "/uninstall";
    /**
     * Static, so the disable event is reported at most once per IDE session across all listener
     * instances.
     */
    private static boolean pluginDisabled = false;

    /**
     * Invoked after the given plug-in was installed.
     *
     * @param descriptor descriptor of the plug-in which was installed.
     */
    @Override
    public void install(@NotNull IdeaPluginDescriptor descriptor) {

    }

    /**
     * Invoked after the given plug-in was un-installed; reports the uninstall if it is this plugin.
     * use {@link ObrolinPluginStateListener#pluginDisabledFired()} for the disabled use case.
     *
     * @param descriptor descriptor of the plug-in which was uninstalled.
     */
    @Override
    public void uninstall(@NotNull IdeaPluginDescriptor descriptor) {
        // The callback fires for every plugin's uninstall; only this plugin's is reported.
        if(descriptor.getPluginId().equals(ObrolinUtils.getPluginId()) ) {
            reportEvent(UninstallInfoPayload.Kind.UNINSTALL);
        }
    }


    /**
     * Failures in building the payload, posting it or opening the page are only logged, so the
     * plugin-manager callback does not fail on a RuntimeException.
     */
    private void reportEvent(UninstallInfoPayload.Kind kind) {
        try {
            UninstallInfoPayload payload = AssistantBridge.instance().getUninstallInfoPayload(kind);
            AssistantBridge.instance().postUninstallMessage(payload);
            BrowserUtils.openBrowserAtURL(getUninstallPageUrlWithPayload(payload));
        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Error sending " + kind + " info", e);
        }
    }

    @NotNull
    private String getUninstallPageUrlWithPayload(UninstallInfoPayload payload) {
        String url;

        try {
            // The payload JSON is Base64 encoded and then URL encoded, because Base64 output may
            // contain +, / and = which are not literal in a query string.
            url = AssistantBridge.AssistantConnector.getBase() + UNINSTALL_PATH + "?queryData=" + URLEncoder.encode(payload.toBase64EncodedJson(), "UTF-8");
        }catch (UnsupportedEncodingException e){
            ObrolinUtils.LOG.warn("Error encoding payload as url parameter. ", e);
            // The fallback carries only the event kind, e.g. "?disable=true" when the kind prints
            // as DISABLE.
            url = AssistantBridge.AssistantConnector.getBase() + UNINSTALL_PATH + "?" + payload.getKind().toString().toLowerCase() + "=true";
        }
        return url;
    }

    /**
     * Invoked after the given plug-in was disabled.
     * This listener will trigger only once during ide session, if the plugin is disabled it will only trigger whenever the ide will run again.
     * E.g. if the plugin is disabled and re-enabled again, unless ide is restarted, this will not fire again.
     */
    public void pluginDisabledFired() {
        if (!pluginDisabled) {
            IdeaPluginDescriptor plugin = PluginManager.getPlugin(ObrolinUtils.getPluginId());
            // The plugin must still be known and actually disabled; the flag is set before
            // reporting, so a failed report is not retried.
            if (plugin != null && !plugin.isEnabled()) {
                pluginDisabled = true;
                reportEvent(UninstallInfoPayload.Kind.DISABLE);
            }
        }
    }

    public void register() {
        PluginInstaller.addStateListener(this);
    }

    /**
     * Nothing is removed here: the listener added through PluginInstaller stays registered.
     */
    public void unregister() {
    }
}
