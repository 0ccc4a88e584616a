/*
 * Rewrites compiled Scala class names into readable labels: a trailing "$" becomes "[Object]" and
 * a trailing "$class" becomes "[Trait]". getClassName tries each entity type in list order and
 * applies the first whose check matches. Names matching neither, including null, come back
 * unchanged.
 */
package com.obrolin.intellij.lean.xref.scala;

import java.util.Arrays;
import java.util.Collection;

/**
 * Support code for Scala {@see <a href='http://www.scala-lang.org'>http://www.scala-lang.org</a>}
 * bytecode class name conversions.
 */

public class ScalaBytecodeTransformer {
  /**
   * check decides whether a name carries this kind's suffix, and convert replaces that suffix with
   * the bracketed getName() label.
   */
  private interface ScalaEntityType {
    String getName();

    boolean check(String name);

    String convert(String name);

  }

  private static final ScalaEntityType SCALA_OBJECT_ENTITY = new ScalaEntityType() {
    @Override
    public String getName() {
      return "Object";
    }

    @Override
    public boolean check(String niceName) {
      return niceName != null && niceName.endsWith("$");
    }

    @Override
    public String convert(String niceName) {
      // The regex anchors on the final dollar only, so "a.Outer$Inner$" becomes
      // "a.Outer$Inner[Object]" and inner dollars survive.
      return niceName.replaceAll("\\$$", "[" + getName() + "]");
    }
  };

  private static final ScalaEntityType SCALA_TRAIT_ENTITY = new ScalaEntityType() {
    @Override
    public String getName() {
      return "Trait";
    }

    @Override
    public boolean check(String niceName) {
      return niceName != null && niceName.endsWith("$class");
    }

    @Override
    public String convert(String niceName) {
      // "a.Foo$class" becomes "a.Foo[Trait]".
      return niceName.replaceAll("\\$class$", "[" + getName() + "]");
    }
  };

  /**
   * When true, getClassName skips every conversion and returns its input as is.
   */
  private static final boolean KEEP_UGLY_NAMES = false;


  /**
   * A name ending in "$class" never ends in "$", so at most one of these checks can match.
   */
  private static final Collection<ScalaEntityType> scalaEntityTypes =
          Arrays.asList(SCALA_OBJECT_ENTITY, SCALA_TRAIT_ENTITY);

  public static String getClassName(String niceName) {
    if (!KEEP_UGLY_NAMES) {
      for (ScalaEntityType scalaEntityType : scalaEntityTypes) {
        if (scalaEntityType.check(niceName)) {
          return scalaEntityType.convert(niceName);
        }
      }
    }
    return niceName;
  }

}
