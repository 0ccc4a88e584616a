package com.obrolin.service.model;

/**
 * A fragment the user saved to the CodeBox.
 */
public class Snippet extends CodeFragment {
}
