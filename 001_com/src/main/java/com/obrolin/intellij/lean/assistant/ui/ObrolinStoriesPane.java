/*
 * Shows code-example stories for the project's current search in a side panel, along with the
 * active search criteria, suggested terms and popular methods of a class. Message bus
 * notifications for a search starting, a search completing and popular methods arriving update the
 * cached fields and queue updateUI on the event dispatch thread. updateUI works out one of three
 * states from the project's search state and the cached stories, then rebuilds every table model
 * for that state. Subscriptions are opened in onContentDisplayed and closed in onContentRemoved,
 * so the first must run before the second. Hovering over the stories table sends statistics at
 * most once per search, and once per story.
 */
package com.obrolin.intellij.lean.assistant.ui;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.model.Stories;
import com.obrolin.intellij.common.model.Story;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.intellij.common.requests.StoriesPayload;
import com.obrolin.intellij.common.search.SearchInitiatedNotifier;
import com.obrolin.intellij.common.search.StoriesFilter;
import com.obrolin.intellij.common.ui.INotifiableContent;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.actions.ObrolinSearchActionPerformer;
import com.obrolin.intellij.lean.assistant.actions.OpenObrolinSearchAction;
import com.obrolin.intellij.lean.assistant.model.PopularMethods;
import com.obrolin.intellij.lean.assistant.search.PopularMethodsRequestCompletedNotifier;
import com.obrolin.intellij.lean.assistant.actions.PopularItemsPerformer;
import com.obrolin.intellij.lean.assistant.actions.PopularMethodsPerformer;
import com.obrolin.intellij.lean.assistant.search.SearchCompleteNotifier;
import com.google.common.base.Strings;
import com.intellij.ide.DataManager;
import com.intellij.ide.IdeTooltip;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.StatusText;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the Swing form built by $$$setupUI$$$ and keeps the last stories and popular methods
 * received. The per-project search builder and search state are read fresh from
 * ObrolinSearchActionPerformer each time the panel is redrawn.
 */
public class ObrolinStoriesPane implements INotifiableContent {
    /**
     * Computed by calculateState: EMPTY when there is no usable search, LOADING while a search is
     * only initiated, and LOADED for any other active search.
     */
    public enum ObrolinStoriesPaneState {
        EMPTY,
        LOADING,
        LOADED
    }

    /**
     * Resolved once, when the class loads, so a keymap change made later is not reflected in the
     * empty-state hint that embeds it.
     */
    public static final String SEARCH_CURRENT_SHORTCUT = KeymapUtil.getFirstKeyboardShortcutText("ObrolinLeanSearchCrossRefAction");
    @SuppressWarnings("WeakerAccess")
    public static final String IDE_SIDEPANEL_SOURCE = "IDE_sidepanel";
    private final Project project;
    private Editor editor;
    /**
     * Makes sure the "hover-stories" statistic is sent only once per search; newSearchInitiated
     * resets it.
     */
    private boolean enteredOnCurrentSearch;
    private boolean exitedOnCurrentSearch;
    private IdeTooltip tooltip;

    /**
     * Tracks the stories hovered by the developer for the current search.
     */
    private HashSet<Story> visitedStories;

    private JPanel contentPane;
    private JScrollPane storiesListScrollPane;

    private LinkLabel openInWebLinkLabel;
    private JBTable resultsForTable;
    private JBTable storiesTable;

    private JButton addSearchTermButton;
    private JLabel resultsForLabel;
    private JButton searchFromScratchButton;
    private JPanel bottomPane;
    private JPanel topPane;
    private JBTable predictionsTable;
    private JLabel predictionsLabel;
    private JLabel popularMethodsLabel;
    private JBTable popularMethodsTable;

