// Stand-in for IntelliJ IDEA: a language known to the IDE.
package com.intellij.lang;

public abstract class Language {
    private static final java.util.Map<String, Language> REGISTERED = new java.util.concurrent.ConcurrentHashMap<>();
    private final String id;

    protected Language(String id) {
        this.id = id;
        // A second language with the same id is silently left unregistered; IntelliJ throws
        // instead.
        REGISTERED.putIfAbsent(id, this);
    }

    public static Language findLanguageByID(String id) {
        return id == null ? null : REGISTERED.get(id);
    }

    public String getID() {
        return id;
    }

    public String getDisplayName() {
        return id;
    }

    public Language getBaseLanguage() {
        return null;
    }

    public boolean isKindOf(Language another) {
        for (Language l = this; l != null; l = l.getBaseLanguage()) {
            if (l == another) return true;
        }
        return false;
    }

    public boolean is(Language another) {
        return this == another;
    }
}
