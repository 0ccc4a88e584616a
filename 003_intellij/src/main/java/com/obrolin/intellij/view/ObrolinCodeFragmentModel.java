/*
 * Wraps list models in a FilteringListModel and keeps the last filter condition, so each new
 * wrapper starts with it. Only the newest wrapper is held, and setListFilter changes just that
 * one. It must run after one of the model getters, since listFilteringModel is null until then.
 */
package com.obrolin.intellij.view;

import com.obrolin.service.model.CodeFragment;
import com.intellij.openapi.util.Condition;
import com.intellij.ui.speedSearch.FilteringListModel;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

class ObrolinCodeFragmentModel {

    private FilteringListModel<CodeFragment> listFilteringModel;
    private Condition listCondition;

    public void setListFilter(Condition cond) {
        listCondition = cond;
        listFilteringModel.setFilter(cond);
    }

    public ListModel getFreshListModel() {
        final DefaultListModel model = new DefaultListModel();
        listFilteringModel = new FilteringListModel<CodeFragment>(model);
        listFilteringModel.setFilter(listCondition);
        return listFilteringModel;
    }

    public ListModel getModelFor(final DefaultListModel model) {
        listFilteringModel = new FilteringListModel<CodeFragment>(model);
        listFilteringModel.setFilter(listCondition);
        return listFilteringModel;
    }
}
