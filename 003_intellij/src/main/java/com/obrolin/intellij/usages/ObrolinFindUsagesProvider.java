/*
 * Reuses the Java find-usages behaviour unchanged, adding no overrides of its own.
 */
package com.obrolin.intellij.usages;

import com.intellij.lang.java.JavaFindUsagesProvider;

class ObrolinFindUsagesProvider extends JavaFindUsagesProvider{

}
