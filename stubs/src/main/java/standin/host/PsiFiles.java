// Stand-in for IntelliJ IDEA: the files of open editors as PSI files. No parser: a file knows its language (by
// extension), name, text and virtual file; its tree is empty.
package standin.host;

import com.intellij.lang.Language;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps each editor's document once in a cached proxy PsiFile that answers from that editor, and
 * getDocument finds the document back by identity.
 */
class PsiFiles extends PsiDocumentManager {
    private static final Map<String, Language> LANGUAGES = new ConcurrentHashMap<>();
    private final Project project;
    private final Map<Document, PsiFile> files = new ConcurrentHashMap<>();

    PsiFiles(Project project) {
        this.project = project;
    }

    static Language languageOf(String extension) {
        String id = Map.of("java", "JAVA", "js", "JavaScript", "ts", "TypeScript", "kt", "kotlin", "php", "PHP",
                "py", "Python", "dart", "Dart").getOrDefault(String.valueOf(extension), "TEXT");
        return id.equals("JAVA") ? JavaLanguage.INSTANCE : Language.findLanguageByID(id) != null ? Language.findLanguageByID(id) : LANGUAGES.computeIfAbsent(id, i -> new Language(i) {
        });
    }

    @Override
    public PsiFile getPsiFile(Document document) {
        if (!(document instanceof EditorImpl)) {
            return null;
        }
        EditorImpl editor = (EditorImpl) document;
        return files.computeIfAbsent(document, d -> (PsiFile) Proxy.newProxyInstance(PsiFile.class.getClassLoader(),
                new Class<?>[]{PsiFile.class}, (InvocationHandler) (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLanguage": return languageOf(editor.file.getExtension());
                        case "getVirtualFile": return editor.file;
                        case "getName": return editor.file.getName();
                        case "getProject": return project;
                        case "getText": return editor.getText();
                        case "getTextLength": return editor.getTextLength();
                        case "getContainingFile": return proxy;
                        case "isValid": return true;
                        case "getFileType": return editor.file.getFileType();
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "PsiFile:" + editor.file.getName();
                        default:
                    }
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    Class<?> type = method.getReturnType();
                    // Methods not handled above answer false, 0 or null, so the file has no
                    // children and no text range, unlike a parsed IntelliJ file.
                    return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
                }));
    }

    @Override
    public Document getDocument(PsiFile file) {
        return files.entrySet().stream().filter(e -> e.getValue() == file).map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
