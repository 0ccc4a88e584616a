package com.obrolin.intellij.actions;

import javax.swing.DefaultListModel;

/**
 * Rows of the typeahead dropdown. myTitleIndexes.obrolin is the first row of the Obrolin
 * suggestions and myMoreObrolinIndex the row standing for more of them (-1: none).
 */
class SearchListModel extends DefaultListModel {
    final TitleIndexes myTitleIndexes = new TitleIndexes();
    int myMoreObrolinIndex = -1;

    static class TitleIndexes {
        int obrolin = -1;
    }
}