    /**
     * Last stories delivered by searchComplete. A new search does not clear it, so calculateState
     * may still see the previous search's result while the next one loads.
     */
    private Stories currentStories;
    /**
     * Last popular methods delivered; like currentStories, this is not cleared when a new search
     * starts.
     */
    private PopularMethods currentPopularMethods;
    /**
     * Null until onContentDisplayed connects; replaced on each display and disconnected in
     * onContentRemoved.
     */
    private MessageBusConnection messageBusConnection;

    @SuppressWarnings("WeakerAccess")
    public ObrolinStoriesPane(@NotNull Project project) {
        // Must come first: it creates every component that the lines below configure, so those
        // fields would be null without it.
        $$$setupUI$$$();
        visitedStories = new HashSet<>();
        this.project = project;
        // Stays hidden until updateUI reaches LOADING or a successful LOADED state.
        openInWebLinkLabel.setVisible(false);
        // The same renderer instance is registered as both renderer and editor for the Criterion
        // column class. The factory builds a fresh cell for each criterion value.
        final InteractableCellRenderer<StoriesPayload.Criterion, ObrolinCriterionTableCell> criteriaRenderer = new InteractableCellRenderer<>((criterion, isSelected) -> new ObrolinCriterionTableCell(criterion, project), 0);

        // criterionTable setup
        resultsForTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // JTable finds the renderer by column class, and criteriaTableModel builds its model with
        // Criterion.class, so these defaults are the ones used.
        resultsForTable.setDefaultRenderer(StoriesPayload.Criterion.class, criteriaRenderer);
        resultsForTable.setDefaultEditor(StoriesPayload.Criterion.class, criteriaRenderer);
        resultsForTable.setRequestFocusEnabled(true);
        // Switches off JBTable's expanded popup for cells that are wider than their column.
        resultsForTable.getExpandableItemsHandler().setEnabled(false);
        resultsForTable.setIntercellSpacing(new Dimension(5, 0));
        // Matching the content pane's background makes the table blend in with the panel instead
        // of looking like a grid.
        resultsForTable.setBackground(getContentPane().getBackground());

        // predictions setup
        final InteractableCellRenderer<Story.Prediction, ObrolinPredictionTableCell> predictionsCellRenderer = new InteractableCellRenderer<>((prediction, isSelected) -> new ObrolinPredictionTableCell(prediction, project), 0);
        predictionsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        predictionsTable.setDefaultRenderer(Story.Prediction.class, predictionsCellRenderer);
        predictionsTable.setDefaultEditor(Story.Prediction.class, predictionsCellRenderer);
        predictionsTable.setRequestFocusEnabled(true);
        predictionsTable.getExpandableItemsHandler().setEnabled(false);
        predictionsTable.setIntercellSpacing(new Dimension(5, 0));
        predictionsTable.setBackground(getContentPane().getBackground());


        // popular methods setup
        final InteractableCellRenderer<PopularMethods.PopularMethod, ObrolinPopularMethodTableCell> popularMethodsCellRenderer = new InteractableCellRenderer<>((popularMethod, isSelected) -> new ObrolinPopularMethodTableCell(popularMethod, project), 0);
        popularMethodsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        popularMethodsTable.setDefaultRenderer(PopularMethods.PopularMethod.class, popularMethodsCellRenderer);
        popularMethodsTable.setDefaultEditor(PopularMethods.PopularMethod.class, popularMethodsCellRenderer);
        popularMethodsTable.setRequestFocusEnabled(true);
        popularMethodsTable.getExpandableItemsHandler().setEnabled(false);
        popularMethodsTable.setIntercellSpacing(new Dimension(5, 0));
        popularMethodsTable.setBackground(getContentPane().getBackground());


        // The builder is looked up each time a cell is built, so every rendered story gets the
        // builder that is current at render time, which may be null.
        final InteractableCellRenderer<Story, ObrolinStoriesTableCell> storiesRenderer = new InteractableCellRenderer<>((story, isSelected) -> {
            final StoriesEventBuilder builderForProject = ObrolinSearchActionPerformer.getBuilderForProject(project);
            return new ObrolinStoriesTableCell(story, project, isSelected, builderForProject);
        }, 1);
        storiesTable.setDefaultRenderer(Story.class, storiesRenderer);
        storiesTable.setDefaultEditor(Story.class, storiesRenderer);
        // A headerless, gridless table; the 10-pixel right border mirrors the scroll pane's
        // 10-pixel left border set below.
        storiesTable.setTableHeader(null);
        storiesTable.setShowGrid(false);
        storiesTable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        storiesTable.setRequestFocusEnabled(false);
        storiesTable.getExpandableItemsHandler().setEnabled(false);

        // Only mouseEntered is handled, and it fires when the pointer enters the table. The story
        // counted is therefore the row under the pointer at that moment.
        storiesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                final StoriesEventBuilder builderForProject = ObrolinSearchActionPerformer.getBuilderForProject(project);
                // The flag is set even when there is no builder, so a search entered without a
                // builder never sends "hover-stories" afterwards.
                if (!enteredOnCurrentSearch) { // just trigger this once
                    enteredOnCurrentSearch = true;
                    if (builderForProject != null) {
                        AssistantBridge.instance().buildStatisticsRequest("hover-stories", "hover-stories", project).withStories(builderForProject.getPayload()).asStringAsync();
                    }
                }
                final Story story = storyForMouseEvent(e);
                if (story != null) {
                    // visitedStories is a HashSet, so Story's equals and hashCode decide whether
                    // two stories count as the same visit within one search.
                    if (!visitedStories.contains(story) && builderForProject != null) {
                        // send analytics
                        AssistantBridge.instance().buildStatisticsRequest("hover-story", "hover-story", project).withStories(builderForProject.getPayload()).withStory(story.analyticsCopy()).asStringAsync();
                        visitedStories.add(story);
                    }
                }
            }
        });
        // First render, using whatever search state and builder exist when the pane is built.
        updateUI();

        openInWebLinkLabel.setIcon(null);
        // Clicking the link runs the builder's criteria query string through
        // JavaEventBuilders.executeQuery. When no builder exists, the click does nothing.
        openInWebLinkLabel.setListener((aSource, aLinkData) -> {
            final StoriesEventBuilder builderForProject;
            if ((builderForProject = ObrolinSearchActionPerformer.getBuilderForProject(project)) != null) {
                JavaEventBuilders.executeQuery(builderForProject.getCriteriaQueryString(), project);
            }
        }, null);

        storiesListScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        // One wheel or arrow step scrolls the stories list by 50 pixels.
        storiesListScrollPane.getVerticalScrollBar().setUnitIncrement(50);
        addSearchTermButton.addActionListener(e -> {
            // run the open-search action as if it was invoked from this pane
            final OpenObrolinSearchAction openSearchAction = new OpenObrolinSearchAction();
            // The event uses place "ADD_CRITERIA" and the data context of this pane's component.
            // The pre-update hook and update run before actionPerformed, so the action sees a
            // prepared presentation.
            final AnActionEvent actionEvent = AnActionEvent.
                    createFromAnAction(openSearchAction, null, "ADD_CRITERIA", DataManager.getInstance().getDataContext(getContentPane()));
            openSearchAction.beforeActionPerformedUpdate(actionEvent);
            openSearchAction.update(actionEvent);
            openSearchAction.actionPerformed(actionEvent);
        });
    }

    @Nullable
    private static Story storyForMouseEvent(MouseEvent event) {
        try {
            final JTable table = (JTable) event.getSource();
            final int row = table.rowAtPoint(event.getPoint());
            // rowAtPoint gives -1 when the point is below the last row or the table is empty.
            if (row == -1) {
                return null;
            }
            return (Story) table.getModel().getValueAt(row, 0); // always a single column
        } catch (RuntimeException ex) {
            ObrolinUtils.LOG.warn("Error while retrieving a story from mouse event " + event, ex);
            return null;
        }
    }

    /**
     * called when notified a new search was initiated
     */
    public void newSearchInitiated(@Nullable StoriesEventBuilder builder) {
        // Per-search hover tracking is reset before the redraw, so that events for the new search
        // are counted afresh.
        // updateUI touches Swing components, so it is queued on the event dispatch thread whatever
        // thread delivered the notification.
        ApplicationManager.getApplication().invokeLater(() -> {
            visitedStories.clear();
            enteredOnCurrentSearch = false;
            exitedOnCurrentSearch = false;
            updateUI();
        });
    }

    /**
     * called when notified a search has completed and the stories data is available
     */
    public void searchComplete(@Nullable StoriesEventBuilder builder, @NotNull Stories stories) {
        this.currentStories = stories;
        ApplicationManager.getApplication().invokeLater(this::updateUI);
    }

    /**
     * Private, but subscribed through a method reference in onContentDisplayed. Like
     * searchComplete, it caches the value and redraws later on the event dispatch thread.
     */
    private void popularMethodsRequestComplete(PopularMethods popularMethods) {
        this.currentPopularMethods = popularMethods;
        ApplicationManager.getApplication().invokeLater(this::updateUI);
    }

    private TableModel predictionsTableModel(List<Story.Prediction> predictions) {
        return new SingleDimensionalTableModel<>(predictions, Story.Prediction.class, true);
    }

    @SuppressWarnings("WeakerAccess")
    private AbstractTableModel criteriaTableModel(StoriesPayload.Criterion[] stories) {
        return new SingleDimensionalTableModel<>(Arrays.asList(stories), StoriesPayload.Criterion.class, true);
    }

    private TableModel popularMethodsTableModel(List<PopularMethods.PopularMethod> popularMethods) {
        return new SingleDimensionalTableModel<>(popularMethods, PopularMethods.PopularMethod.class, true);
    }

    @SuppressWarnings("WeakerAccess")
    private AbstractTableModel storiesTableModel(List<Story> stories) {
        return new SingleDimensionalTableModel<>(stories, Story.class, false);
    }

    @SuppressWarnings("WeakerAccess")
    private void updateUI() {
        final StoriesEventBuilder builderForProject = ObrolinSearchActionPerformer.getBuilderForProject(project);
        final ObrolinStoriesPaneState state = calculateState();
        // EMPTY clears every table and label. LOADING shows the criteria and empties the result
        // tables. LOADED fills the tables from the cached data.
        switch (state) {
            case EMPTY:
                openInWebLinkLabel.setVisible(false);
                addSearchTermButton.setText("Search");
                addSearchTermButton.setToolTipText("Search for any class or method to show relevant code examples. ");
                // The fallback is null, so if the secondary hint cannot be appended, only the
                // first line of text is shown.
                safelySetEmptyText(storiesTable, "New! 🎉 Add or remove search terms. ",
                        "Use \"Get relevant examples\" (" + SEARCH_CURRENT_SHORTCUT + ") to get started. ",
                        null
                );
                resultsForTable.setModel(criteriaTableModel(new StoriesPayload.Criterion[0]));
                storiesTable.setModel(storiesTableModel(Collections.emptyList()));
                predictionsTable.setModel(predictionsTableModel(Collections.emptyList()));
                popularMethodsTable.setModel(popularMethodsTableModel(Collections.emptyList()));

                predictionsLabel.setText("");
                resultsForLabel.setText("");
                popularMethodsLabel.setText("");
                // Blank empty texts mean the emptied predictions and popular-methods tables show
                // no placeholder text at all.
                popularMethodsTable.getEmptyText().setText("");
                predictionsTable.getEmptyText().setText("");

                break;
            case LOADING:
                // The criteria table shows the builder's current criteria while results load, and
                // the button switches from "Search" to "Add".
                openInWebLinkLabel.setVisible(true);
                resultsForLabel.setText("Loading results for:");
                resultsForTable.setModel(criteriaTableModel(builderForProject.getPayload().getCriteria()));
                addSearchTermButton.setText("Add");
                addSearchTermButton.setToolTipText("Add a criteria to the stories search query.");
                storiesTable.setModel(storiesTableModel(Collections.emptyList()));
                storiesTable.getEmptyText().setText("Loading java code snippets...");

                predictionsTable.setModel(predictionsTableModel(Collections.emptyList()));
                predictionsLabel.setText("");
                popularMethodsTable.setModel(popularMethodsTableModel(Collections.emptyList()));
                popularMethodsLabel.setText("");
                break;
            case LOADED:
                // This label changes even on failure. resultsForTable is only reset on success, so
                // after a failed load it keeps the criteria from the previous render.
                resultsForLabel.setText("Best code snippets for:");
                // On a missing or non-success result, only the empty text of the stories table
                // changes, to show the error.
                if (currentStories != null && currentStories.getResult() == Result.SUCCESS) {
                    openInWebLinkLabel.setVisible(true);
                    resultsForTable.setModel(criteriaTableModel(builderForProject.getPayload().getCriteria()));

                    // Without predictions, the predictions label and table are left as the
                    // previous render set them, which is empty when a LOADING render came first.
                    if (currentStories.hasPredictions()) {
                        predictionsLabel.setText("Try adding:");
                        predictionsTable.setModel(predictionsTableModel(currentStories.getPredictions()));
                    }
                    if (currentPopularMethods != null && currentPopularMethods.hasMembers()) {
                        String fqName = currentPopularMethods.getFullyQualifiedClassName();
                        // The short class name comes from the text after the last dot. For
                        // "java.util.List", lastIndexOf gives 9, the increment makes it 10, and
                        // substring(10) is "List". With no dot, -1 becomes 0 and the whole name is
                        // kept.
                        int lastDot = fqName.lastIndexOf('.');
                        if (++lastDot <= fqName.length()) {
                            fqName = fqName.substring(lastDot);
                        }
                        popularMethodsLabel.setToolTipText("Click to add these popular " + fqName + " methods to the search");
                        // Drops popular methods that are already in the search. A criterion
                        // matches when it is a METHOD criterion whose key equals the method's
                        // class name and whose extra equals the method name. Each member is
                        // checked against every criterion.
                        final List<PopularMethods.PopularMethod> filtered = currentPopularMethods.getMembers().stream()
                                .filter(m -> Arrays.stream(builderForProject.getPayload().getCriteria())
                                        .noneMatch(c -> {
                                            if (c.getCriterionType() == StoriesPayload.CriterionTypes.METHOD && c.getKey().equals(m.getFullyQualifiedClassName()) && c.getExtra().equals(m.getName())) {
                                                return true;
                                            }
                                            return false;
                                        }))
                                .collect(Collectors.toList());
                        // When every popular method is already a criterion, the label keeps its
                        // earlier text, but the table still gets the empty filtered model.
                        if (filtered.size() != 0) {
                            popularMethodsLabel.setText("Popular methods: ");
                        }
                        popularMethodsTable.setModel(popularMethodsTableModel(filtered));
                    }

                    // StoriesFilter decides which stories are listed. If it returns none, the
                    // stories table shows "No snippets found." instead.
                    final StoriesFilter storiesFilter = new StoriesFilter(currentStories);
                    final List<Story> filteredStories = storiesFilter.getFilteredStories();
                    final AbstractTableModel model = storiesTableModel(filteredStories);
                    storiesTable.setModel(model);
                    storiesTable.getEmptyText().setText("No snippets found. ");
                } else {
                    storiesTable.getEmptyText().setText("Error loading stories, please try again. ");
                }
                break;
        }

        // Pins the button height to 32 pixels while keeping the width returned by
        // getPreferredSize.
        Dimension preferredSize = addSearchTermButton.getPreferredSize();
        addSearchTermButton.setPreferredSize(new Dimension((int) preferredSize.getWidth(), 32));
    }

    /**
     * A non-EMPTY state needs a search state other than NONE, a builder with criteria, and no
     * cached stories or cached stories whose result is not IGNORED. Example: if state is INITIATED
     * and the last cached result was IGNORED, the state is EMPTY, because currentStories survives
     * into the new search.
     */
    private ObrolinStoriesPaneState calculateState() {
        final StoriesEventBuilder builderForProject = ObrolinSearchActionPerformer.getBuilderForProject(project);
        ObrolinSearchActionPerformer.ObrolinSearchState state;
        if ((state = ObrolinSearchActionPerformer.getSearchState(project)) != ObrolinSearchActionPerformer.ObrolinSearchState.NONE && builderForProject != null && builderForProject.hasCriteria() &&
                (currentStories == null || currentStories.getResult() != Result.IGNORED)) {
            if (state == ObrolinSearchActionPerformer.ObrolinSearchState.INITIATED) {
                return ObrolinStoriesPaneState.LOADING;
            }
            return ObrolinStoriesPaneState.LOADED;
        }
        return ObrolinStoriesPaneState.EMPTY;
    }

    /**
     * Looked up once when the class loads; null when StatusText has no public method with that
     * exact signature.
     */
    private static final Method appendSecondaryText;

    static {
        Method appendSecondaryText0;
        try {
            appendSecondaryText0 = StatusText.class.getMethod("appendSecondaryText", String.class, SimpleTextAttributes.class, ActionListener.class);
        } catch (Throwable e) {
            appendSecondaryText0 = null;
        }
        appendSecondaryText = appendSecondaryText0;

    }

    /**
     * The status text method that appends secondary text may not exist, so it is called through reflection when
     * present. If it can't be called, the fallback text (when given) is shown instead.
     */
    @SuppressWarnings("WeakerAccess")
    private void safelySetEmptyText(@NotNull final JBTable table, @NotNull final String text, @NotNull final String secondaryText, @Nullable final String fallback) {
        // setText replaces whatever text the table showed before. If the reflective call fails, a
        // non-empty fallback replaces the primary text entirely; otherwise the primary text stands
        // alone.
        final StatusText emptyText = table.getEmptyText();
        emptyText.setText(text);
        boolean methodWorked = false;
        if (appendSecondaryText != null) {
            try {
                // The null listener means the appended secondary text is not clickable.
                appendSecondaryText.invoke(emptyText, secondaryText, StatusText.DEFAULT_ATTRIBUTES, null);
                methodWorked = true;
            } catch (Throwable e) {
                // nothing
            }
        }
        if (!methodWorked && !Strings.isNullOrEmpty(fallback)) {
            emptyText.setText(fallback);
        }
    }

    public JPanel getContentPane() {
        return contentPane;
    }

    /**
     * Called from $$$setupUI$$$ before storiesTable is configured there, which is why the table is
     * not created inside that method.
     */
    private void createUIComponents() {
        // stories table without tooltips
        storiesTable = new JBTable() {
            @Override
            public String getToolTipText(@NotNull MouseEvent event) {
                // Returning null switches off tooltips for the whole stories table, whatever the
                // cell renderers set.
                return null;
            }
        };
    }

    @Override
    public void onContentRemoved() {
        // Requires an earlier onContentDisplayed; before that the connection is null.
        messageBusConnection.disconnect();
    }

    @Override
    public void onContentDisplayed() {
        // Each call opens a new connection bound to the project's message bus, and the three
        // method references become its listeners.
        messageBusConnection = project.getMessageBus().connect();
        messageBusConnection.subscribe(SearchCompleteNotifier.SEARCH_STORIES_COMPLETE, this::searchComplete);
        messageBusConnection.subscribe(SearchInitiatedNotifier.SEARCH_STORIES_INITIATED, this::newSearchInitiated);
        messageBusConnection.subscribe(PopularMethodsRequestCompletedNotifier.POPULAR_METHODS_REQUEST_COMPLETED, this::popularMethodsRequestComplete);
        // The performers send each search's popular methods and items requests, once per project.
        if (project.getUserData(PopularMethodsPerformer.KEY) == null) {
            project.putUserData(PopularMethodsPerformer.KEY, PopularMethodsPerformer.createInstance(project));
            PopularItemsPerformer.createInstance(project);
        }
    }

    /**
     * Builds the form's component tree, as generated by the IntelliJ IDEA GUI Designer.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // storiesTable has to exist before it is added to the scroll pane further down.
        createUIComponents();
        final JPanel panel1 = new JPanel();
        // A single GridBag column holds six rows: results label, criteria with the button,
        // predictions, popular methods, the stories scroll pane and the web link. The scroll
        // pane's weighty of 0.95 gives it most of the spare height.
        panel1.setLayout(new GridBagLayout());
        contentPane = panel1;
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(10, 10, 0, 10);
        panel1.add(panel2, gbc);
        resultsForLabel = new JLabel();
        // 2 is SwingConstants.LEFT for both the alignment and the text position.
        resultsForLabel.setHorizontalAlignment(2);
        resultsForLabel.setHorizontalTextPosition(2);
        resultsForLabel.setText("");
        panel2.add(resultsForLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        topPane = new JPanel();
        topPane.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.5;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 5, 0);
        panel1.add(topPane, gbc);
        resultsForTable = new JBTable();
        resultsForTable.setFillsViewportHeight(false);
        resultsForTable.setIntercellSpacing(new Dimension(0, 0));
        resultsForTable.setShowHorizontalLines(false);
        resultsForTable.setShowVerticalLines(false);
        resultsForTable.setUpdateSelectionOnSort(false);
        topPane.add(resultsForTable);
        addSearchTermButton = new JButton();
        addSearchTermButton.setActionCommand("Add");
        // 0 is SwingConstants.CENTER; the constructor later changes this button's text and tooltip
        // on every updateUI.
        addSearchTermButton.setHorizontalAlignment(0);
        addSearchTermButton.setHorizontalTextPosition(0);
        addSearchTermButton.setText("Add");
        addSearchTermButton.setToolTipText("Add a criteria to the stories search query. ");
        topPane.add(addSearchTermButton);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 10, 0, 0);
        panel1.add(panel3, gbc);
        predictionsLabel = new JLabel();
        predictionsLabel.setText("Try adding:");
        predictionsLabel.setToolTipText("Click to add these related APIs to the search");
        panel3.add(predictionsLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        predictionsTable = new JBTable();
        panel3.add(predictionsTable, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 10, 5, 0);
        panel1.add(panel4, gbc);
        popularMethodsLabel = new JLabel();
        popularMethodsLabel.setText("Popular methods:");
        panel4.add(popularMethodsLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        popularMethodsTable = new JBTable();
        panel4.add(popularMethodsTable, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        storiesListScrollPane = new JScrollPane();
        // 30 is ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED.
        storiesListScrollPane.setHorizontalScrollBarPolicy(30);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.weightx = 0.5;
        gbc.weighty = 0.95;
        gbc.fill = GridBagConstraints.BOTH;
        panel1.add(storiesListScrollPane, gbc);
        storiesTable.setShowHorizontalLines(false);
        storiesTable.setShowVerticalLines(false);
        storiesTable.setStriped(false);
        storiesListScrollPane.setViewportView(storiesTable);
        bottomPane = new JPanel();
        bottomPane.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 5, 0), -1, -1, false, false));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.weightx = 0.5;
        gbc.fill = GridBagConstraints.BOTH;
        panel1.add(bottomPane, gbc);
        // Created here with the default LinkLabel look; the constructor then removes its icon and
        // attaches the click listener.
        openInWebLinkLabel = new LinkLabel();
        openInWebLinkLabel.setText("Show results on Web ↗ ");
        bottomPane.add(openInWebLinkLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

}
