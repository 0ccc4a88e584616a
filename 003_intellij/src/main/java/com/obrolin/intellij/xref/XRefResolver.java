package com.obrolin.intellij.xref;

/**
 * Declares no methods. Java resolution is done by JavaXRefResolver.
 */
public interface XRefResolver {
}
