/*
 * Builds the application-wide textual completion client when JavaScript is permitted, starts or
 * stops its connection to follow the feature flag, and wraps the client in a completion mediator.
 * On the first project opening, the mediator goes to a typed-character handler. Token validation
 * events from the auth handler reconnect the client when the token value changes, unless a fixed
 * token comes from configuration. Disposal stops the client.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.configuration.ObrolinConfigurationService;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.javascript.completion.ObrolinQueryRunner;
import com.obrolin.intellij.javascript.completion.JSCompletionAutoPopup;
import com.obrolin.intellij.javascript.completion.JSCompletionMediator;
import com.obrolin.intellij.javascript.configuration.ObrolinJavaScriptConfigurable;
import com.obrolin.intellij.lean.Config;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.actionSystem.TypedAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.util.messages.MessageBusConnection;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import unnamed.CompletionConnection;
import unnamed.TextualCompletionsFeatureFlag;
import unnamed.TextualCompletionClient;
import unnamed.TextualCompletionsState;

public class ObrolinJavaScriptApplicationComponent implements BaseComponent {

    /**
     * Stays null when JavaScript is not permitted; disposeComponent and tokenModified check for
     * null before touching the client.
     */
    public TextualCompletionClient textQueryRunner = null;
    private JSCompletionMediator mediator = null;
    /**
     * Records whether the client is started, so the flag callback acts only on a real transition.
     */
    private boolean isRunning = false;
    private MessageBusConnection messageBusConnection;

    public ObrolinJavaScriptApplicationComponent() {
        // Returning here leaves textQueryRunner and mediator null, so mediator() returns null and
        // no callbacks or settings section are registered.
        if (!ObrolinUtils.isJavaScriptPermitted()) return;

        // A configured token takes precedence; with none configured, the auth handler's current
        // token is passed.
        this.textQueryRunner = new TextualCompletionClient(Config.TEXTUAL_COMPLETIONS_TOKEN.orElse(AuthTokenHandler.instance().getToken()));
        TextualCompletionsFeatureFlag featureFlag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);

        if (featureFlag.isOn()) {
            this.textQueryRunner.client.start();
            this.isRunning = true;
        }

        // Keep the client running only while the feature flag is on
        featureFlag.registerStateChangeCallback(() -> {
            // Compares isRunning with the flag: running and now off stops, stopped and now on
            // starts, and matching states do nothing, so the client is never started or stopped
            // twice in a row.
            if (this.isRunning) {
                if (!featureFlag.isOn()) {
                    this.textQueryRunner.client.stop();
                    this.isRunning = false;
                }
            } else if (featureFlag.isOn()) {
                this.textQueryRunner.client.start();
                this.isRunning = true;
            }
        });

        this.mediator = new JSCompletionMediator(new ObrolinQueryRunner(new TextualCompletionsState(this.textQueryRunner)), featureFlag, JSCompletionMediator.TextCompletionMode.FULL);

        // With a fixed configured token, validation events are not followed and the client keeps
        // that token.
        if (!Config.TEXTUAL_COMPLETIONS_TOKEN.isPresent()) {
            AuthTokenHandler.instance().register(AuthTokenHandler.TokenStateEvent.VALIDATION, this::tokenModified);
        }

        ObrolinConfigurationService configurationService = ServiceManager.getService(ObrolinConfigurationService.class);
        // The settings section gets the same flag instance, so changes made there reach the
        // callback above.
        configurationService.addConfigurationSection(new ObrolinJavaScriptConfigurable(featureFlag));
    }

    public JSCompletionMediator mediator() {
        return this.mediator;
    }

    @Override
    public void disposeComponent() {
        if (this.textQueryRunner != null) this.textQueryRunner.client.stop();
    }

    @Override
    public void initComponent() {
        // Uses the application as parent disposable, so the connection is released with it.
        messageBusConnection = ApplicationManager.getApplication().getMessageBus().connect(ApplicationManager.getApplication());
        messageBusConnection.subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
            @Override
            public void projectOpened(@NotNull Project project) {
                try {
                    EditorActionManager actionManager = EditorActionManager.getInstance();
                    TypedAction typedAction = actionManager.getTypedAction();
                    // The currently installed typed handler is passed to the new handler together
                    // with the mediator, which is null if JavaScript is not permitted.
                    JSCompletionAutoPopup handler = new JSCompletionAutoPopup(actionManager.getTypedAction().getHandler(), mediator);
                    typedAction.setupHandler(handler);
                } finally {
                    // Disconnecting in finally means setup runs only for the first opened project,
                    // even if it throws, so later openings do not install the handler again.
                    messageBusConnection.disconnect();
                }
            }
        });
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "obrolin-js-application-component";
    }

    /**
     * The validated argument is ignored; only a change in the token value leads to a reconnect.
     */
    private void tokenModified(boolean validated) {
        if (this.textQueryRunner != null) {
            String token = AuthTokenHandler.instance().getToken();
            CompletionConnection client = this.textQueryRunner.client;
            // Reconnect the client with the new token
            if (!Objects.equals(token, client.token)) {
                // Objects.equals also copes with null tokens, so repeated validations of an
                // unchanged token, null or not, skip the reconnect.
                client.token = token;
                client.initialized = false;
                client.reconnect();
            }
        }
    }
}
