// Stand-in for IntelliJ IDEA: the host's start. Reads the plug-in's plugin.xml, creates what it registers, starts
// the application, opens the project folder given on the command line and reads one command a line from stdin.
package standin.host;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.ApplicationLoadListener;
import com.intellij.ide.DataManager;
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor;
import com.intellij.diagnostic.MessagePool;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.util.gotoByName.ChooseByNamePopup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationStarter;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.updateSettings.impl.UpdateChecker;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetProvider;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.util.messages.Topic;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Builds a small IDE around one plug-in: load reads META-INF/plugin.xml with the config files of
 * its depends entries and registers services, extensions, actions and listeners; start and
 * openProject fire the lifecycle events; commands then replays stdin lines, most steps on the
 * Swing thread through onEdt, which waits and rethrows. Unlike the IDE, extensions are created
 * eagerly at load, depends entries without a config file go unchecked, an action joins only its
 * last add-to-group with no anchor, data contexts hold only the project, editor and file, and
 * opening a file again adds a second editor.
 */
public class Launcher {
    private final Map<String, String> appServices = new LinkedHashMap<>();
    private final Map<String, String> projectServices = new LinkedHashMap<>();
    private final Map<String, String> toolWindows = new LinkedHashMap<>();
    private final List<String> configurables = new ArrayList<>();
    private final List<String[]> appListeners = new ArrayList<>();
    private final List<String[]> projectListeners = new ArrayList<>();
    private final List<Object[]> extensions = new ArrayList<>();
    private final List<String[]> actions = new ArrayList<>();
    private String pluginId;
    private String pluginName;
    private String pluginVersion;
    /** The languages the bundled plug-ins register when loaded. */
    private static final Map<String, String> BUNDLED_LANGUAGES = Map.of("org.jetbrains.kotlin", "org.jetbrains.kotlin.idea.KotlinLanguage",
            "JavaScript", "com.intellij.lang.javascript.JavascriptLanguage");
    private final List<String> optionalDependencies = new ArrayList<>(); // bundled plug-ins the optional configs need
    private ApplicationImpl application;
    private ProjectImpl project;

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher();
        if (args.length > 0 && launcher.runStarter(args)) {
            System.exit(0);
        }
        launcher.start(new File(args.length > 0 ? args[0] : "."));
        launcher.commands(new BufferedReader(new InputStreamReader(System.in)));
        // like the IDE, exit once the work the close started (e.g. the last requests) has run, at most 3 s
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && busy(); ) {
            Thread.sleep(100);
        }
        System.exit(0);
    }

    private static boolean busy() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t != Thread.currentThread() && !t.isDaemon()
                && t.getState() == Thread.State.RUNNABLE && !t.getName().startsWith("DestroyJavaVM")
                && !t.getName().startsWith("AWT-"));
    }

    /** Runs the registered appStarter whose command is args[0] instead of the IDE, as the IDE's command line does. */
    boolean runStarter(String[] args) throws Exception {
        load();
        for (ApplicationStarter starter : ExtensionPointName.<ApplicationStarter>create("com.intellij.appStarter").getExtensionList()) {
            if (starter.getCommandName().equals(args[0])) {
                starter.premain(args);
                starter.main(args);
                return true;
            }
        }
        return false;
    }

    /** Loads the plug-in, starts the application and opens the project folder. */
    public Project start(File projectFolder) throws Exception {
        if (application == null) {
            load();
        }
        onEdt(() -> {
            String configPath = System.getProperty("idea.config.path", System.getProperty("java.io.tmpdir"));
            for (ApplicationLoadListener listener : ExtensionPointName.<ApplicationLoadListener>create("com.intellij.ApplicationLoadListener").getExtensionList()) {
                System.out.println("[host] beforeApplicationLoaded: " + listener.getClass().getName());
                listener.beforeApplicationLoaded(application, configPath);
            }
            System.out.println("[host] appStarting");
            application.getMessageBus().syncPublisher(AppLifecycleListener.TOPIC).appStarting(null);
        });
        openProject(projectFolder);
        return project;
    }

    /** Reads plugin.xml and creates the application with what the plug-in registers. */
    private void load() throws Exception {
        URL descriptor = Launcher.class.getClassLoader().getResource("META-INF/plugin.xml");
        if (descriptor == null) {
            throw new IllegalStateException("no META-INF/plugin.xml on the class path");
        }
        read(descriptor);
        System.out.println("[host] loaded plug-in " + pluginId + " " + pluginVersion);
        application = new ApplicationImpl(appServices);
        ApplicationManager.setApplication(application);
        application.putService(WindowManager.class, new WindowManagerImpl());
        application.putService(ContentFactory.class, new ContentImpl.Factory());
        application.putService(DataManager.class, new DataManager() {
            @Override
            public DataContext getDataContext(Component component) {
                return dataContext(component);
            }
        });
        ShowSettingsUtil.setOpener((p, type) -> showSettings(type));
        registerPlugin(descriptor);
        for (String id : optionalDependencies) {
            registerBundledPlugin(id);
        }
        for (Object[] extension : extensions) {
            ExtensionPointName.register((String) extension[0], newInstance((String) extension[1]));
        }
        registerActions();
        for (String[] listener : appListeners) {
            subscribe(application, listener);
        }
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> MessagePool.getInstance().addIdeFatalMessage(e));
    }

    private void openProject(File folder) throws Exception {
        project = new ProjectImpl(folder, projectServices);
        project.putService(FileEditorManager.class, new EditorImpl.Manager(project));
        project.putService(com.intellij.psi.PsiDocumentManager.class, new PsiFiles(project));
        ToolWindowImpl.Manager toolWindowManager = new ToolWindowImpl.Manager();
        project.putService(ToolWindowManager.class, toolWindowManager);
        for (String[] listener : projectListeners) {
            subscribe(project, listener);
        }
        onEdt(() -> {
            System.out.println("[host] project opened: " + project.getBasePath());
            ProjectManager.getInstance().opened(project);
            application.getMessageBus().syncPublisher(ProjectManager.TOPIC).projectOpened(project);
            StatusBarImpl statusBar = ((WindowManagerImpl) WindowManager.getInstance()).getStatusBar(project);
            for (StatusBarWidgetProvider provider : ExtensionPointName.<StatusBarWidgetProvider>create("com.intellij.statusBarWidgetProvider").getExtensionList()) {
                StatusBarWidget widget = provider.getWidget(project);
                if (widget != null) {
                    statusBar.addWidget(widget);
                    Disposer.register(project, widget);
                }
            }
            toolWindows.forEach((id, factoryClass) -> {
                ToolWindowFactory factory = (ToolWindowFactory) newInstance(factoryClass);
                if (factory.shouldBeAvailable(project)) {
                    toolWindowManager.windows.put(id, new ToolWindowImpl(id, project, factory));
                }
            });
        });
        for (String name : new String[]{"com.intellij.startupActivity", "com.intellij.postStartupActivity"}) {
            for (StartupActivity activity : ExtensionPointName.<StartupActivity>create(name).getExtensionList()) {
                System.out.println("[host] startup activity: " + activity.getClass().getName());
                onEdt(() -> activity.runActivity(project));
            }
        }
    }

    /** One command a line: open FILE [OFFSET], action ID, toolwindow ID, link TEXT, settings, tick/untick TEXT, type TEXT,
     *  click WIDGET, copy TEXT, paste [TEXT], update VERSION, uninstall, quit. */
    public void commands(BufferedReader in) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                break;
            }
            command(line);
        }
        quit();
    }

    /** Runs one command line. */
    public void command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String rest = line.trim().substring(words[0].length()).trim();
        if (!words[0].isEmpty()) {
            System.out.println("[host] > " + line.trim());
            application.activity();
            try {
                switch (words[0]) {
                    case "open":
                        onEdt(() -> open(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0));
                        break;
                    case "action":
                        onEdt(() -> perform(words[1]));
                        break;
                    case "toolwindow":
                        onEdt(() -> {
                            ToolWindowImpl window = (ToolWindowImpl) ToolWindowManager.getInstance(project).getToolWindow(words[1]);
                            if (window == null) {
                                System.out.println("[host] no tool window " + words[1]);
                            } else {
                                window.show(null);
                            }
                        });
                        onEdt(() -> { }); // the tabs are printed once the events queued before have run
                        break;
                    case "link":
                        onEdt(() -> clickInToolWindow(rest));
                        break;
                    case "tick":
                    case "untick":
                        onEdt(() -> tick(rest, words[0].equals("tick")));
                        break;
                    case "type":
                        // what the user types into the next pop-up, once
                        ChooseByNamePopup.typedPattern = () -> {
                            ChooseByNamePopup.typedPattern = () -> null;
                            return rest;
                        };
                        System.out.println("[host] the next pop-up receives: " + rest);
                        break;
                    case "update":
                        // the plug-in repository tells the host of this plug-in's update at that version
                        UpdateChecker.offer(new PluginDownloader(pluginId, words[1]));
                        System.out.println("[host] plug-in update on offer: " + pluginId + " " + words[1]);
                        break;
                    case "uninstall":
                        onEdt(() -> PluginInstaller.prepareToUninstall(PluginManagerCore.getPlugin(PluginId.getId(pluginId))));
                        break;
                    case "notification":
                        onEdt(() -> clickNotificationAction(rest));
                        break;
                    case "disable":
                        onEdt(() -> PluginManagerCore.disablePlugin(pluginId));
                        break;
                    case "settings":
                        onEdt(() -> configurables.forEach(type -> showSettings(classFor(type))));
                        break;
                    case "click":
                        onEdt(() -> click(words[1]));
                        break;
                    case "copy":
                    case "paste":
                        // the text after the command, "\n" for a line break; paste without text pastes the IDE's clipboard
                        String text = rest.replace("\\n", "\n");
                        onEdt(() -> copyOrPaste(words[0].equals("copy"), text));
                        break;
                    default:
                        System.out.println("[host] commands: open FILE [OFFSET] | action ID | toolwindow ID | link TEXT | settings | tick TEXT | untick TEXT"
                                + " | type TEXT | notification ACTION | disable | uninstall | update VERSION | click WIDGET | copy TEXT | paste [TEXT] | quit");
                }
            } catch (Exception e) {
                System.out.println("[host] command failed: " + e);
            }
        }
    }

    public void quit() throws Exception {
        onEdt(() -> {
            System.out.println("[host] appWillBeClosed");
            application.getMessageBus().syncPublisher(AppLifecycleListener.TOPIC).appWillBeClosed(false);
            application.getMessageBus().syncPublisher(ProjectManager.TOPIC).projectClosing(project);
            ProjectManager.getInstance().closed(project);
            Disposer.dispose(project);
            application.getMessageBus().syncPublisher(ProjectManager.TOPIC).projectClosed(project);
            Disposer.dispose(application);
            System.out.println("[host] closed");
        });
    }

    private void open(String path, int offset) throws Exception {
        File file = new File(project.getBasePath(), path);
        EditorImpl.Manager manager = (EditorImpl.Manager) FileEditorManager.getInstance(project);
        VirtualFile old = manager.selected == null ? null : manager.selected.file;
        VirtualFile virtualFile = new VirtualFile(file);
        EditorImpl editor = new EditorImpl(project, virtualFile, Files.readString(file.toPath()), offset);
        manager.editors.add(editor);
        manager.selected = editor;
        System.out.println("[host] editor opened: " + path + " at " + offset);
        FileEditorManagerListener publisher = project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
        publisher.fileOpened(manager, virtualFile);
        publisher.selectionChanged(new FileEditorManagerEvent(manager, old, virtualFile));
    }

    private void perform(String id) {
        AnAction action = ActionManager.getInstance().getAction(id);
        if (action == null) {
            System.out.println("[host] no action " + id);
            return;
        }
        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "MainMenu", dataContext(null));
        action.beforeActionPerformedUpdate(event);
        if (!event.getPresentation().isEnabled()) {
            System.out.println("[host] action disabled: " + id);
            return;
        }
        System.out.println("[host] action performed: " + id);
        action.actionPerformed(event);
    }

    /**
     * The data of the project's frame (component null) or of a component in one of its tool windows: the project and the
     * selected editor; of an editor's component: the project and that editor. Components elsewhere give nothing.
     */
    private DataContext dataContext(Component component) {
        if (project == null) {
            return id -> null;
        }
        EditorImpl.Manager editors = (EditorImpl.Manager) FileEditorManager.getInstance(project);
        EditorImpl editor = editors.selected;
        if (component != null) {
            Optional<EditorImpl> holder = editors.editors.stream().filter(e -> SwingUtilities.isDescendingFrom(component, e.getComponent())).findFirst();
            if (holder.isEmpty() && ((ToolWindowImpl.Manager) ToolWindowManager.getInstance(project)).windows.values().stream().noneMatch(w -> w.holds(component))) {
                return id -> null;
            }
            editor = holder.orElse(editors.selected);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(CommonDataKeys.PROJECT.getName(), project);
        if (editor != null) {
            data.put(CommonDataKeys.EDITOR.getName(), editor);
            data.put(CommonDataKeys.VIRTUAL_FILE.getName(), editor.file);
        }
        return data::get;
    }

    /** A click on the first link or button of a shown tool window whose text starts with the given text. */
    private void clickInToolWindow(String text) {
        for (ToolWindowImpl window : ((ToolWindowImpl.Manager) ToolWindowManager.getInstance(project)).windows.values()) {
            for (Content content : window.isVisible() ? window.getContentManager().getContents() : new Content[0]) {
                Component found = find(content.getComponent(), text, c -> c instanceof LinkLabel || c instanceof AbstractButton);
                if (found != null) {
                    System.out.println("[host] clicked in tool window " + window.getId() + ": " + shownText(found));
                    if (found instanceof LinkLabel) {
                        ((LinkLabel<?>) found).doClick();
                    } else {
                        ((AbstractButton) found).doClick();
                    }
                    return;
                }
            }
        }
        System.out.println("[host] no link or button " + text + " in a shown tool window");
    }

    /** Ticks or unticks the check box of that text on the settings page, then applies the page as the dialog's OK does. */
    private void tick(String text, boolean selected) throws Exception {
        for (String type : configurables) {
            Configurable configurable = (Configurable) newInstance(type);
            Component page = configurable.createComponent();
            configurable.reset();
            JCheckBox box = (JCheckBox) find(page, text, JCheckBox.class::isInstance);
            if (box != null) {
                if (box.isSelected() != selected) {
                    box.doClick();
                }
                if (configurable.isModified()) {
                    configurable.apply();
                }
                configurable.disposeUIResources();
                System.out.println("[host] settings applied: " + shownText(box) + (box.isSelected() ? " [x]" : " [ ]"));
                return;
            }
        }
        System.out.println("[host] no check box " + text + " on the settings page");
    }

    /** The first shown component that the test accepts and whose text starts with the given text. */
    private static Component find(Component component, String text, Predicate<Component> test) {
        if (component == null || !component.isVisible()) {
            return null;
        }
        String shown = shownText(component);
        if (test.test(component) && shown != null && shown.startsWith(text)) {
            return component;
        }
        for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
            Component found = find(child, text, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A click on a status bar widget. */
    private void click(String id) {
        StatusBarWidget widget = ((WindowManagerImpl) WindowManager.getInstance()).getStatusBar(project).widgets.get(id);
        if (widget == null || widget.getPresentation() == null || widget.getPresentation().getClickConsumer() == null) {
            System.out.println("[host] no status bar widget to click: " + id);
            return;
        }
        System.out.println("[host] clicked status bar widget: " + id);
        widget.getPresentation().getClickConsumer().consume(null);
    }

    /** A copy in the editor sets the IDE's clipboard; a paste hands the pasted content to the copy-paste post-processors. */
    private void copyOrPaste(boolean copy, String text) {
        StringSelection selection = text.isEmpty() ? null : new StringSelection(text);
        if (copy) {
            CopyPasteManager.getInstance().setContents(selection);
            System.out.println("[host] copied " + text.length() + " characters");
            return;
        }
        Transferable content = selection != null ? selection : CopyPasteManager.getInstance().getContents();
        if (content == null) {
            System.out.println("[host] nothing to paste");
            return;
        }
        System.out.println("[host] pasted");
        for (CopyPastePostProcessor<?> processor : ExtensionPointName.<CopyPastePostProcessor<?>>create("com.intellij.copyPastePostProcessor").getExtensionList()) {
            processor.extractTransferableData(content);
        }
    }

    /** Clicks the action of that text on the newest notification that shows one. */
    private void clickNotificationAction(String text) {
        List<com.intellij.notification.Notification> shown = com.intellij.notification.Notification.shown();
        for (int i = shown.size() - 1; i >= 0; i--) {
            for (AnAction action : shown.get(i).getActions()) {
                if (text.equals(action.getTemplatePresentation().getText())) {
                    System.out.println("[host] notification action: " + text);
                    AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "Notification", id -> null);
                    if (action instanceof com.intellij.notification.NotificationAction) {
                        ((com.intellij.notification.NotificationAction) action).actionPerformed(event, shown.get(i));
                    } else {
                        action.actionPerformed(event);
                    }
                    return;
                }
            }
        }
        System.out.println("[host] no notification action " + text);
    }

    private void showSettings(Class<?> type) {
        String className = type.getName();
        if (!configurables.contains(className)) {
            System.out.println("[host] no settings page " + className);
            return;
        }
        Configurable configurable = (Configurable) newInstance(className);
        System.out.println("[host] settings page: " + configurable.getDisplayName());
        Component component = configurable.createComponent();
        configurable.reset();
        printTexts(component, "  ");
    }

    /** Prints what a tool window's tabs show. */
    static void printContents(ToolWindowImpl window) {
        for (Content content : window.getContentManager().getContents()) {
            System.out.println("[tool window " + window.getId() + "] tab: " + content.getDisplayName());
            printTexts(content.getComponent(), "  ");
        }
    }

    static void printTexts(Component component, String indent) {
        if (component == null || !component.isVisible()) {
            return;
        }
        String text = shownText(component);
        if (text != null && !text.isEmpty()) {
            System.out.println(indent + text);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                printTexts(child, indent);
            }
        }
    }

    /** The text a label, button or text component shows, without its HTML; null for other components. */
    private static String shownText(Component component) {
        String text = component instanceof JLabel ? ((JLabel) component).getText()
                : component instanceof AbstractButton ? ((AbstractButton) component).getText()
                : component instanceof JTextComponent ? ((JTextComponent) component).getText() : null;
        return text == null ? null : text.replaceAll("(?s)<head>.*?</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    private void registerPlugin(URL descriptor) throws Exception {
        String url = descriptor.toString();
        String root = url.substring(0, url.length() - "META-INF/plugin.xml".length());
        // the plug-in's classes may stand apart from its resources (a classes folder in a build)
        URL location = !extensions.isEmpty() ? classFor((String) extensions.get(0)[1]).getProtectionDomain().getCodeSource().getLocation()
                : root.startsWith("jar:") ? new URL(root.substring(4, root.length() - 2)) : new URL(root);
        PluginManagerCore.register(new IdeaPluginDescriptor() {
            @Override
            public PluginId getPluginId() {
                return PluginId.getId(pluginId);
            }

            @Override
            public String getName() {
                return pluginName;
            }

            @Override
            public String getVersion() {
                return pluginVersion;
            }

            @Override
            public boolean isEnabled() {
                return !PluginManagerCore.isDisabled(pluginId);
            }

            @Override
            public File getPath() {
                return new File(location.getPath());
            }

            @Override
            public ClassLoader getPluginClassLoader() {
                return Launcher.class.getClassLoader();
            }
        }, location);
    }

    /** The stand-in holds the bundled plug-ins' APIs: each one depended on is loaded, with its language. */
    private void registerBundledPlugin(String id) throws Exception {
        if (BUNDLED_LANGUAGES.containsKey(id)) {
            Class.forName(BUNDLED_LANGUAGES.get(id), true, Launcher.class.getClassLoader());
        }
        PluginManagerCore.register(new IdeaPluginDescriptor() {
            @Override
            public PluginId getPluginId() {
                return PluginId.getId(id);
            }

            @Override
            public String getName() {
                return id;
            }

            @Override
            public String getVersion() {
                return "bundled";
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public File getPath() {
                return null;
            }

            @Override
            public ClassLoader getPluginClassLoader() {
                return Launcher.class.getClassLoader();
            }
        }, Launcher.class.getProtectionDomain().getCodeSource().getLocation());
    }

    private void registerActions() {
        ActionManager manager = ActionManager.getInstance();
        for (String[] action : actions) {
            // {id, class or null for a plain group, group to add to or null}
            AnAction instance = action[1] == null ? new DefaultActionGroup() : (AnAction) newInstance(action[1]);
            manager.registerAction(action[0], instance);
        }
        for (String[] action : actions) {
            if (action[2] != null && manager.getAction(action[2]) instanceof DefaultActionGroup) {
                ((DefaultActionGroup) manager.getAction(action[2])).add(manager.getAction(action[0]));
            }
        }
    }

    private void subscribe(ComponentContainerImpl owner, String[] listener) {
        Class<?> topicClass = classFor(listener[1]);
        for (Field field : topicClass.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof Topic
                        && ((Topic<?>) field.get(null)).getListenerClass() == topicClass) {
                    @SuppressWarnings("unchecked") Topic<Object> topic = (Topic<Object>) field.get(null);
                    owner.getMessageBus().connect().subscribe(topic, newInstance(listener[0]));
                    return;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void read(URL descriptor) throws Exception {
        Element root;
        try (InputStream in = descriptor.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        for (Element element : children(root)) {
            switch (element.getTagName()) {
                case "id":
                    pluginId = element.getTextContent().trim();
                    break;
                case "name":
                    pluginName = element.getTextContent().trim();
                    break;
                case "version":
                    pluginVersion = element.getTextContent().trim();
                    break;
                case "depends":
                    // every platform part the plug-in asks for is in the stand-in, so optional configs load too
                    if (!element.getAttribute("config-file").isEmpty()) {
                        optionalDependencies.add(element.getTextContent().trim());
                        read(new URL(descriptor, element.getAttribute("config-file")));
                    }
                    break;
                case "extensions":
                    readExtensions(element, element.getAttribute("defaultExtensionNs"));
                    break;
                case "applicationListeners":
                case "projectListeners":
                    for (Element listener : children(element)) {
                        (element.getTagName().startsWith("app") ? appListeners : projectListeners)
                                .add(new String[]{listener.getAttribute("class"), listener.getAttribute("topic")});
                    }
                    break;
                case "actions":
                    readActions(element, null);
                    break;
                default:
            }
        }
    }

    private void readExtensions(Element extensionsElement, String namespace) {
        for (Element element : children(extensionsElement)) {
            String tag = element.getTagName();
            switch (tag) {
                case "applicationService":
                case "projectService":
                    String implementation = element.getAttribute("serviceImplementation");
                    String key = element.getAttribute("serviceInterface").isEmpty() ? implementation : element.getAttribute("serviceInterface");
                    (tag.equals("applicationService") ? appServices : projectServices).put(key, implementation);
                    break;
                case "toolWindow":
                    toolWindows.put(element.getAttribute("id"), element.getAttribute("factoryClass"));
                    break;
                case "applicationConfigurable":
                case "projectConfigurable":
                    configurables.add(element.getAttribute("instance"));
                    break;
                default:
                    for (String attribute : new String[]{"implementation", "implementationClass", "instance", "factoryClass"}) {
                        if (!element.getAttribute(attribute).isEmpty()) {
                            extensions.add(new Object[]{namespace + "." + tag, element.getAttribute(attribute)});
                            break;
                        }
                    }
            }
        }
    }

    private void readActions(Element parent, String group) {
        for (Element element : children(parent)) {
            String groupToAdd = group;
            for (Element add : children(element)) {
                if (add.getTagName().equals("add-to-group")) {
                    groupToAdd = add.getAttribute("group-id");
                }
            }
            if (element.getTagName().equals("action")) {
                actions.add(new String[]{element.getAttribute("id"), element.getAttribute("class"), groupToAdd});
            } else if (element.getTagName().equals("group")) {
                String type = element.getAttribute("class");
                actions.add(new String[]{element.getAttribute("id"), type.isEmpty() ? null : type, groupToAdd});
                readActions(element, element.getAttribute("id"));
            }
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class not found: " + name, e);
        }
    }

    private static Object newInstance(String className) {
        try {
            java.lang.reflect.Constructor<?> constructor = classFor(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    interface EdtTask {
        void run() throws Exception;
    }

    /** Runs a host step on the UI thread, as the IDE does, and waits for it. */
    private static void onEdt(EdtTask task) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
