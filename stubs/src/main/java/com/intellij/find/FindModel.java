// Stand-in for IntelliJ IDEA: the settings of a find.
package com.intellij.find;

public class FindModel {

    private String stringToFind = "";
    private boolean global;
    private boolean findAll;

    public String getStringToFind() {
        return stringToFind;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public void setFindAll(boolean findAll) {
        this.findAll = findAll;
    }
}
