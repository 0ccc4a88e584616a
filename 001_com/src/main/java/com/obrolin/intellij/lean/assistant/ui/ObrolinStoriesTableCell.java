package com.obrolin.intellij.lean.assistant.ui;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.model.Story;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.intellij.common.requests.StoriesPayload;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.ide.IdeTooltip;
import com.intellij.ide.IdeTooltipManager;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.intellij.openapi.editor.impl.EditorFactoryImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.HintHint;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.panels.Wrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.Range;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.jetbrains.annotations.NotNull;

public class ObrolinStoriesTableCell implements ObrolinJBTableCell {
    private static final Cache<Story, Component> editorsCache = CacheBuilder.newBuilder().maximumSize(200).expireAfterWrite(24, TimeUnit.HOURS).build();
    private static final String GROUP_OBROLIN_STORY_CELL = "ObrolinStoryCellPopupMenu";

    @NotNull
    private final Project project;
    private final Story story;
    private final boolean editor;
    private final CaretListener analyticsCaretListener;
    private JComponent contentPane;
    private LinkLabel storyTitleLabel;
    private LinkLabel storyOriginLabel;
    private EditorTextField editorTextField;
    private JPanel headerPanel;
    private JScrollPane editorScrollPane;
    private JBLabel licenseLabel;
    private JPanel editorPanel;
    private MouseWheelListener bubblingMouseWheelListener;
    private boolean textMarkEventSent = false;
    private boolean showTooltipEventSent = false;
    private StoriesEventBuilder currentQuery;

    public ObrolinStoriesTableCell(Story story, @NotNull Project project, boolean editor, StoriesEventBuilder currentQuery) {
        this.story = story;
        this.project = project;
        this.editor = editor;
        this.currentQuery = currentQuery;
        $$$setupUI$$$();
        switch (story.getMeta().getMetaVoteData().getProvider()) {
            case SOF:
                storyTitleLabel.setIcon(ObrolinIcons.SOF_ICON);
                storyTitleLabel.setText(story.getHeaderTitle());
                storyOriginLabel.setText("view post");
                safelySetLicense();
                break;
            case MAVEN:
                storyTitleLabel.setIcon(ObrolinIcons.MAVEN_ICON);
                storyTitleLabel.setText(story.getOriginText());
                storyOriginLabel.setText("view source");
                safelySetLicense();
                break;
            case GITHUB:
                storyTitleLabel.setIcon(ObrolinIcons.GITHUB_ICON);
                storyTitleLabel.setText(story.getOriginText());
                storyOriginLabel.setText("view source");
                safelySetLicense();
                break;
            case PRIVATE:
                storyTitleLabel.setIcon(ObrolinIcons.getPrivateIcon());
                storyTitleLabel.setText(story.getHeaderTitle());
                storyOriginLabel.setText("view source");
                break;
            case OBROLIN:
                storyTitleLabel.setIcon(ObrolinIcons.OBROLIN_BLUE);
                storyTitleLabel.setText(story.getHeaderTitle());
                break;
        }

        storyTitleLabel.addMouseListener(new MouseListener() {
            @Override public void mouseClicked(MouseEvent e) {}
            @Override public void mousePressed(MouseEvent e) {}
            @Override public void mouseReleased(MouseEvent e) { showTooltip(e); }
            @Override public void mouseEntered(MouseEvent e) {}
            @Override public void mouseExited(MouseEvent e) {}
        });

        storyTitleLabel.setListener((aSource, aLinkData) -> {
            if (!(EventQueue.getCurrentEvent() instanceof MouseEvent)) {
                showTooltip(null);
            }
        }, null);

        storyOriginLabel.setIcon(null);
        storyOriginLabel.setListener((aSource, aLinkData) -> {
            BrowserUtils.openBrowserAtURL(story.getLinkUrl());
            AssistantBridge.instance().buildStatisticsRequest("open-story-source", "sidebar-source-link", project)
                    .withStory(story.analyticsCopy())
                    .asStringAsync();
        }, null);

        if (!editor) {
            editorScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }

        analyticsCaretListener = e -> {
            if (!textMarkEventSent && e.getMark() != e.getDot()) {
                AssistantBridge.instance().buildStatisticsRequest("story-text-mark", "sidebar-story-text-mark", project)
                        .withStory(story.analyticsCopy())
                        .asStringAsync();
                textMarkEventSent = true;
            }
        };
    }

