/*
 * Gathers plugin-wide helpers: two loggers whose level comes from a system property, lookups of
 * installed plugins by id prefix, and a warning balloon shown when another plugin sharing this
 * prefix is installed. It also holds a set of feature switches; some are fixed constants, some
 * compare the persisted generation number against thresholds, and some read the persisted state
 * directly. Further helpers hash strings to lowercase SHA-256 hex, map IntelliJ languages onto the
 * plugin's own Language enum, and route exceptions. Cancellation and errors from other plugins are
 * rethrown, and the rest reach an optional handler. The plugin id, the multi-plugin check and the
 * JavaScript-plugin check are computed lazily and cached in static fields.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.completion.ExceptionInOtherContributor;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.core.ObrolinMain;
import com.intellij.diagnostic.PluginException;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.NullUtils;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.event.HyperlinkEvent;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.TextualCompletionsFeatureFlag;

public class ObrolinUtils {
    public static final ObrolinIntellijLogger LOG = new ObrolinIntellijLogger(Logger.getInstance("Obrolin"));
    public static final ObrolinIntellijLogger REQUESTS = new ObrolinIntellijLogger(Logger.getInstance("ObrolinRequests"));
    private static final String UNKNOWN = "Unknown";
    /**
     * Tri-state cache in which null means not yet checked. It stays null when the check throws, so
     * the next call tries again.
     */
    private static Boolean multiplePluginsExist = null;
    /**
     * Empty until the first hasJSPlugin call. It is volatile so a result computed on one thread is
     * visible to others, though two threads may both compute it.
     */
    private static volatile Optional<Boolean> jsPluginInstalled = Optional.empty();
    public static final String DOWNLOAD_WEBSTORM_LINK = "https://www.jetbrains.com/webstorm/download/";

    static {
        // Reads the obrolin.logLevel system property. A missing or unrecognised value falls back to
        // INFO, and both loggers share the result.
        Level logLevel = Level.toLevel(System.getProperty("obrolin.logLevel"), Level.INFO);
        LOG.setLevel(logLevel);
        REQUESTS.setLevel(logLevel);
    }

    // prints to stdout only when running unit tests
    public static void testPrint(String msg) {
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            System.out.println(msg);
        }
    }

    private static PluginId obrolinPluginId = null;

    public static PluginId getPluginId() {
        // Resolved lazily from the plugin that loaded ObrolinMain, without synchronization, so
        // concurrent first calls may each do the lookup.
        if (obrolinPluginId == null) {
            obrolinPluginId = PluginManager.getPluginByClassName(ObrolinMain.class.getName());
        }
        return obrolinPluginId;
    }

    @NotNull
    public static String getPluginVersion() {
        final PluginId id = getPluginId();
        // Falls back to "Unknown" when the id can't be resolved or no descriptor is found for it.
        String _rc = UNKNOWN;
        if (id != null) {
            final IdeaPluginDescriptor plugin = PluginManager.getPlugin(id);
            if (plugin != null) {
                _rc = plugin.getVersion();
            }
        }
        return _rc;
    }

    private static List<PluginId> getObrolinPlugins() {
        return getPluginsById("com.obrolin");
    }

    @NotNull
    private static List<PluginId> getPluginsById(String pluginName) {
        // Matches by prefix, not by equality, so an id such as "com.obrolinX" also matches
        // "com.obrolin". Descriptors without an id are dropped.
        List<PluginId> obrolinPlugins = Arrays.stream(PluginManager.getPlugins())
                .map(PluginDescriptor::getPluginId)
                .filter(id -> id != null && id.getIdString().startsWith(pluginName))
                .collect(Collectors.toList());
        return obrolinPlugins;
    }

    public static boolean hasJSPlugin() {
        return jsPluginInstalled.orElseGet(() -> {
            // Any plugin whose id starts with "JavaScript" counts.
            boolean hasJsPlugin = getPluginsById("JavaScript").size() > 0;
            jsPluginInstalled = Optional.of(hasJsPlugin);
            return hasJsPlugin;
        });
    }

    public static boolean hasMultiplePlugins() {
        if (multiplePluginsExist == null) {
            try {
                multiplePluginsExist = getObrolinPlugins().size() > 1;
            } catch (RuntimeException e) {
                LOG.warn("Unexpected error while trying to check for older plugin existence");
                // On failure this reports true, so callers act as if a conflict exists, and the
                // cache is left unset.
                return true;
            }
        }
        return multiplePluginsExist;
    }

    public static void notifyOnMultiplePlugins(@NotNull Project project) {
        List<PluginId> obrolinPlugins = getObrolinPlugins();
        // Picks the first prefix-matching plugin that is not this one; when there is none, nothing
        // is shown.
        Optional<PluginId> first = obrolinPlugins.stream()
                .filter(id -> id != null && !getPluginId().equals(id))
                .findFirst();
        first.map(ObrolinUtils::getPlugin)
                .ifPresent(
                        plugin ->
                                ApplicationManager.getApplication()
                                        .invokeLater(
                                                () -> {
                                                    // Runs later on the UI thread with NON_MODAL, so the
                                                    // balloon is not shown while a modal dialog is open.
                                                    StatusBar ideStatusBar = WindowManager.getInstance().getStatusBar(project);
                                                    File path = plugin.getPath();
                                                    final String staticText = "Warning:";
                                                    StringBuilder sb = new StringBuilder("<html><body><strong>")
                                                            .append(staticText)
                                                            .append("</strong> ");
                                                    sb.append("Obrolin plugin cannot work while the deprecated ObrolinAlpha plugin is installed.");
                                                    sb.append("<br>Please remove ObrolinAlpha");

                                                    // The delete hint is added only when the plugin's
                                                    // path exists. The link target is the parent
                                                    // directory when there is one, so activating it
                                                    // opens the folder that holds the plugin, while the
                                                    // link text shows the plugin path itself.
                                                    if (path != null && path.exists()) {
                                                        File parentDir = FileUtil.getParentFile(path);
                                                        if (parentDir != null) {
                                                            sb.append(" by deleting ").append("<a href=\"").append(parentDir).append("\">").append(path).append("</a>");
                                                        } else {
                                                            sb.append(" by deleting ").append("<a href=\"").append(path).append("\">").append(path).append("</a>");
                                                        }
                                                    }

                                                    sb.append("</body></html>");
                                                    // The balloon stays up through outside clicks, key
                                                    // presses and actions; it closes only through its
                                                    // close button or a frame resize. It is anchored
                                                    // above the north-east corner of the status bar.
                                                    JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(
                                                            sb.toString(), MessageType.WARNING, event -> {
                                                                // Only ACTIVATED hyperlink events open the target;
                                                                // hover enter and exit events are ignored.
                                                                if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                                                                    BrowserUtil.browse(event.getDescription());
                                                                }

                                                            }
                                                    )
                                                            .setCloseButtonEnabled(true)
                                                            .setHideOnAction(false)
                                                            .setHideOnClickOutside(false)
                                                            .setHideOnCloseClick(true)
                                                            .setHideOnKeyOutside(false)
                                                            .setHideOnFrameResize(true)
                                                            .createBalloon().show(RelativePoint.getNorthEastOf(ideStatusBar.getComponent()), Balloon.Position.above);
                                                },
                                                ModalityState.NON_MODAL
                                        )
                );
    }

    @Nullable
    private static IdeaPluginDescriptor getPlugin(@Nullable PluginId id) {
        if (id != null) {
            // Scans all descriptors in order; a null id or no match gives null.
            IdeaPluginDescriptor[] plugins = PluginManagerCore.getPlugins();
            int pluginCount = plugins.length;

            for (int pluginIndx = 0; pluginIndx < pluginCount; ++pluginIndx) {
                IdeaPluginDescriptor plugin = plugins[pluginIndx];
                if (id == plugin.getPluginId()) {
                    return plugin;
                }
            }
        }

        return null;
    }

    public static void disablePlugin() {
        PluginId id = getPluginId();
        PluginManager.disablePlugin((id).getIdString());
    }

    public static String getVersionName() {
        String versionName = ApplicationInfo.getInstance().getVersionName();
        // Falls back to "IDE" when the platform reports no version name.
        return versionName != null ? versionName : "IDE";
    }

    public static int getGeneration() {
        return ObrolinPersistentState.getInstance().getState().getGeneration();
    }

    public static boolean isStoriesFeaturePermitted() {
        // Reduces to: permitted in unit-test mode, or when the domain check passes and the current
        // IDE is not IDE.WebStorm.
        return ((!AssistantBridge.AssistantConnector.isObrolinDomain() || IDEUtils.currentIDE() == IDE.WebStorm) && !ApplicationManager.getApplication().isUnitTestMode()) ? false : true;
    }

    public static boolean isStoriesFeatureNew() {
        // Generations below 17 count as new; for example, 16 is new and 17 is not.
        return getGeneration() < 17;
    }

    public static boolean isJavaScriptPermitted() {
        return IDEUtils.currentIDE() == IDE.WebStorm || ObrolinUtils.hasJSPlugin();
    }

    public static boolean isLocalLearningPermitted() {
        return getGeneration() >= 59;
    }

    public static boolean isNewLineLearningPermitted() {
        // Both thresholds must pass. Generation 70 passes local learning (>= 59) but fails
        // new-line learning (>= 85).
        return isLocalLearningPermitted() && (getGeneration() >= 85);
    }

    public static boolean isStoryCompletionsPermitted() {
        return true;
    }

    public static boolean isStoryAssignmentPermitted() {
        return isStoryCompletionsPermitted();
    }

    public static boolean isInlineCompletionsAvailable() {
        return false;
    }

    public static boolean isInlineCompletionsActive() {
        // Short-circuits on isInlineCompletionsAvailable, which returns false, so the persisted
        // toggle is not read.
        return isInlineCompletionsAvailable() && ObrolinPersistentState.getInstance().getState().isInlineCompletionsEnabled();
    }

    public static boolean isEarlyMethodCompletionsActive() {
        return true;
    }

    public static boolean isNewLineRhsByPrefixAvailable() {
        // The test is strictly greater: generation 114 fails and 115 passes.
        return getGeneration() > 114;
    }

    public static boolean isRestartCompletionsOnInlinePrefixChange() {
        return true;
    }

    public static boolean isShowAssignmentCompletionsAfterReturn() {
        return false;
    }

    public static boolean isShowConditionalCompletionsAutomatically() {
        return false;
    }

    public static boolean isDeclarationCompletionPermitted() {
        // When the textual-completions feature flag is on, this returns false before any version
        // check.
        if (FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class).isOn()) {
            return false;
        }
        // A baseline below 192 is checked against build 191.8026.42; any later baseline is checked
        // against 192.5728.98.
        if (ApplicationInfo.getInstance().getBuild().getBaselineVersion() < 192) {
            return IDEUtils.isAtLeastVersion(191, 8026, 42);
        }
        return IDEUtils.isAtLeastVersion(192, 5728, 98);
    }

    public static boolean isNewLineByPrefixActive() {
        return true;
    }

    public static boolean isTypeParameterCompletionsActive() {
        return isNewLineByPrefixActive();
    }

    public static boolean isAssignmentByPrefixActive() {
        return true;
    }

    public static boolean shouldRemoveRecommendersUI() {
        return false;
    }

    public static boolean isEnableInvocationContextCache() {
        // Generation 113 is singled out: 111, 112 and 114 enable the cache, and 113 does not.
        return getGeneration() >= 111 && getGeneration() != 113;
    }

    public static boolean isEnableJavaTextualCompletions() {
        return true;
    }

    public static boolean isEnableTextualCompletionsForComments() {
        // The test is strictly above 111, so 112 is the first generation enabled.
        return getGeneration() > 111;
    }

    public static boolean shouldShowTextualCompletionsNotification() {
        return getGeneration() >= 105;
    }

    public static boolean isMethodCompletionsPercentageActive() {
        return ObrolinPersistentState.getInstance().getState().isMethodCompletionsPercentageActive();
    }

    public static boolean isWaitForResponseInPopup() {
        return false;
    }

    public static boolean isSkipPrefetchOnSameWordEnabled() {
        return true;
    }

    public static int getMaxAssignmentCompletionsToShow() {
        return 10;
    }

    public static boolean isPerformanceStatisticsReportEnabled() {
        return ObrolinPersistentState.getInstance().getState().isDebugMode();
    }

    public static boolean isShowObrolinIsTabnineText() {
        return true;
    }

    /**
     * Whether the Kotlin plug-in is installed.
     */
    public static boolean isKotlinSupported() {
        // Any plugin id that starts with "org.jetbrains.kotlin" counts, not only an exact match.
        return getPluginsById("org.jetbrains.kotlin").size() > 0;
    }

    public static boolean isPrefetchKotlinOnUiThread() {
        return false;
    }

    public static <K, V> void addToMultiMap(Map<K, Collection<V>> map, K key, V value) {
        // Creates an ArrayList for a key on its first use. Values are appended, so duplicates are
        // kept in insertion order.
        Collection<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            map.put(key, values);
        }
        values.add(value);
    }

    public static String getCurrentFlavor() {
        return "obrolin";
    }

    @NotNull
    public static String toSha256Hex(@NotNull String text) throws NoSuchAlgorithmException {
        // Every Java platform must support SHA-256, so NoSuchAlgorithmException is declared but
        // not expected.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // UTF-8 fixes the bytes that are hashed whatever the platform default charset is. The
        // 32-byte digest becomes 64 hex characters.
        byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
        String bytesAsHex = bytesToHex(digest);
        return bytesAsHex;
    }

    private static String bytesToHex(byte[] bytes) {
        // Each byte needs two characters, so the shift doubles the length.
        char[] hexChars = new char[bytes.length << 1];
        int idx = 0;

        for (byte b : bytes) {
            // Masking before the shift avoids sign extension. Byte 0xAB is -85 in Java; 240 & b
            // gives 160, shifting right by 4 gives 10 ('a'), and 15 & b gives 11 ('b').
            hexChars[idx++] = HEX_ARRAY[(240 & b) >>> 4];
            hexChars[idx++] = HEX_ARRAY[15 & b];
        }

        return String.valueOf(hexChars);
    }

    /**
     * Declared after bytesToHex but set during class initialization, which finishes before any
     * outside call can reach bytesToHex.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    public static boolean enableTextualCompletionsIdleTimeout() {
        return true;
    }

    public static boolean useNonBlockingFeature() {
        return true;
    }

    @NotNull
    public static Optional<com.obrolin.intellij.common.Language> fromIntellijToObrolinLanguage(@NotNull Language language) {
        // Uses the base language when there is one, so a dialect maps through its parent. Ids are
        // compared with enum display names ignoring case; for example, id "JAVA" matches the
        // display name "Java".
        String langId = ObjectUtils.notNull(language.getBaseLanguage(), language).getID().toLowerCase();
        Optional<com.obrolin.intellij.common.Language> result = Stream.of(com.obrolin.intellij.common.Language.values())
                .filter(l -> l.getDisplayName().toLowerCase().equals(langId)).findFirst();
        return result;
    }

    public static boolean shouldSendToSentry(@Nullable String className) {
        // A null class name is sent; only the four listed class names are suppressed.
        if (className == null) {
            return true;
        }
        switch (className) {
            case "org.jetbrains.kotlin.asJava.elements.KtLightFieldImpl.KtLightFieldForSourceDeclaration":
            case "org.jetbrains.kotlin.asJava.elements.KtLightFieldImpl.KtLightFieldForDeclaration":
            case "com.intellij.psi.impl.compiled.ClsFieldImpl":
            case "org.jetbrains.plugins.groovy.lang.psi.impl.statements.GrFieldImpl":
                return false;
            default:
                return true;
        }
    }

    private static ThreeState isExceptionFromDifferentPlugin(Throwable ex) {
        if (ex instanceof PluginException) {
            PluginId exPID = ((PluginException) ex).getPluginId();
            PluginId currentPID = getPluginId();
            // Gives UNSURE when either id is missing. Otherwise it gives YES when the ids differ
            // and NO when the exception belongs to this plugin.
            return NullUtils.hasNull(exPID, currentPID)
                    ? ThreeState.UNSURE
                    : ThreeState.fromBoolean(currentPID.compareTo(exPID) != 0);
        }
        return ThreeState.UNSURE;
    }

    public static void handleException(@NotNull Throwable ex, @Nullable Consumer<Throwable> sentryHandler) {
        // Cancellation must propagate so the platform can abort the running operation, so it is
        // rethrown untouched.
        if (ex instanceof ProcessCanceledException) {
            throw (ProcessCanceledException) ex;
        }
        if (isExceptionFromDifferentPlugin(ex) == ThreeState.YES) {
            // Errors attributed to another plugin are rethrown, not handled here, so they surface
            // against that plugin.
            throw (PluginException) ex;
        }

        if (ex instanceof ExceptionInOtherContributor) {
            ExceptionInOtherContributor exInOtherContributor = (ExceptionInOtherContributor) ex;
            RuntimeException exInOtherPlugin = exInOtherContributor.getRuntimeCause();
            // The wrapper logs itself unless its cause belongs to another plugin. The cause, when
            // present, is then rethrown, so the handler runs only when the cause is null. A null
            // cause reads as UNSURE, so the wrapper is logged.
            if (!(isExceptionFromDifferentPlugin(exInOtherPlugin) == ThreeState.YES)) {
                exInOtherContributor.logException();
            }
            if (exInOtherPlugin != null) {
                throw exInOtherPlugin;
            }
        }

        if (sentryHandler != null) {
            sentryHandler.accept(ex);
        }
    }

    public static void handleException(@NotNull Throwable ex, @NotNull String logMessage) {
        // Routes the ordinary case to a warning log entry that carries both the message and the
        // throwable.
        handleException(ex, t -> LOG.warn(logMessage, t));
    }

    public static void handleException(@NotNull Throwable ex) {
        // With no handler, exceptions that pass the rethrow checks are dropped without any
        // logging.
        handleException(ex, (Consumer) null);
    }
}
