// Stand-in for IntelliJ IDEA: module references and their weights.
package com.intellij.javascript;

public class JSModuleBaseReference {
    public enum ModuleTypes {
        DEFAULT, TYPES_IN_JS;

        public int weight() {
            return ordinal();
        }
    }
}
