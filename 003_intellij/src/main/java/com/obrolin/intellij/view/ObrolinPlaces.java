/*
 * Holds the place name given to the preview editor's popup menu.
 */
package com.obrolin.intellij.view;

class ObrolinPlaces {
  public static final String EDITOR_POPUP = "EditorPopup";
}