    private void safelySetLicense() {
        try {
            licenseLabel.setText(cleanLicense(story.getMeta().getLicense()));
        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Error while setting license text for story " + story.analyticsCopy(), e);
        }
    }


    private static String cleanLicense(String license) {
        return ObjectCommonUtils.doIfNotNull(license, l -> l.replaceAll("^\"|\"$", ""));
    }

    private void showTooltip(MouseEvent mouseEvent) {
        //created fake mouseEvent to keep display coordinates for tooltip
        if (mouseEvent == null) {
            int xOnScreen = storyTitleLabel.getX() + storyTitleLabel.getWidth() / 2;
            int yOnScreen = storyTitleLabel.getY() + storyTitleLabel.getHeight() / 2;
            mouseEvent = new MouseEvent(storyTitleLabel, 42, System.currentTimeMillis(), 0, xOnScreen, yOnScreen, 1, true);
        }
        JLayeredPane layeredPane = UIUtil.getParentOfType(JLayeredPane.class, contentPane);
        JEditorPane editorPane = IdeTooltipManager.initPane(story.getTooltipText(), new HintHint(mouseEvent).setAwtTooltip(true), layeredPane);
        Wrapper wrapper = new Wrapper(editorPane);
        IdeTooltip ideTooltip = new IdeTooltip(contentPane, mouseEvent.getPoint(), wrapper, this) {
            @Override
            public int getShowDelay() {
                return 0; //instant tooltip
            }

            @Override
            public int getDismissDelay() {
                return 30 * 1000; //30 seconds delay to dismiss tooltip
            }
        }.setLayer(Balloon.Layer.top);
        IdeTooltipManager.getInstance().show(ideTooltip, true);
        if (!showTooltipEventSent) {
            AssistantBridge.instance().buildStatisticsRequest("show-story-tooltip", "sidebar-story-show-origin-tooltip", project)
                    .withStory(story.analyticsCopy())
                    .asStringAsync();
            showTooltipEventSent = true;
        }
    }

    @Override
    public JComponent getComponent() {
        return contentPane;
    }

