/*
 * Builds a project tool window that lists code search results above a viewer editor that previews
 * the selected one. Results arrive through updateObrolinWindow, which sets the search term and
 * fills the list with user snippets followed by scenarios. Selecting an entry by click or Enter
 * loads it into the preview through EditorUpdaterTask under a write action, and a double click
 * opens it in the browser. The toolbar holds copy, go-to, box-limit and contextual toggles, the
 * search field and a login toggle, and the list's popup menu reuses the first group. The preview
 * editor is created in setupUI and released in dispose.
 */
package com.obrolin.intellij.view;

import com.obrolin.intellij.actions.ObrolinContextualToggle;
import com.obrolin.intellij.actions.ObrolinLoginToggle;
import com.obrolin.intellij.actions.ObrolinSearchBoxToggle;
import com.obrolin.intellij.actions.ObrolinSearchFieldHandler;
import com.obrolin.intellij.actions.CopySnippetAction;
import com.obrolin.intellij.actions.GotoObrolinAction;
import com.obrolin.intellij.actions.GotoOriginAction;
import com.obrolin.intellij.tasks.EditorUpdaterTask;
import com.obrolin.intellij.utils.BrowserUtils;
import com.obrolin.intellij.lean.utils.EditorUtils;
import com.obrolin.service.client.SearchResults;
import com.obrolin.service.model.CodeFragment;
import com.obrolin.service.model.Scenario;
import com.obrolin.service.model.Snippet;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseEventArea;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.keymap.KeymapManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.EditorPopupHandler;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinCodeFragmentView extends SimpleToolWindowPanel implements Disposable {

  /**
   * A proportion of 1 gives the list the whole splitter and hides the preview. The first selection
   * drops it to 0.6, leaving 40% for the editor.
   */
  private static final float INITIAL_PROPORTION = 1f;
  private static final float CLICKED_PROPORTION = 0.6f;
  private static final String EMPTY_TERM = "";

  /**
   * True only for Snippet entries, so a filter built on it drops scenarios from the list.
   */
  public static final Condition BOX_ONLY = new Condition() {
    @Override
    public boolean value(Object o) {
      return o instanceof Snippet;
    }
  };

  private final Project project;

  private final ToolWindowManager toolWindowManager;
  private final KeymapManager keymapManager;
  private final String extension;

  /**
   * One instance is shared by the title toolbar and EditorUpdaterTask, which lets the task show or
   * hide it for the fragment on display.
   */
  private final AnActionButton gotoOriginAction = new GotoOriginAction();

  private JBSplitter splitView;
  @Nullable private Editor editor;
  private JLabel editorTitle;
  private Document document;
  private EditorListView listView;
  private ObrolinSearchFieldHandler searchAction;
  private RoundSearchTextField searchTerm;
  /**
   * Supplies fresh or wrapped list models and holds the filter set through setListFilter, so every
   * model the list gets passes through here.
   */
  private final ObrolinCodeFragmentModel cfModel;

  private ObrolinCodeFragmentView(ToolWindowManager toolWindowManager,
                                 KeymapManager keymapManager,
                                 Project project,
                                 String fileExtension) {
    super(true, true);
    this.toolWindowManager = toolWindowManager;
    this.keymapManager = keymapManager;
    this.project = project;
    this.extension = fileExtension;

    cfModel = new ObrolinCodeFragmentModel();

    setupUI();
  }

  private ObrolinCodeFragmentView(ToolWindowManager toolWindowManager,
                                 KeymapManager keymapManager,
                                 Project project) {
    // The extension picks the file type whose highlighting the preview editor uses. This
    // constructor defaults it to Java.
    this(toolWindowManager, keymapManager, project, "java");
  }

  public static ObrolinCodeFragmentView getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, ObrolinCodeFragmentView.class);
  }

  /**
   * May be called from any thread. The work moves to the event thread and runs under a write
   * action. The term is set before the content is replaced.
   */
  public static void updateObrolinWindow(final String term, @NotNull final Project project, @NotNull final SearchResults items) {
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            ObrolinCodeFragmentView cv = getInstance(project);
            assert cv != null;
            cv.setSearchTerm(term);
            cv.setContent(items);
          }
        });
      }
    });
  }

  /**
   * Unlike updateObrolinWindow, this runs the write action directly, so it must be called on the
   * event thread. It empties the list and search term, then the preview, then the title.
   */
  public static void clearObrolinWindow(final @NotNull Project project) {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        ObrolinCodeFragmentView cv = getInstance(project);
        assert cv != null;
        cv.clearList();
        cv.clearContent();
        cv.clearTitle();
      }
    });
  }

  private void handleListSelection(int index) {
    // Negative indexes come from locationToIndex or getSelectedIndex when the list is empty or
    // nothing is selected, and are ignored.
    if (index < 0) return;
    CodeFragment frag = (CodeFragment) listView.getModel().getElementAt(index);
    // The exact float comparison holds because the proportion is only ever set from these
    // constants. Once the user drags the divider away from 1, it is left alone.
    if (splitView.getProportion() == INITIAL_PROPORTION) splitView.setProportion(CLICKED_PROPORTION);

    updateEditorDocument(frag);
  }

  private void setupUI() {
    // A vertical splitter puts the list above the editor panel, starting with the list at full
    // height.
    splitView = new JBSplitter(true, INITIAL_PROPORTION);

    searchTerm = new RoundSearchTextField();
    searchAction = new ObrolinSearchFieldHandler();
    // listView, searchTerm and searchAction must exist before installListActions and
    // createTitlePanel, which attach actions and the search box to them.
    listView = new EditorListView(project, cfModel.getFreshListModel());

    Editor defaultEditor = EditorUtils.getProjectEditor(project);

    listView.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(@NotNull MouseEvent evt) {
        JList list = (JList)evt.getSource();
        // Swing sends a double click as two events, click count 1 then 2. A double click therefore
        // first previews the entry, then opens it in the browser.
        if (evt.getClickCount() == 1) {
          int index = list.locationToIndex(evt.getPoint());
          handleListSelection(index);
        }

        if (evt.getClickCount() == 2) {
          int index = list.locationToIndex(evt.getPoint());
          if (index < 0) return;
          CodeFragment s = (CodeFragment) list.getModel().getElementAt(index);
          BrowserUtils.openBrowserAtCodeFragment(s);
        }
     }
    });

    listView.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(@NotNull KeyEvent e) {
        if( e.getKeyCode() == KeyEvent.VK_ENTER ) {
          JList list = (JList)e.getSource();
          // Enter acts on the current keyboard selection, so it previews without changing the
          // splitter any differently from a single click.
          int index = list.getSelectedIndex();
          handleListSelection(index);
        }
      }
    });

    installListActions(listView);

    JBScrollPane scrollableList = new JBScrollPane(listView);

    JPanel titlePanel = createTitlePanel();

    EditorFactory editorFactory = EditorFactory.getInstance();
    document = editorFactory.createDocument("");
    // The last argument makes the editor a viewer over the empty document created just above. The
    // document is then refilled for each selected fragment.
    editor = editorFactory.createEditor(document, project, FileTypeManager.getInstance().getFileTypeByExtension(extension), true);
    assert editor != null;
    editor.addEditorMouseListener(new MyEditorMouseListener());

    // Only the font size is copied from the project editor. The preview keeps its own scheme
    // otherwise.
    if (defaultEditor != null) {
      int defaultFontSize = defaultEditor.getColorsScheme().getEditorFontSize();
      editor.getColorsScheme().setEditorFontSize(defaultFontSize);
    }

    JPanel editorWithTitle = new JPanel();
    editorWithTitle.setLayout(new BoxLayout(editorWithTitle, BoxLayout.Y_AXIS));
    editorWithTitle.setBackground(UIUtil.getLabelBackground());

    // 4-pixel gaps sit above and below the title row, between it and the editor.
    Component rigidArea = Box.createRigidArea(new Dimension(0, 4));

    editorWithTitle.add(rigidArea);
    editorWithTitle.add(titlePanel);
    editorWithTitle.add(Box.createRigidArea(new Dimension(0, 4)));
    editorWithTitle.add(editor.getComponent());
    editorWithTitle.revalidate();

    splitView.setFirstComponent(scrollableList);
    splitView.setSecondComponent(editorWithTitle);

    add(splitView);
  }

  @NotNull
  private JPanel createTitlePanel() {
    JPanel titlePanel = new JPanel();
    titlePanel.setBorder(BorderFactory.createEmptyBorder());
    titlePanel.setBackground(UIUtil.getLabelBackground());
    titlePanel.setLayout(new FlowLayout());
    editorTitle = new JLabel(EMPTY_TERM);
    editorTitle.setVerticalAlignment(SwingConstants.CENTER);

    DefaultActionGroup group = new DefaultActionGroup();
    group.add(gotoOriginAction);

    // The go-to-origin button takes its context from the list, so it acts on the list's selected
    // entry.
    gotoOriginAction.setContextComponent(listView);

    ActionManager actionManager = ActionManager.getInstance();
    ActionToolbar actionToolBar = actionManager.createActionToolbar("Obrolin", group, true);
    actionToolBar.getComponent().setBackground(UIUtil.getLabelBackground());
    // Hidden until a fragment is shown. clearTitle hides it again.
    gotoOriginAction.setVisible(false);

    titlePanel.add(editorTitle);
    titlePanel.add(actionToolBar.getComponent());
    return titlePanel;
  }

  private void installListActions(JBList listView) {
    DefaultActionGroup group = new DefaultActionGroup();

    AnActionButton copyAction = new CopySnippetAction();
    AnActionButton gotoAction= new GotoObrolinAction();
    ToggleAction limitToBox = new ObrolinSearchBoxToggle(this);
    ToggleAction contextualSearch = new ObrolinContextualToggle(this);
    ObrolinLoginToggle loginToggle = new ObrolinLoginToggle(this);
    // Login is attempted once, while the toolbar is being built.
    loginToggle.attemptLogin();

    copyAction.setContextComponent(listView);
    gotoAction.setContextComponent(listView);

    group.addSeparator();
    group.add(copyAction);
    group.add(gotoAction);
    group.addSeparator();
    group.add(limitToBox);
    group.add(contextualSearch);

    ActionManager actionManager = ActionManager.getInstance();
    ActionToolbar actionToolBar = actionManager.createActionToolbar("Obrolin", group, true);

    DefaultActionGroup loginGroup = new DefaultActionGroup();
    ActionToolbar loginBar = actionManager.createActionToolbar("Login", loginGroup, true);
    loginGroup.addSeparator();
    loginGroup.add(loginToggle);
    loginToggle.setContextComponent(listView);

    JPanel buttonsPanel = new JPanel(new BorderLayout());
    // "Before" and "After" are BorderLayout's line-begin and line-end constraints. Actions sit at
    // the start, the search field in the center and the login bar at the end.
    buttonsPanel.add(actionToolBar.getComponent(), "Before");
    installSearchBox(buttonsPanel);

    buttonsPanel.add(loginBar.getComponent(), "After");

    setToolbar(buttonsPanel);

    // The same group backs both the toolbar and the list's right-click menu, so the two offer the
    // same actions.
    PopupHandler.installPopupHandler(listView, group, "Obrolin", actionManager);
  }

  private class GotoObrolinHomeListener implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      BrowserUtils.openBrowserAtURL("https://www.obrolin.com");
    }
  }


  private void installSearchBox(@NotNull JPanel panel) {
    searchAction.setSearchField(searchTerm);
    searchAction.initSearchField(searchTerm);
    searchAction.initSearchFieldKeyListener(searchTerm);
    // The handler is given the field first, then its setup and key listener, and finally refreshes
    // the list.
    searchAction.updateListComponent();
    panel.add(searchTerm, BorderLayout.CENTER);
  }

  private void installEditorActions(@NotNull Editor editor) {
    DefaultActionGroup group = new DefaultActionGroup();


    PopupHandler.installPopupHandler(editor.getComponent(), group, "ObrolinViewEditor", ActionManager.getInstance());
  }

  private void updateEditorDocument(CodeFragment frag) {
    // Replacing the document text needs a write action. The task gets the title label, action,
    // editor and document so it can update them all for the fragment.
    ApplicationManager.getApplication().runWriteAction(
      new EditorUpdaterTask(
          editorTitle,
          gotoOriginAction,
          editor,
          document,
          frag
      ));
    }

  private void clearList() {
    // setContent already empties the document and title as well as the list.
    setSearchTerm(EMPTY_TERM);
    setContent(SearchResults.EMPTY);
  }

  private void clearTitle() {
    editorTitle.setText(EMPTY_TERM);
    gotoOriginAction.setVisible(false);
  }

  private void clearContent() {
    listView.setModel(cfModel.getFreshListModel());
    // Changing the document needs a write action. clearContent is only called from
    // clearObrolinWindow, which provides one.
    document.setText(EMPTY_TERM);
    searchTerm.setText(EMPTY_TERM);
  }

  public String getSearchTerm() {
    return this.searchTerm.getText();
  }

  public void setSearchTerm(String term) {
    // Actions are switched off while the field is set in code and back on afterward, so the
    // handler's actions are not live during the change.
    searchAction.disableActions();
    searchTerm.setText(term);
    searchAction.enableActions();
  }

  /**
   * Callers must hold a write action, since the document is emptied. Snippets come first, then
   * scenarios: 2 snippets and 3 scenarios give indexes 0 to 1 and 2 to 4.
   */
  public void setContent(@NotNull SearchResults items) {
    DefaultListModel model = new DefaultListModel();
    for (Snippet s : items.userSnippets) {
      model.addElement(s);
    }
    for (Scenario s : items.scenarios) {
      model.addElement(s);
    }
    // The raw model is passed through cfModel, which holds the current list filter, before the
    // list shows it.
    listView.setModel(cfModel.getModelFor(model));
    document.setText(EMPTY_TERM);
    clearTitle();
  }

  /**
   * Shows a popup with only the editor Copy action on right click in the text area. Clicks in the
   * gutter or on events already consumed are ignored.
   */
  private static final class MyEditorMouseListener extends EditorPopupHandler {
    public void invokePopup(final @NotNull EditorMouseEvent event) {
      if (!event.isConsumed() && event.getArea() == EditorMouseEventArea.EDITING_AREA) {

        DefaultActionGroup group = new DefaultActionGroup();
        group.add(ActionManager.getInstance().getAction("EditorCopy"));

        final ActionPopupMenu popupMenu = ActionManager.getInstance().createActionPopupMenu(ObrolinPlaces.EDITOR_POPUP, group);
        MouseEvent e = event.getMouseEvent();
        final Component c = e.getComponent();
        // The menu is shown only if the source component is on screen, but the event is consumed
        // either way so other handlers skip it.
        if (c != null && c.isShowing()) {
          popupMenu.getComponent().show(c, e.getX(), e.getY());
        }
        e.consume();
      }
    }
  }

  /**
   * Releases the editor created in setupUI. Nulling the field makes a second dispose do nothing.
   */
  public void dispose() {
    if (editor != null) {
      final EditorFactory editorFactory = EditorFactory.getInstance();
      editorFactory.releaseEditor(editor);
      editor = null;
    }
  }

  /**
   * Each of these sets the text the list shows when it has no entries.
   */
  public void invalidTokenMessage() {
    listView.setEmptyText("invalid authorization token, please retry to obtain a valid token from Obrolin.");
  }

  public void showSearchingMessage() {
    listView.setEmptyText("Searching Obrolin...");
  }

  public void hideSearchingMessage() {
    listView.setEmptyText("Nothing to show");
  }

  public void setListFilter(Condition condition) {
    cfModel.setListFilter(condition);
  }

}
