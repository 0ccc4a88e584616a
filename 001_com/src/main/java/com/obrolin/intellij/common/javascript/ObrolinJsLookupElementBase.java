/*
 * A Key<Boolean> for flagging JavaScript lookup element wrappers, plus a location() accessor that
 * implementers supply.
 */
package com.obrolin.intellij.common.javascript;

import com.intellij.openapi.util.Key;

public interface ObrolinJsLookupElementBase {
  Key<Boolean> INTERNAL_JS_ELEMENT_WRAPPER =
      Key.create("INTERNAL_JS_ELEMENT_OBROLIN_WRAPPER");

  int location();

}
