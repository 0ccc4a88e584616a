package com.obrolin.intellij.common.model;

/**
 * An element of a completion's "requirements" list in the server's answer (filled by Gson).
 */
public class Requirement {
}
