// Stand-in for IntelliJ IDEA: the older name of the common data keys.
package com.intellij.openapi.actionSystem;

public class DataKeys extends CommonDataKeys {
}
