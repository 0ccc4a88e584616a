package com.obrolin.intellij.lean.assistant.auth;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Function;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;

@SuppressWarnings("MagicConstant")
public class ObrolinTokenDialog extends JDialog {

  public static final int WIDTH = 850;
  public static int HEIGHT = 150;

  static {
    String os = System.getProperty("os.name");
    if (os != null && !os.toLowerCase().contains("mac")) {
      HEIGHT += 15;
    }
  }

  private final Function<String, Boolean> okCallback;
  private JPanel contentPane;
  private JButton buttonOK;
  private JTextField textField1;
  private JEditorPane editorPane1;

  public ObrolinTokenDialog(Function<String, Boolean> okCallback) {
    this.okCallback = okCallback;
    $$$setupUI$$$();
    setContentPane(contentPane);
    setTitle("Obrolin Authentication");
    setModal(true);
    getRootPane().setDefaultButton(buttonOK);
    buttonOK.setEnabled(false);
    editorPane1.setContentType("text/html");
    editorPane1.setMinimumSize(new Dimension(750, 50));
    editorPane1.setPreferredSize(new Dimension(750, 50));
    editorPane1.setText(makeMessage());
    editorPane1.addHyperlinkListener((e) -> {
      if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
        BrowserUtils.openBrowserAtURL(e.getURL().toString());
      }
    });
    editorPane1.setEditable(false);
    editorPane1.setBackground(contentPane.getBackground());

    buttonOK.addActionListener(e -> onOK());
    textField1.getDocument().addDocumentListener(new DocumentListener() {
      @Override public void insertUpdate(DocumentEvent e) {
        buttonOK.setEnabled(!textField1.getText().isEmpty());
      }

      @Override public void removeUpdate(DocumentEvent e) {
        buttonOK.setEnabled(!textField1.getText().isEmpty());
      }

      @Override public void changedUpdate(DocumentEvent e) {
      }
    });
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        onCancel();
      }
    });

    contentPane.registerKeyboardAction(e -> onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                       JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  private void onOK() {
    editorPane1.setText(makeTextMessage("Validating token... please wait."));
    if (!AssistantBridge.instance().hasInternetConnection()){
        StringBuilder msg =  new StringBuilder("No internet connection detected.<br>");
        msg.append("Please try again after establishing an internet connection or contact us - ");
        msg.append("<a href=\"mailto:support@helpdesk.example\">support@helpdesk.example</a>");
        editorPane1.setText(makeTextMessage(msg.toString()));
        return;
    }
    Boolean isValidToken = okCallback.apply(textField1.getText());
    if (!isValidToken) {
      StringBuilder msg =  new StringBuilder();
      msg.append("Invalid token. To get a valid token visit<br>");
      msg.append(" <a href=\"").append(AuthTokenHandler.getTokenGenerationUrl()).append("\">")
              .append(AuthTokenHandler.getTokenGenerationUrl()).append("</a>");
      editorPane1.setText(makeTextMessage(msg.toString()));
      return;
    }
    gotoOnBoarding();
    AssistantBridge.instance().updateStatusWidget();
    dispose();
  }

  private void onCancel() {
    ObrolinAnonymousStats.tokenDialogDismissed();

    if (AssistantBridge.instance().hasInternetConnection() && Login.loginAsGuest()) {
      gotoOnBoarding();
    } else {
      ObrolinAnonymousStats.skipOnBoarding();
      String msg = "Failed to validate guest token when dialog is dismissed";
      ObrolinUtils.LOG.warn(msg, new RuntimeException(msg));
    }

    AssistantBridge.instance().updateStatusWidget();

    dispose();
  }

  private void gotoOnBoarding(){
    String url = AssistantBridge.AssistantConnector.getPublicBase() + "/plugins/on-boarding";
    BrowserUtils.openBrowserAtURL(url);
  }

  private String makeMessage() {
    final JLabel label = new JLabel();
    Font font = label.getFont();
    StringBuilder style = new StringBuilder("font-family:" + font.getFamily() + ";");
    style.append("font-weight:").append(font.isBold() ? "bold" : "normal").append(";");
    style.append("font-size:").append(font.getSize()).append("pt;");
    StringBuilder text = new StringBuilder();
    text.append("<html><body style=\"").append(style).append("\">");
    text.append("Enter the Obrolin authentication token obtained from Obrolin. <br> Don't have a token? visit ");
      text.append(" <a href=\"").append(AuthTokenHandler.getTokenGenerationUrl()).append("\">")
              .append(AuthTokenHandler.getTokenGenerationUrl()).append("</a>");
      text.append(" to obtain a token.");
    text.append("</body></html>");
    return text.toString();
  }

  public String makeTextMessage(String message) {
    final JLabel label = new JLabel();
    Font font = label.getFont();
    StringBuilder style = new StringBuilder("font-family:" + font.getFamily() + ";");
    style.append("font-weight:").append(font.isBold() ? "bold" : "normal").append(";");
    style.append("font-size:").append(font.getSize()).append("pt;");
    StringBuilder text = new StringBuilder();
    text.append("<html><body style=\"").append(style).append("\">");
    text.append(message);
    text.append("</body></html>");
    return text.toString();
  }

  public String getTokenValue() {
    return textField1.getText();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    final JPanel panel1 = new JPanel();
    contentPane = panel1;
    panel1.setLayout(new GridLayoutManager(2, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
    panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    buttonOK = new JButton();
    buttonOK.setText("Go");
    panel3.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    textField1 = new JTextField();
    panel4.add(textField1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
    panel4.add(spacer2, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
        1, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    editorPane1 = new JEditorPane();
    editorPane1.setBackground(new Color(-1250068));
    panel4.add(editorPane1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
        new Dimension(250, 50), new Dimension(550, 50), null));
    final JLabel label1 = new JLabel();
    label1.setIcon(new ImageIcon(getClass().getResource("/icons/icon-big.png")));
    label1.setText("");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return contentPane;
  }
}
