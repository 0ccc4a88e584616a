/*
 * Turns a pattern and the server's typeahead results into an ordered set of elements, where only
 * the pattern's own entry has a null task id.
 */
package com.obrolin.intellij.core;

import com.obrolin.intellij.typeahead.TypeaheadElement;
import com.obrolin.service.client.ObrolinConnectionException;
import com.obrolin.service.client.ObrolinHttpException;
import com.obrolin.service.client.SearchClient;
import com.obrolin.service.client.TypeaheadResult;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Typeahead {
    private static final SearchClient sc = ObrolinMain.getSearchClient();

    // The typed pattern itself always comes first, followed by the server's suggestions.
    @NotNull
    public static Set<TypeaheadElement> typeahead(String pattern) {
    // LinkedHashSet keeps insertion order. An element equal to one already present is dropped, as
    // decided by TypeaheadElement's equality.
    Set<TypeaheadElement> elements = new LinkedHashSet<>();

    final TypeaheadElement first = new TypeaheadElement(null, pattern);

        elements.add(first);

        try {
            final List<TypeaheadResult> items = sc.typeahead(pattern);

            for (TypeaheadResult thr : items) {
                final TypeaheadElement ce = new TypeaheadElement(thr.taskId, thr.text);
                elements.add(ce);
            }
        } catch (ObrolinHttpException e) {
            e.printStackTrace();
        } catch (ObrolinConnectionException e) {
            e.printStackTrace();
        }

        return elements;
    }
}