    private void createUIComponents() {
        EditorColorsScheme globalScheme = EditorColorsManager.getInstance().getGlobalScheme();
        StoryCodeProcessor finalProcessor = null;
        try {
            finalProcessor = new StoryCodeProcessor(story, globalScheme);
        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Error processing code for story " + story, e);
        }
        String code = finalProcessor != null ? finalProcessor.getProcessedCode() : story.getCode().getFull();
        Document document = EditorFactory.getInstance().createDocument(code);

        final StoryCodeProcessor finalProcessor1 = finalProcessor;
        editorTextField = new EditorTextField(document, project, JavaFileType.INSTANCE, true, false) {
            @Override
            protected EditorEx createEditor() {
                EditorEx ex = super.createEditor();
                if (finalProcessor1 != null) {
                    try {
                        finalProcessor1.getCodeHighlights(currentQuery).forEach((highlight) -> ex.getMarkupModel()
                                .addRangeHighlighter(highlight.getStartIndex(), highlight.getEndIndex(), 0,
                                        highlight.getTextAttributes(), highlight.getArea()));
                    } catch (RuntimeException e) {
                        ObrolinUtils.LOG.warn("Error getting code highlights for story " + story, e);
                    }
                }
                ex.getCaretModel().addCaretListener(new com.intellij.openapi.editor.event.CaretListener() {
                    @Override
                    public void caretPositionChanged(@NotNull com.intellij.openapi.editor.event.CaretEvent e) {
                        analyticsCaretListener.caretUpdate(new CaretEvent(e.getSource()) {
                            @Override
                            public int getDot() {
                                return e.getCaret().getSelectionStart();
                            }

                            @Override
                            public int getMark() {
                                return e.getCaret().getSelectionEnd();
                            }
                        });
                    }

                    @Override
                    public void caretAdded(@NotNull com.intellij.openapi.editor.event.CaretEvent e) {
                    }

                    @Override
                    public void caretRemoved(@NotNull com.intellij.openapi.editor.event.CaretEvent e) {
                    }
                });
                ex.getContentComponent().addMouseWheelListener(bubblingMouseWheelListener);
                ex.setContextMenuGroupId(GROUP_OBROLIN_STORY_CELL);
                return ex;
            }
        };
        editorTextField.setRequestFocusEnabled(false);
        editorTextField.ensureWillComputePreferredSize();
        editorTextField.setFont(globalScheme.getFont(EditorFontType.PLAIN));
        editorTextField.setHorizontalSizeReferent(editorTextField);
        editorTextField.setBackground(globalScheme.getDefaultBackground());
        editorTextField.setBorder(BorderFactory.createEmptyBorder());

        // Forward mouse wheel events to the parent so the enclosing list scrolls
        this.bubblingMouseWheelListener = mouseWheelEvent -> {
            contentPane.dispatchEvent(SwingUtilities.convertMouseEvent((Component) mouseWheelEvent.getSource(), mouseWheelEvent, contentPane));
            contentPane.repaint();
        };
        editorTextField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent to) {
                ((EditorComponentImpl) to.getSource()).addCaretListener(analyticsCaretListener);
            }

