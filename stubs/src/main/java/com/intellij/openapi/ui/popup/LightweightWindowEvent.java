// Stand-in for IntelliJ IDEA: an event of a pop-up.
package com.intellij.openapi.ui.popup;

public class LightweightWindowEvent {
}
