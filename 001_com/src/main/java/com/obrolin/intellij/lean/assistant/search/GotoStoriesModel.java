/*
 * Supplies the goto-style search pop-up with its prompt, its empty-result messages and the way
 * each item is named and drawn. The renderer and getElementName follow one naming rule, so each
 * row shows the same string the pop-up uses as the item's name.
 */
package com.obrolin.intellij.lean.assistant.search;

import com.obrolin.intellij.lean.assistant.model.AutoComplete;
import com.intellij.ide.util.gotoByName.ChooseByNameModel;
import com.intellij.openapi.project.Project;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The goto-style search pop-up's model: its items are AutoComplete.CompletionValue (a class or a
 * method), shown by their full nice name.
 */
public class GotoStoriesModel implements ChooseByNameModel {
  private final Project project;

  public GotoStoriesModel(Project project) {
    this.project = project;
  }

  @Override
  public String getPromptText() {
    return "Search code examples for a class or method:";
  }

  @Override
  public String getNotInMessage() {
    return "No matching classes or methods";
  }

  @Override
  public String getNotFoundMessage() {
    return "No matching classes or methods";
  }

  /**
   * Each cell is drawn by the default Swing label renderer, but it is given the element's name
   * from getElementName instead of the element's own toString.
   */
  @Override
  public ListCellRenderer getListCellRenderer() {
    return new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, getElementName(value), index, isSelected, cellHasFocus);
      }
    };
  }

  @Override
  public String getElementName(Object element) {
    // Anything that is not a CompletionValue falls back to String.valueOf, so a null element shows
    // as "null". A value with no full nice name shows its short nice name.
    if (!(element instanceof AutoComplete.CompletionValue)) {
      return String.valueOf(element);
    }
    AutoComplete.CompletionValue value = (AutoComplete.CompletionValue) element;
    return value.getFullNiceName() != null ? value.getFullNiceName() : value.getNiceName();
  }
}
