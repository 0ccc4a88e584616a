/*
 * Editor action that turns the element under the caret into a Criterion, a kind (module, class or
 * function) plus a dotted key, and opens a matching web page on the assistant's base URL. update
 * and actionPerformed both call getCriterion, so the action is enabled exactly when a criterion
 * can be derived at that moment. getCriterion resolves the element's JSType, then branches on
 * whether the caret sits on a function call. A call is named after its owner: the type left of the
 * dot, the enclosing class, or the module of the declaring definition file. Anything else is named
 * after the element's own type, and search then builds the URL and sends a query event.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * The action which searches for the selected element on Obrolin.
 *
 *
 */

public class ObrolinJavaScriptSearchAction extends AnAction {
  /**
   * Static flag shared by all instances; false until setEnabled(true), which keeps the action
   * hidden.
   */
  private static AtomicBoolean enabled = new AtomicBoolean(false);

  public static void setEnabled(boolean enabled) {
    // Writes only when the value changes, so the flag always ends equal to the argument.
    ObrolinJavaScriptSearchAction.enabled.compareAndSet(!enabled, enabled);
  }


  @Override
  public void update(@NotNull AnActionEvent e) {
    try {
      // Visible needs the flag and a JavaScript-family file; enabled additionally needs a non-null
      // criterion, which repeats the full type analysis on every update.
      boolean shouldBeVisible = enabled.get() && isJavaScriptFile(e.getDataContext());
      boolean shouldBeEnabled = shouldBeVisible;
      if (shouldBeVisible)
        shouldBeEnabled = getCriterion(e) != null;
      e.getPresentation().setVisible(shouldBeVisible);
      e.getPresentation().setEnabled(shouldBeEnabled);
    } catch (Throwable ex) {
      // Any Throwable is only logged, so a failure before the presentation calls leaves the
      // previous visibility and enabled state in place.
      ObrolinUtils.LOG.warn("Failed to update JS search command", ex);
    }
  }

  /**
   * Returns null as soon as any step fails, and both callers treat null as nothing to search.
   */
  public static Criterion getCriterion(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    if (project == null || project.isDisposed())
      return null;

    final Editor editor = e.getData(PlatformDataKeys.EDITOR);
    if (editor == null)
      return null;

    // In dumb mode indexes are unavailable, so type resolution is skipped entirely.
    if (DumbService.getInstance(project).isDumb()) {
      ObrolinUtils.LOG.debug("ObrolinJavaScriptSearchAction: Dumb service.");
      return null;
    }

    final PsiFile file = e.getData(PlatformDataKeys.PSI_FILE);
    if (file == null)
      return null;

    // findElementAt gives the leaf token at the primary caret offset.
    final int offset = editor.getCaretModel().getOffset();
    final PsiElement element = file.findElementAt(offset);
    if (element == null)
      return null;

    final JSType elementType = elementToJSType(element);
    if(elementType == null){
      return null;
    }

    // findFirstParent starts at the leaf itself; a call is recognised when that expression is
    // followed directly by an argument list, e.g. "obj.run" in "obj.run(1)".
    final JSExpression elementExpression = (JSExpression) PsiTreeUtil.findFirstParent(element, JSExpression.class::isInstance);
    final boolean isSelectedFunctionCall = elementExpression != null
            && elementExpression.getNextSibling() != null && elementExpression.getNextSibling() instanceof JSArgumentList;
    // Non-calls, or calls whose type is not a function type, take the free-variable branch below.
    final JSFunctionType functionSignature = isSelectedFunctionCall ? JSTypeUtils.getFunctionType(elementType) : null;

    if (functionSignature != null) { // Function selected
      // In "obj.run()" with the caret on "run", this yields the "obj" expression.
      final JSExpression elementLeftOfDot = getLeftOfDot(element);
      JSType fnLeftType = null;
      JSClass jsClass;
      NamedType namedTypeOfFunctionParent = null;
      final PsiElement fnSourceElement = functionSignature.getSourceElement();
      if (fnSourceElement == null) {
        return null;
      }

      // Only signatures declared by a JSFunction are named; any other source element gives null.
      if(fnSourceElement instanceof  JSFunction){
        JSFunction fs = (JSFunction) fnSourceElement;
        if(elementLeftOfDot != null){
          fnLeftType = elementToJSType(elementLeftOfDot);
        } else{
          // no explicit type before the dot, try the class the function is declared in
          if ((jsClass = (JSClass) PsiTreeUtil.findFirstParent(fnSourceElement, JSClass.class::isInstance)) != null) {
            // Otherwise the owner is the module read from the declaring file and wrapped as a
            // ModuleName.
            fnLeftType = JSTypeUtils.getJSType(jsClass);
          } else{
            // not in class, try fetching the module which this lies in:
            namedTypeOfFunctionParent = new ModuleName(JSTypeUtils.getModuleFromTypeScriptDefinitionFile(fnSourceElement.getContainingFile()));
          }
        }

        // Neither a left-side type nor a module was found, so nothing can be named.
        if(fnLeftType == null && namedTypeOfFunctionParent == null){
          return null;
        } else if (fnLeftType != null) {
          // A left-side or class type always wins; the module name is used only when fnLeftType
          // stayed null.
          namedTypeOfFunctionParent = JSTypeUtils.jsTypeToNamedType(fnLeftType);
        }

        // jsTypeToNamedType may still return null for a type it cannot name.
        if (namedTypeOfFunctionParent == null) {
          return null;
        } else if("constructor".equals(fs.getName())){
          if(namedTypeOfFunctionParent instanceof ModuleName){
            return new Criterion(CriterionType.CLASS, namedTypeOfFunctionParent.moduleName() + "."  + element.getText());
          } else{
            return new Criterion(CriterionType.CLASS, namedTypeOfFunctionParent.fullName());
          }
        } else{
          // A regular function becomes owner full name plus the function name, e.g.
          // ClassName("m","C") and "run" give FUNCTION "m.C.run".
          String fsName = getName(fs, element);
          if(fsName == null){ return null; }

          return new Criterion(CriterionType.FUNCTION, namedTypeOfFunctionParent.fullName() + "."  + fsName);
        }
      } else{
        return null;
      }
    } else { // Free variable or class selected
      // A module type gives a MODULE criterion keyed by the module name; any other named type
      // gives CLASS with its full name.
      NamedType elemType = JSTypeUtils.jsTypeToNamedType(elementType);
      if(elemType == null) { return null; }

      if (elemType instanceof ModuleName) {
        return new Criterion(CriterionType.MODULE, elemType.moduleName());
      } else {
        return new Criterion(CriterionType.CLASS, elemType.fullName());
      }
    }
  }

