/*
 * Rewrites a JVM class name into a readable form by tagging Scala suffixes: a trailing $ becomes
 * [Object] and a trailing $class becomes [Trait]. Other names, including null, come back
 * unchanged. getClassName tries each entity type in list order and applies the first whose check
 * matches.
 */
package com.obrolin.intellij.xref.scala;

import java.util.Arrays;
import java.util.Collection;

public class ScalaBytecodeTransformer {

    private interface ScalaEntityType {

        String getName();

        boolean check(String s);

        String convert(String s);
    }

    private static final ScalaEntityType SCALA_OBJECT_ENTITY = new ScalaEntityType() {

        public String getName() {
            return "Object";
        }

        public boolean check(String niceName) {
            return niceName != null && niceName.endsWith("$");
        }

        public String convert(String niceName) {
            // The regex anchors only on the last $, so "a$b$" becomes "a$b[Object]".
            return niceName.replaceAll("\\$$", "[" + getName() + "]");
        }
    };

    private static final ScalaEntityType SCALA_TRAIT_ENTITY = new ScalaEntityType() {

        public String getName() {
            return "Trait";
        }

        public boolean check(String niceName) {
            return niceName != null && niceName.endsWith("$class");
        }

        public String convert(String niceName) {
            return niceName.replaceAll("\\$class$", "[" + getName() + "]");
        }
    };

    /**
     * The list order decides which rule wins, but no name can match both, because a name ending in
     * $class ends in s, not $.
     */
    private static final Collection<ScalaEntityType> scalaEntityTypes = Arrays.asList(SCALA_OBJECT_ENTITY,
            SCALA_TRAIT_ENTITY);

    public static String getClassName(final String niceName) {
        for (ScalaEntityType scalaEntityType : scalaEntityTypes)
            if (scalaEntityType.check(niceName)) {
                return scalaEntityType.convert(niceName);
            }

        return niceName;
    }

}
