/*
 * Maps IntelliJ JavaScript and TypeScript PSI elements and types to NamedType values: a ClassName
 * (module plus class) or a ModuleName. elementToJSType gets a JSType for an expression, parameter
 * or declaration. jsTypeToNamedType then walks composite types and resolved declarations, and
 * getNamedType works out the module from the file where the type is declared: node_modules paths,
 * .d.ts files, or the platform's built-in library files, which are reported as BUILTIN_MODULE.
 * Import and external-module references take separate entry points that read the module specifier
 * text. Reflection and the nested adapters look up optional platform methods when the class loads,
 * and a missing method turns into a null result instead of an error.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ReflectionUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("JavaReflectionMemberAccess")
public class JSTypeUtils {
  /**
   * JavaScript identifier validator; isValidClassName treats a null validator as making every name
   * invalid.
   */
  private static final NamesValidator namesValidator = LanguageNamesValidation.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE);
  //map modules with different names (the key is the module name as it appears in the type def file and the value is the actual module name)
  private static final Map<String, String> MODULE_TRANSLATIONS = new HashMap<String, String>() {{
    Arrays.asList(
            new AbstractMap.SimpleEntry<>("express-serve-static-core", "express")
    ).forEach(entry -> put(entry.getKey(), entry.getValue()));
  }};
  /**
   * Resolved once at class load; when JSTypeEvaluationResult has no getType, this is null and
   * elementToJSType uses applyToProcessorMethod instead.
   */
  private static final Method getTypeMethod = getDeclaredMethod(JSTypeEvaluationResult.class, "getType");
  private static final Method applyToProcessorMethod = getDeclaredMethod(JSTypeEvaluationResult.class, "applyToProcessor", JSTypeProcessor.class);

  @Nullable
  private static Method getDeclaredMethod(@NotNull Class<?> aClass, @NonNls @NotNull String name, @NotNull Class... parameters) {
    try {
      return ReflectionUtil.getDeclaredMethod(aClass, name, parameters);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Handles three element kinds (expressions, parameters and type-declaration owners) and returns
   * null for anything else or when no type can be evaluated.
   */
  public static JSType elementToJSType(PsiElement element) {
    JSType type = null;
    if (element instanceof JSExpression) {
      type = JSResolveUtil.getExpressionJSType((JSExpression) element);
    } else if (element instanceof JSParameter) {
      JSParameterVersionCompatibilityAdapter parameterAdapter = new JSParameterVersionCompatibilityAdapter((JSParameter) element);
      type = parameterAdapter.getJSType();
      if (type == null && ((JSParameter) element).getTypeElement() == null) { // only if parameter was not specifically explicitly typed
        // Uses the contextual expected type, evaluated against the parameter's containing file.
        type = JSContextTypeEvaluator.getParameterType((JSParameter) element, new JSEvaluateContext(element.getContainingFile()), JSExpectedTypeKind.CONTEXTUAL);
      }
    } else if (element instanceof JSTypeDeclarationOwner) {
      JSTypeEvaluationResult result;
      try {
        // Any failure here returns null at once without logging, unlike the reflective read below,
        // which logs and keeps type null.
        result = JSTypeEvaluator.getElementType(element);
      } catch (Throwable e) {
        //catch unsupported version bugs from IntelliJ plugins
        return null;
      }
      if (result != null) {
        try {
          // getType is preferred; applyToProcessor is the fallback, feeding the result into a
          // JSSimpleTypeProcessor that collects the type.
          if (getTypeMethod != null) {
            type = (JSType) getTypeMethod.invoke(result);
          } else if (applyToProcessorMethod != null) {
            JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor();
            applyToProcessorMethod.invoke(result, typeProcessor);
            type = typeProcessor.getType();
          }
        } catch (Throwable e) {
          //catch unsupported version bugs from IntelliJ plugins
          ObrolinUtils.LOG.warn("Failed to get type of JSTypeEvaluationResult", e);
        }
      }
    }
    // For an expression whose parent is a call or new expression, the callee's signatures are
    // looked up. Generic arguments are applied only when exactly one candidate exists and it is a
    // JSFunctionTypeImpl; otherwise the plain type is returned.
    if (type != null && element instanceof JSExpression && element.getParent() instanceof JSCallExpression) {
      JSCallExpression callExpression = (JSCallExpression) element.getParent();
      List<JSType> types = com.intellij.lang.javascript.psi.JSTypeUtils.getFunctionType(type, callExpression instanceof JSNewExpression, callExpression)
              .collect(Collectors.toList());
      if (types.size() == 1) {
        JSType functionType = types.get(0);
        if (functionType instanceof JSFunctionTypeImpl) {
          //resolve the function return type based on the generic arguments
          return TypeScriptGenericTypesEvaluator.applyTypeScriptGenericArguments(
                  (JSFunctionTypeImpl) functionType,
                  callExpression
          );
        }
      }
    }
    return type;
  }

  /**
   * Tries these sources in order: members of a composite type, a require-call type, the first
   * declaration of a resolvable type, and then the type's own source element; the first non-null
   * name wins.
   */
  public static NamedType jsTypeToNamedType(JSType type) {
    if (type == null) return null;
    // Tuples are composites too but skip this branch, so they reach getNamedType and become
    // builtins Array. For any | Foo | never, only Foo is tried. Members are tried in stored order,
    // and null comes back if none yields a name.
    if (type instanceof JSCompositeTypeBaseImpl && !(type instanceof JSTupleType)) {
      List<JSType> types = ((JSCompositeTypeBaseImpl) type).getTypes().stream()
              .filter(p -> !(p instanceof JSAnyType || p instanceof TypeScriptNeverJSTypeImpl))
              .collect(Collectors.toList());
      for (JSType nextType : types) {
        NamedType innerType = jsTypeToNamedType(nextType);
        if (innerType != null) {
          return innerType;
        }
      }
      return null;
    }

    JSRequiredCallExpressionTypeVersionCompatibilityAdapter callExpressionTypeAdapter = new JSRequiredCallExpressionTypeVersionCompatibilityAdapter(type);
    // The require-call check runs before any source-element lookup; the module comes straight from
    // the type through reflection.
    if (callExpressionTypeAdapter.isInstanceOf()) {
      return callExpressionTypeAdapter.getModuleName();
    }

    if (type instanceof JSResolvableType) {
      //try the first declaration of the resolved type before the type's own source element
      JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType) type).resolveType();
      if (resolvedTypeInfo != null) {
        PsiElement firstDeclaration = resolvedTypeInfo.getDeclarations().stream().findFirst().orElse(null);
        if (firstDeclaration != null) {
          NamedType namedType = getNamedType(type, firstDeclaration);
          if (namedType != null) return namedType;
        }
      }
    }
    return getNamedType(type, type.getSourceElement());
  }

  @Nullable
  public static NamedType getNamedType(JSType type, PsiElement sourceElement) {
    String moduleName = null;
    String className = null;
    // Generic wrappers are peeled until the base type is reached, so an instance Foo<Bar> is named
    // after Foo.
    while (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl) type).getType();
    }
    // Arrays and tuples become builtins Array without looking at sourceElement, even when it is
    // null.
    if (type instanceof JSArrayType || type instanceof JSTupleType) {
      moduleName = BUILTIN_MODULE;
      className = "Array";
    } else if (sourceElement != null) {
      if (type.isTypeScript()) {
        if (sourceElement instanceof TypeScriptSingleType) {
          moduleName = getModuleFromTypeScriptDefinitionFile(sourceElement.getContainingFile());
          String qualifiedName = ((TypeScriptSingleType) sourceElement).getQualifiedTypeName();
          if (qualifiedName != null && !qualifiedName.isEmpty()) {
            // Keeps only the last dot segment, e.g. "ns.Inner.Foo" gives "Foo".
            String[] names = qualifiedName.split("\\.");
            className = names[names.length - 1];
          }

          //a lowercase builtin name is replaced by the resolved type text
          if (className != null && BUILTIN_MODULE.equals(moduleName)) {
            if (Character.isLowerCase(className.charAt(0))) {
              className = type.getResolvedTypeText();
            }
          }
        }
        if (sourceElement instanceof JSClass) {
          JSClass jsClass = (JSClass) sourceElement;
          moduleName = getModuleFromTypeScriptDefinitionFile(sourceElement.getContainingFile());
          className = jsClass.getName();
          // The declaration's own name is overridden by the last dot segment of the type text
          // whenever that text is non-empty.
          String text = type.getTypeText();
          if (text != null && !text.isEmpty()) {
            String[] names = text.split("\\.");
            className = names[names.length - 1];
          }
        }
        // A file source leaves className null, so this path yields a ModuleName.
        if (sourceElement instanceof PsiFile) {
          moduleName = getModuleFromTypeScriptDefinitionFile((PsiFile) sourceElement);
        }
        if (sourceElement instanceof TypeScriptModule) {
          TypeScriptModule module = (TypeScriptModule) sourceElement;
          String externalModuleText = module.getExternalModuleText();
          if (externalModuleText != null) {
            // Ambient module declarations use their quoted name, so the text 'fs' becomes fs.
            moduleName = JSStringUtil.unquoteAndUnescapeString(externalModuleText);
          }
        }
      } else {
        // Plain JavaScript: only a valid identifier starting with an uppercase letter counts as a
        // class; otherwise moduleName stays null and the method returns null.
        String resolvedTypeText = type.getResolvedTypeText();
        if (isValidClassName(resolvedTypeText)) {
          // The sourceElement argument is replaced by the type's own source element, so the passed
          // value is not used on this path.
          sourceElement = type.getSourceElement();
          if (sourceElement != null) {
            if (sourceElement instanceof JSLiteralExpression || sourceElement instanceof JSArrayLiteralExpression) {
              moduleName = BUILTIN_MODULE;
            } else {

              PsiFile containingFile = sourceElement.getContainingFile();
              moduleName = getModuleFromJSFile(containingFile);
              // A .js file outside node_modules gives null here, so the definition-file lookup is
              // tried next.
              if (moduleName == null) {
                moduleName = getModuleFromTypeScriptDefinitionFile(containingFile);
              }
            }
            className = resolvedTypeText;
          }
        }
      }

    }
    if (moduleName == null) {
      return null;
    }
    if (className != null) {
      return new ClassName(moduleName, className);
    } else {
      return new ModuleName(moduleName);
    }
  }

  private static boolean isValidClassName(String name) {
    // "Foo" passes; "foo", "" and "Foo-Bar" do not.
    return name != null && !name.isEmpty() && namesValidator != null && namesValidator.isIdentifier(name, null) && Character.isUpperCase(name.charAt(0));
  }

  private static String translateModule(String moduleName) {
    // Names not in the map pass through unchanged.
    return MODULE_TRANSLATIONS.getOrDefault(moduleName, moduleName);
  }

  /**
   * Only .js files under node_modules count. The text after the last node_modules/ is used, so
   * /app/node_modules/a/node_modules/b/lib/x.js gives b.
   */
  private static String getModuleFromJSFile(PsiFile containingFile) {
    VirtualFile virtualFile = containingFile.getVirtualFile();
    if (virtualFile == null) return null;
    String path = virtualFile.getPath();
    if (path.endsWith(".js") && path.contains("node_modules/")) {
      String[] pathParts = path.split("node_modules/");
      String moduleName = pathParts[pathParts.length - 1];
      return extractModuleName(moduleName);
    }
    return null;
  }

  private static String extractModuleName(String moduleName) {
    //scoped names starting with @ keep the following path part as well
    String[] moduleParts = moduleName.split("/");
    StringBuilder module = new StringBuilder();

    for (String part : moduleParts) {
      module.append(part);
      if (!part.startsWith("@")) {
        break;
      }
      module.append('/');
    }
    return translateModule(module.toString());
  }

  public static final String BUILTIN_MODULE = "builtins";
  /**
   * Checked against the file name alone: the DOM library file and lib.es* library files such as
   * lib.es5.d.ts.
   */
  private static final Pattern[] BUILTIN_BASENAME_REGEXES = new Pattern[]{
          Pattern.compile("^lib\\.dom\\.d\\.ts$"),
          Pattern.compile("^lib\\.es\\d+.*\\.d\\.ts"),
  };
  /**
   * Checked against the full path: node's globals.d.ts, optionally inside a ts-prefixed
   * subdirectory.
   */
  private static final Pattern[] BUILTIN_FULLNAME_REGEXES = new Pattern[]{
          Pattern.compile("/node/(ts.*/)?globals\\.d\\.ts$"),
  };

  private static boolean isBuiltinFile(String fullName) {
    String basename = new File(fullName).getName();
    return Arrays.stream(BUILTIN_BASENAME_REGEXES).anyMatch(pattern -> pattern.matcher(basename).find()) ||
            Arrays.stream(BUILTIN_FULLNAME_REGEXES).anyMatch(pattern -> pattern.matcher(fullName).find());

  }

  public static String getModuleFromTypeScriptDefinitionFile(PsiFile containingFile) {
    VirtualFile virtualFile = containingFile.getVirtualFile();
    if (virtualFile == null) return null;
    String path = virtualFile.getPath();
    if (path.endsWith(".d.ts")) {

      if (isBuiltinFile(path)) return BUILTIN_MODULE;

      if (path.contains("node_modules/")) {
        String[] pathParts = path.split("node_modules/");
        String moduleName = pathParts[pathParts.length - 1];
        //for types strip the prefix - @types/express -> express
        String typePrefix = "@types/";
        if (moduleName.startsWith(typePrefix)) {
          moduleName = moduleName.substring(typePrefix.length());
        }
        String internalPrefix = "node" + "/";
        if (moduleName.startsWith(internalPrefix)) {
          // Drops the node/ prefix and the .d.ts suffix, so node/fs.d.ts gives fs and
          // node/fs/promises.d.ts gives fs/promises.
          return translateModule(moduleName.substring(internalPrefix.length(), moduleName.length() - ".d.ts".length()));
        }
        return extractModuleName(moduleName);
      } else if (path.contains("obrolin-types")) {
        // Takes the text after the last marker, then everything after "@types/", so
        // .../@types/lodash/index.d.ts gives lodash.
        String[] pathParts = path.split("obrolin-types");
        String moduleName = pathParts[pathParts.length - 1];
        String prefix = "@types/";
        int indexOfPrefix = moduleName.indexOf(prefix);
        String startingFromPrefix = moduleName.substring(indexOfPrefix + prefix.length());
        return extractModuleName(startingFromPrefix);
      }
    }
    return null;
  }

  public static NamedType externalModuleToNamedType(TypeScriptExternalModuleReference moduleReference) {
    // Returns null for empty specifiers and for any specifier containing a slash.
    NamedType namedType = importModuleNameToNamedType(moduleReference.getReferenceText());
    if (namedType != null) {
      return namedType;
    }
    return null;
  }

  @Nullable
  private static NamedType importModuleNameToNamedType(String moduleName) {
    // Strips at most one double quote from each end; single-quoted text is left as is.
    if (moduleName.startsWith("\"")) {
      moduleName = moduleName.substring(1);
    }
    if (moduleName.endsWith("\"")) {
      moduleName = moduleName.substring(0, moduleName.length() - 1);
    }

    // Any slash rejects the name, so relative paths and scoped packages such as @scope/pkg both
    // give null.
    if (moduleName.isEmpty() || moduleName.contains("/")) return null;
    return new ModuleName(moduleName);
  }

  public static NamedType es6ImportToNamedType(ES6ImportDeclaration declaration) {
    // Returns null when the declaration has no from clause or its reference text is null.
    ES6FromClause fromClause = declaration.getFromClause();
    if (fromClause != null) {
      String moduleName = fromClause.getReferenceText();
      if (moduleName != null) {
        return importModuleNameToNamedType(moduleName);
      }
    }
    return null;
  }

  public static JSFunctionType getFunctionType(JSType jsType) {
    // Only the first member of a union or intersection and the first call signature are used; a
    // type with no call signatures gives null.
    if (jsType instanceof JSUnionOrIntersectionType) {
      jsType = ((JSUnionOrIntersectionType) jsType).getTypes().get(0);
    }

    JSRecordType recordType = jsType.asRecordType();
    if (recordType.getCallSignatures().size() == 0) {
      return null;
    }
    JSRecordType.CallSignature callSignature = recordType.getCallSignatures().get(0);
    if (callSignature == null) {
      return null;
    }

    return callSignature.getFunctionType();
  }

  public static JSType getJSType(JSClass aClass) {
    //the JSClass getJSType function does not exist in some IntelliJ versions
    try {
      return aClass.getJSType();
    } catch (NoSuchMethodError error) {
      return null;
    }
  }

  /**
   * Looks up JSParameter.getJSType once, when the class loads. If it is absent, every adapter
   * returns null, and elementToJSType then falls back to contextual typing for untyped parameters.
   */
  static class JSParameterVersionCompatibilityAdapter {
    private static Function<JSParameter, JSType> getParameterType;

    static {
      try {
        Method getParameterReturnType = JSParameter.class.getMethod("getJSType");
        getParameterType = (parameter) -> {
          try {
            return (JSType) getParameterReturnType.invoke(parameter);
          } catch (IllegalAccessException | InvocationTargetException e) {
            // Invocation failures are logged and give null, so elementToJSType can still try
            // contextual typing.
            ObrolinUtils.LOG.warn("Error while trying to get js type. ", e);
            return null;
          }
        };
      } catch (NoSuchMethodException e) {
        getParameterType = (parameter) -> null;
      }
    }

    private JSParameter parameter;

    public JSParameterVersionCompatibilityAdapter(JSParameter parameter) {
      this.parameter = parameter;
    }

    public JSType getJSType() {
      return getParameterType.apply(parameter);
    }
  }

  /**
   * Recognises require-call types under whichever of two class names exists, trying the evaluable
   * package first. isInstanceOf is true only when both the class and getReferencedModule were
   * found.
   */
  static class JSRequiredCallExpressionTypeVersionCompatibilityAdapter {
    public static final String REQUIRED_CALL_EXPRESSION_TYPE_CLASS_NAME_2018 = "com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType";
    public static final String REQUIRED_CALL_EXPRESSION_TYPE_CLASS_NAME_2019 = "com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType";

    private static Class<?> jsRequiredCallExpressionTypeClass;
    private static Method getReferenceModule;

    static {
      try {
        jsRequiredCallExpressionTypeClass = Class.forName(REQUIRED_CALL_EXPRESSION_TYPE_CLASS_NAME_2019);
      } catch (ClassNotFoundException e) {
        try {
          jsRequiredCallExpressionTypeClass = Class.forName(REQUIRED_CALL_EXPRESSION_TYPE_CLASS_NAME_2018);
        } catch (ClassNotFoundException ex) {
          ObrolinUtils.LOG.warn("No class found for JSRequiredCallExpressionType", ex);
        }
      }
      try {
        if (jsRequiredCallExpressionTypeClass != null) getReferenceModule = jsRequiredCallExpressionTypeClass.getMethod("getReferencedModule");
      } catch (NoSuchMethodException nsme) {
        ObrolinUtils.LOG.warn("No method found for getReferenceModule", nsme);
      }
    }

    private JSType type;

    public JSRequiredCallExpressionTypeVersionCompatibilityAdapter(JSType type) {
      this.type = type;
    }

    public boolean isInstanceOf() {
      if (jsRequiredCallExpressionTypeClass != null && getReferenceModule != null) {
        return jsRequiredCallExpressionTypeClass.isInstance(this.type);
      }
      return false;
    }

    @Nullable
    public ModuleName getModuleName() {
      try {
        String value = String.valueOf(getReferenceModule.invoke(type));
        return new ModuleName(value);
      } catch (IllegalAccessException | InvocationTargetException ignored) {

      }
      return null;
    }
  }
}
