package com.obrolin.service.model;

/**
 * How a bookmark uses the searched class or method.
 */
public enum BookmarkType {
    CALL("Method call"),
    TYPE_OF_VAR("Variable type");

    private final String text;

    BookmarkType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
