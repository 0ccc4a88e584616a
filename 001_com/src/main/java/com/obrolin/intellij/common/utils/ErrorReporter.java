/*
 * Sends plugin exceptions to Sentry as error, fatal or warning events. The shared instance is a
 * SentryErrorReporter: init builds the Sentry client from a DSN, the plugin version and fixed
 * options, then tags it with IDE, OS and JVM details. The report methods then capture events
 * through that stored client, so init is meant to run before any report. setUserDetails sets or
 * clears the user on the one shared context, and EmptyErrorReporter accepts the same calls and
 * does nothing.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.sentry.DefaultSentryClientFactory;
import com.obrolin.sentry.Sentry;
import com.obrolin.sentry.context.ContextManager;
import com.obrolin.sentry.context.SingletonContextManager;
import com.obrolin.sentry.dsn.Dsn;
import com.obrolin.sentry.event.Event;
import com.obrolin.sentry.event.EventBuilder;
import com.obrolin.sentry.event.User;
import com.obrolin.sentry.event.UserBuilder;
import com.obrolin.sentry.event.interfaces.ExceptionInterface;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Level;

public interface ErrorReporter {
    ErrorReporter instance = new SentryErrorReporter();

    void init(String pluginVersion);

    void setUserDetails(String userId, String userEmail);

    void reportError(Throwable e);

    void reportError(String message, Throwable e);

    void reportFatal(Throwable e);

    void reportWarning(Throwable e);


    class SentryErrorReporter implements ErrorReporter {
        /**
         * Exceptions of these classes or any subclass, checked with isAssignableFrom, are dropped
         * without being sent.
         */
        private static final List<Class<? extends Throwable>> ignoredExceptions = Arrays.asList(ProcessCanceledException.class);

        @Override
        public void init(String pluginVersion) {
            // Turns off IDE logging for the Sentry library's own package so its internal messages
            // stay out of the IDE log.
            Logger.getInstance(Sentry.class.getPackage().getName()).setLevel(Level.OFF);
            String environment = "production";
            // The DSN is a setting: the obrolin.sentry.dsn system property, else the
            // OBROLIN_SENTRY_DSN environment variable. Without one, Sentry gets its no-op DSN and
            // nothing is sent.
            String dsn = System.getProperty("obrolin.sentry.dsn", System.getenv("OBROLIN_SENTRY_DSN"));
            if (dsn == null || dsn.isEmpty()) {
                dsn = Dsn.DEFAULT_DSN;
            }
            String sentryInit = String.format("%s%srelease=%s&stacktrace.app.packages=com.obrolin&environment=%s",
                    dsn, dsn.contains("?") ? "&" : "?", pluginVersion, environment);

            // Only errors passed to the report methods are sent, not every uncaught
            // exception in the IDE process.
            sentryInit += "&uncaught.handler.enabled=false";

            // The factory override gives the client a SingletonContextManager, so one context,
            // including the user from setUserDetails, is shared by events from every thread.
            Sentry.init(sentryInit, new DefaultSentryClientFactory() {
                @Override
                protected ContextManager getContextManager(Dsn dsn) {
                    return new SingletonContextManager();
                }
            });
            // Tags on the stored client go on every event it sends; ApplicationInfo needs the
            // IntelliJ application to be running.
            Sentry.getStoredClient().addTag("ide", ApplicationInfo.getInstance().getVersionName());
            Sentry.getStoredClient().addTag("ideVersion", ApplicationInfo.getInstance().getFullVersion());
            Sentry.getStoredClient().addTag("os", System.getProperty("os.name"));
            Sentry.getStoredClient().addTag("osVersion", System.getProperty("os.version"));
            Sentry.getStoredClient().addTag("jvmVersion", System.getProperty("java.version"));
        }

        @Override
        public void setUserDetails(String userId, String userEmail) {
            // A null id clears any earlier user; otherwise the user is replaced with the given id
            // and email.
            if (userId == null) {
                Sentry.getContext().clearUser();
            } else {
                User user = new UserBuilder()
                        .setId(userId)
                        .setEmail(userEmail)
                        .build();
                Sentry.getContext().setUser(user);
            }
        }

        private void reportException(Throwable e, Event.Level level) {
            reportException(null, e, level);
        }

        /**
         * A non-null message becomes the event's message; the exception is attached either way.
         */
        private void reportException(String message, Throwable e, Event.Level level) {
            try {
                if (ignoredExceptions.stream().anyMatch(throwableClass -> throwableClass.isAssignableFrom(e.getClass()))) {
                    return;
                }
                final EventBuilder eventBuilder = new EventBuilder().withLevel(level).withSentryInterface(new ExceptionInterface(e));
                if (message != null) {
                    eventBuilder.withMessage(message);
                }
                addFingerprint(eventBuilder, e);
                Sentry.capture(eventBuilder);
            } catch (RuntimeException re) {
                ObrolinUtils.LOG.warn("Error reporting " + e.getMessage() + " to sentry.", re, false);
            }
        }

        /**
         * Sets a custom grouping key only when the exception has a message and a non-empty stack
         * trace; otherwise default grouping applies. The key is the class name, the message and
         * the first frame in a com.obrolin class, or the first frame if there is none. Example:
         * IllegalStateException("bad") thrown in java.util code called from com.obrolin.A.run
         * gives [java.lang.IllegalStateException, bad, com.obrolin.A.run(A.java:12)].
         */
        private void addFingerprint(EventBuilder eventBuilder, Throwable e) {
            if (e.getMessage() != null && e.getStackTrace() != null && e.getStackTrace().length > 0) {
                Optional<StackTraceElement> topAppStackFrame =
                        Arrays.stream(e.getStackTrace()).filter(ste -> ste.getClassName().startsWith("com.obrolin")).findFirst();
                String topStackFrame = topAppStackFrame.orElseGet(() -> e.getStackTrace()[0]).toString();
                eventBuilder.withFingerprint(e.getClass().getCanonicalName(), e.getMessage(), topStackFrame);
            }
        }

        @Override
        public void reportError(Throwable e) {
            reportException(e, Event.Level.ERROR);
        }

        @Override
        public void reportError(String message, Throwable e) {
            reportException(message, e, Event.Level.ERROR);
        }

        @Override
        public void reportFatal(Throwable e) {
            reportException(e, Event.Level.FATAL);
        }

        @Override
        public void reportWarning(Throwable e) {
            reportException(e, Event.Level.WARNING);
        }

    }

    /**
     * Implements every method as a no-op, for use where nothing should be reported.
     */
    class EmptyErrorReporter implements ErrorReporter {

        @Override
        public void init(String pluginVersion) {
        }

        @Override
        public void setUserDetails(String userId, String email) {
        }

        @Override
        public void reportError(Throwable e) {
        }

        @Override
        public void reportError(String message, Throwable e) {
        }

        @Override
        public void reportFatal(Throwable e) {
        }

        @Override
        public void reportWarning(Throwable e) {
        }
    }
}
