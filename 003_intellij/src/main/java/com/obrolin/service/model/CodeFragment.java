package com.obrolin.service.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A search result's code: a Snippet of the user's box or a Scenario.
 */
public abstract class CodeFragment {
    private static final int SUMMARY_LINES = 5;

    public String id;
    public String title;
    public String code;
    public List<Annotation> annotations = new ArrayList<>();

    public String id() {
        return id;
    }

    public String urlTitle() {
        return title;
    }

    public String code() {
        return code;
    }

    /**
     * The first lines of the code.
     */
    public String codeSummary() {
        String[] lines = code == null ? new String[0] : code.split("\n", SUMMARY_LINES + 1);
        return String.join("\n", java.util.Arrays.asList(lines).subList(0, Math.min(lines.length, SUMMARY_LINES)));
    }

    public Iterable<Annotation> annotations() {
        return annotations;
    }
}
