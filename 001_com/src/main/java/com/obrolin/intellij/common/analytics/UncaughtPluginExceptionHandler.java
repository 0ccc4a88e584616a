/*
 * Listens to the IDE message pool and, whenever a new entry is added, checks the most recent fatal
 * error. It reports that error only if the platform attributes the throwable to this plugin. The
 * throwable goes to ErrorReporter, and its class name and message go to ObrolinAnonymousStats.
 * Entries are observed only between register and unregister, which add and remove this object as a
 * pool listener.
 */
package com.obrolin.intellij.common.analytics;

import com.obrolin.intellij.common.core.ObrolinListener;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.ErrorReporter;
import com.intellij.diagnostic.AbstractMessage;
import com.intellij.diagnostic.IdeErrorsDialog;
import com.intellij.diagnostic.MessagePool;
import com.intellij.diagnostic.MessagePoolListener;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.NullUtils;

import java.util.List;

public class UncaughtPluginExceptionHandler implements ObrolinListener, MessagePoolListener {
    @Override
    public void newEntryAdded()  {
        try {
            List<AbstractMessage> fatalErrors = MessagePool.getInstance().getFatalErrors(false, false);

            if (!fatalErrors.isEmpty()) {
                // Only the last fatal error in the list is examined on each notification.
                Throwable throwable = fatalErrors.get(fatalErrors.size() - 1).getThrowable();

                PluginId thrownPluginId = IdeErrorsDialog.findPluginId(throwable);
                PluginId ObrolinPluginId = ObrolinUtils.getPluginId();

                // Both ids must be non-null before they are compared, so a throwable the platform
                // cannot tie to any plugin is skipped.
                if (NullUtils.notNull(thrownPluginId, ObrolinPluginId) && thrownPluginId.compareTo(ObrolinPluginId) == 0) {
                    ErrorReporter.instance.reportFatal(throwable);
                    ObrolinAnonymousStats.uncaughtException(throwable.getClass().getName(), throwable.getMessage());
                }
            }
        }
        catch (Throwable ex) {
            // Failures while reporting are only logged, so the listener never throws back into the
            // message pool.
            ObrolinUtils.LOG.warn("Error reporting uncaught Obrolin exception", ex);
        }
    }

    @Override
    public void entryWasRead() {

    }

    @Override
    public void poolCleared() {

    }

    @Override
    public void register() {
        MessagePool.getInstance().addListener(this);
    }

    @Override
    public void unregister() {
        MessagePool.getInstance().removeListener(this);
    }
}
