// Stand-in for IntelliJ IDEA: the platform data keys.
package com.intellij.openapi.actionSystem;

public class PlatformDataKeys extends CommonDataKeys {
}