            @Override
            public void focusLost(FocusEvent from) {
                ((EditorComponentImpl) from.getSource()).removeCaretListener(analyticsCaretListener);
            }
        });
    }

    @Override
    public int getPreferredWidth() {
        //editorTextField will take the width of the table automatically
        return 0;
    }

    @Override
    public int getPreferredHeight() {
        return (int) (headerPanel.getPreferredSize().getHeight() + editorTextField.getComponent().getPreferredSize().getHeight());
    }

    @NotNull
    private Editor getFullBlownEditor() {
        EditorFactory instance = EditorFactory.getInstance();
        String code = story.getCode().getFull().trim();
        String[] codeLines = code.split("\r\n|\r|\n");
        Document document = ((EditorFactoryImpl) instance).createDocument(code, true, false);
        document.setReadOnly(false);
        Editor editor = instance.createEditor(document, project, JavaFileType.INSTANCE, false);
        EditorEx editorEx = (EditorEx) editor;
        if (this.editor) {
            editorEx.setCaretVisible(true);
        }
        EditorImpl flatEditor = (EditorImpl) editor;
        if (this.editor) {
            flatEditor.setHorizontalScrollbarVisible(true);
        } else {
            flatEditor.setHorizontalScrollbarVisible(false);
        }
        flatEditor.setVerticalScrollbarVisible(false);

        int gutterWidth = 0;
        if (codeLines.length < 10) {
            gutterWidth = 7;
        }

        EditorGutterComponentEx egc = flatEditor.getGutterComponentEx();
        egc.setMinimumSize(new Dimension(gutterWidth, egc.getMinimumSize().height));
        egc.setAlignmentX(gutterWidth);
        egc.setSize(gutterWidth, egc.getHeight());

        EditorSettings settings = editor.getSettings();
        settings.setRightMarginShown(false);
        settings.setTrailingWhitespaceShown(false);
        settings.setLineMarkerAreaShown(true);
        settings.setIndentGuidesShown(true);
        settings.setLineNumbersShown(true);
        settings.setFoldingOutlineShown(true);

        editor.setBorder(null);
        return editor;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        final JPanel panel1 = new JPanel();
        contentPane = panel1;
        panel1.setLayout(new BorderLayout(0, 0));
        headerPanel = new JPanel();
        headerPanel.setLayout(new GridLayoutManager(1, 3, new Insets(10, 0, 5, 5), -1, -1, false, false));
        panel1.add(headerPanel, BorderLayout.NORTH);
        storyTitleLabel = new LinkLabel();
        storyTitleLabel.setText("");
        headerPanel.add(storyTitleLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        storyOriginLabel = new LinkLabel();
        headerPanel.add(storyOriginLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        licenseLabel = new JBLabel();
        Font licenseLabelFont = this.$$$getFont$$$(null, Font.ITALIC, -1, licenseLabel.getFont());
        if (licenseLabelFont != null) licenseLabel.setFont(licenseLabelFont);
        headerPanel.add(licenseLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        editorScrollPane = new JScrollPane();
        panel1.add(editorScrollPane, BorderLayout.CENTER);
        editorScrollPane.setViewportView(editorTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /**
     * @noinspection ALL
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }

    static class CodeHighlight {
        private int startIndex;
        private int endIndex;
        private TextAttributes textAttributes;
        private HighlighterTargetArea area;

        public CodeHighlight(int startIndex, int endIndex, TextAttributes textAttributes, HighlighterTargetArea area) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.textAttributes = textAttributes;
            this.area = area;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public TextAttributes getTextAttributes() {
            return textAttributes;
        }

        public void setTextAttributes(TextAttributes textAttributes) {
            this.textAttributes = textAttributes;
        }

        public HighlighterTargetArea getArea() {
            return area;
        }

        public void setArea(HighlighterTargetArea area) {
            this.area = area;
        }
    }

    static class StoryCodeProcessor {
        private final String fullCode;
        private final Story story;
        private final HighlighterTargetArea area;
        private final TextAttributes textAttributes;
        private final int lineOffset;
        private final int firstLineCharOffset;

        public StoryCodeProcessor(Story story, EditorColorsScheme globalScheme) {
            this.story = story;
            String originalCode = story.getCode().getFull()
                    // Normalize all line endings to LF
                    .replaceAll("(\r\n|\r|\n|\n\r)", "\n");
            String withoutLeadingWhitespace = originalCode.replaceFirst("^\\s+", "");
            String[] originalTokenized = originalCode.split("\n");
            String[] trimmedTokenized = withoutLeadingWhitespace.split("\n");
            lineOffset = originalTokenized.length - trimmedTokenized.length;
            firstLineCharOffset = originalTokenized[lineOffset].length() - trimmedTokenized[0].length();

            fullCode = withoutLeadingWhitespace.trim();
            area = HighlighterTargetArea.EXACT_RANGE;
            textAttributes = globalScheme.getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES);
        }

        public String getProcessedCode() {
            return fullCode;
        }

        public Stream<CodeHighlight> getCodeHighlights(StoriesEventBuilder currentQuery) {
            return Arrays.stream(story.getCalls())
                    .filter(call -> callIsWithQueriedClassOrMethod(call, currentQuery))
                    .map(call -> {
                        int line = call.getLocation().getLine() - story.getCode().getStartLine() - lineOffset;
                        Range<Integer> desiredSelectionRange;
                        if (!Arrays.stream(currentQuery.getPayload().getCriteria()).anyMatch(criterion -> {
                            if (criterion.getCriterionType() == StoriesPayload.CriterionTypes.METHOD) {
                                return true;
                            }
                            return false;
                        })) {
                            desiredSelectionRange = rangeForCallInLocation(getProcessedCode(), line, call.getLocation().getColumn());
                        } else {
                            int beginningOfLine = rowToStringIndex(getProcessedCode(), line);
                            if (line == 0) {
                                beginningOfLine -= firstLineCharOffset;
                            }
                            int beginningOfSelection = beginningOfLine + call.getLocation().getColumn();
                            desiredSelectionRange = new Range<>(beginningOfSelection, beginningOfSelection + call.getLocation().getLength());
                        }
                        return new CodeHighlight(desiredSelectionRange.getFrom(), desiredSelectionRange.getTo(), textAttributes, area);
                    });
        }

        private boolean callIsWithQueriedClassOrMethod(Story.Call call, StoriesEventBuilder currentQuery) {
            try {
                String callKind = call.getKind();
                if (callKind != null && callKind.equals("must")) return true;
            } catch (RuntimeException e) {
                ObrolinUtils.LOG.warn("Recovering from an error determining whether call " + call + " is with the query class " + currentQuery + " by swallowing it and returning false. ", e);
            }
            return false;
        }

        /**
         * Given a string, returns the character offset of the beginning of the row.
         * For example - the input
         * <pre>
         *     A
         *     B
         * </pre>
         * Will yield 0 for row 0 and 2 for row 1.
         *
         * @param string the string to process
         * @param line   the line number. Lines are 0 indexed - a line number of 0 implies the first character.
         * @return the 0-based offset of the first character of the row
         */
        private static int rowToStringIndex(@NotNull String string, int line) {
            if (line == 0) return 0;
            int lineNumber = 0;
            int indexOfCurrentLine = 0;
            for (int i = 0; i < string.length(); i++) {
                if (string.charAt(i) == '\n') {
                    if (lineNumber++ == line) {
                        return indexOfCurrentLine;
                    } else {
                        indexOfCurrentLine = i + 1;
                    }
                }
            }
            return indexOfCurrentLine;
        }

        /**
         * This method gets the column and finds the relevant range to select.
         * That is - given a row and a text, it'll return the exact range to be used for highlighting.
         * The search uses heuristics, based on whitespace, dots, closing brackets and annotations.
         *
         * @return a range (non inclusive) for exact selection
         */
        @NotNull
        private Range<Integer> rangeForCallInLocation(@NotNull String string, int row, int column) {
            int endIndex = rowToStringIndex(string, row) + column;
            if (row == 0) {
                endIndex -= firstLineCharOffset;
            }
            endIndex--;

            // Special case for when the index points to a whitespace:
            // select from the first following non-whitespace character up to the opening parenthesis
            if (Character.isWhitespace(string.charAt(endIndex))) {
                int from, to;
                from = endIndex;
                while (Character.isWhitespace(string.charAt(from))) {
                    from++;
                }
                to = from;
                while (string.charAt(to) != '(') {
                    to++;
                }
                return new Range<>(from, to);
            }

            int startIndex = endIndex;
            char currentChar = string.charAt(startIndex > 0 ? startIndex - 1 : 0);
            // It's a closure
            boolean isClosure = currentChar == ')' || currentChar == ']';
            // It's an annotation w/ or w/o any arguments
            boolean isAnnotation = currentChar == '@' || string.charAt(startIndex) == '@';

            if (!isClosure && !isAnnotation) {
                // Walk back to the beginning of the identifier
                boolean isBoundary = false;
                while (!Character.isWhitespace(currentChar) && !isBoundary && startIndex > 0) {
                    startIndex--;
                    currentChar = string.charAt(startIndex > 0 ? startIndex - 1 : 0);
                    isBoundary = !Character.isJavaIdentifierPart(currentChar);
                }
            }
            if (startIndex == endIndex || isClosure || isAnnotation) {
                int from = endIndex;
                if (string.charAt(endIndex) == '.') {
                    from++;
                }
                if (isAnnotation) {
                    endIndex = from;
                    char charAt = string.charAt(endIndex);
                    while (!Character.isWhitespace(charAt)) {
                        endIndex++;
                        if (endIndex >= string.length()) break;
                        charAt = string.charAt(endIndex);
                    }
                } else {
                    endIndex = string.indexOf('(', from);
                }
                startIndex = from;
            }
            if (startIndex > endIndex) {
                ObrolinUtils.LOG.warn("Start index is larger than end index when searching for row " + row + " and column " + column + " in string " + string);
                endIndex = 0;
                startIndex = 0;
            }
            return new Range<>(startIndex, endIndex);
        }
    }
}