  @Nullable
  public static String getName(JSFunction fs, PsiElement element) {
    String fsName = fs.getName();

    // some functions are anonymous and have no name
    if(fsName == null) {
      // try to find the selected instead of the function's name
      LeafPsiElement selectedClassElement = PsiTreeUtil.findChildOfType(element, LeafPsiElement.class, false);

      if(selectedClassElement != null){
        return selectedClassElement.getText();
      } else{
        return null;
      }
    } else{
      return fsName;
    }
  }

  private static boolean isConstructor(NamedType namedType, String context) {
    if(namedType instanceof ClassName) {
      ClassName className = (ClassName) namedType;
      return className.className().equals(context);
    } else{
      return false;
    }
  }


  private static JSType elementToJSType(PsiElement element) {
    // Climbs from the leaf, itself included, to the nearest expression or variable and asks
    // JSTypeUtils for its type.
    final PsiElement parent = PsiTreeUtil.findFirstParent(element, e -> e instanceof JSExpression || e instanceof JSVariable);
    if (parent == null) {
      return null;
    }

    return JSTypeUtils.elementToJSType(parent);
  }


  private static JSExpression getLeftOfDot(PsiElement element) {
    // Only direct siblings are checked, so anything other than a "." token right before the
    // element, such as whitespace or a comment, gives null.
    final PsiElement dot = element.getPrevSibling();
    if (dot == null || !dot.getText().equals(".")) {
      return null;
    }

    final PsiElement leftOfDotElement = dot.getPrevSibling();

    if (!(leftOfDotElement instanceof JSExpression)) {
      return null;
    }

    return (JSExpression) leftOfDotElement;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    try {
      final Criterion criterion = getCriterion(e);
      if (criterion == null)
        return;

      search(criterion, e.getProject());
    } catch (Throwable ex) {
      ObrolinUtils.LOG.warn("Failed to search in JS code", ex);
    }
  }

  private void search(Criterion criterion, @Nullable Project project) {
    // The path is /code/javascript/ plus a plural kind segment, all appended to the assistant's
    // base URL.
    final StringBuilder urlStringBuilder = new StringBuilder(AssistantBridge.AssistantConnector.getBase());
    urlStringBuilder.append("/code/javascript/");
    // Every enum value has a case, so the empty default never adds a segment.
    switch (criterion.type()) {
      case CLASS:
        urlStringBuilder.append("classes");
        break;
      case FUNCTION:
        urlStringBuilder.append("functions");
        break;
      case MODULE:
        urlStringBuilder.append("modules");
        break;
      default:
    }

    // Each dotted part is encoded on its own and joined with "/", so FUNCTION "m.C.run" becomes
    // ".../functions/m/C/run", and a space encodes as "+".
    urlStringBuilder.append('/').append(Arrays.stream(criterion.key().split("\\.")).map(part -> {
      try {
        return URLEncoder.encode(part, StandardCharsets.UTF_8.toString());
      } catch (UnsupportedEncodingException e1) {
        // UTF-8 is a standard charset, so this is not expected; the part is then used unencoded.
        ObrolinUtils.LOG.warn("Failed to url encode search part", e1);
      }
      return part;
    }).collect(Collectors.joining("/")));

    BrowserUtils.openBrowserAtURL(urlStringBuilder.toString());

    // The event is sent after the browser opens and records the final URL, the JS language tag and
    // the project when one is attached.
    final StoriesEventBuilder eventBuilder = JavaScriptEventBuilders.storiesEventBuilder("/api/ide/query");
    AssistantBridge.instance().attachProjectToEvent(eventBuilder, project);
    eventBuilder.withProperty("searchQuery", urlStringBuilder.toString());
    eventBuilder.withProperty("language", Language.JS.toString());
    eventBuilder.asStringAsync();


  }

  public enum CriterionType {
    MODULE, CLASS, FUNCTION
  }

  /**
   * Immutable result of getCriterion; key parts are separated by dots, which search turns into
   * path segments.
   */
  public static class Criterion {
    private final CriterionType type;
    private final String key;

    public Criterion(CriterionType type, String key) {
      this.type = type;
      this.key = key;
    }

    public CriterionType type() {
      return type;
    }

    public String key() {
      return key;
    }
  }

  /**
   * isKindOf also accepts languages derived from JavaScript; a missing PSI file gives false.
   */
  private static boolean isJavaScriptFile(@NotNull DataContext dataContext) {
    final PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);

    if(psiFile != null && psiFile.getLanguage().isKindOf(JavascriptLanguage.INSTANCE)){
      return true;
    }
    return false;
  }
}
