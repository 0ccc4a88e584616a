// Stand-in for IntelliJ IDEA: an inspection of a profile, with its names and settings.
package com.intellij.codeInspection;

import org.jdom.Element;

public abstract class InspectionProfileEntry {
    public String getShortName() {
        return getClass().getSimpleName();
    }

    public String getDisplayName() {
        return getShortName();
    }

    public String getGroupDisplayName() {
        return "";
    }

    public void readSettings(Element node) {
    }

    public void writeSettings(Element node) {
    }
}
