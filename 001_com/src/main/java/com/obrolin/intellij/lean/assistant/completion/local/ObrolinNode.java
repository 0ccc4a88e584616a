/*
 * Mutable tree node that stores a PSI element's string form and a kind number looked up from the
 * element's class. It also carries optional role, type, key and normalized-text fields set by
 * callers. Children are added one at a time, and dump and dumpLeaves print the tree to standard
 * output.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.psi.PsiKinds;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ObrolinNode {
    public final String value;
    public String role;
    @Nullable
    public final Integer kind;
    /**
     * Stays null until the first addChild call, so a null value marks a leaf and every traversal
     * checks for it.
     */
    public List<ObrolinNode> children;
    public boolean staticName;
    private String type;
    private String fullKey;
    private String normalized;

    public ObrolinNode(PsiElement psiElement) {
        value = psiElement.toString();
        kind = PsiKinds.getKind(psiElement.getClass());

    }

    public void addChild(ObrolinNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(node);
    }

    /**
     * Prints this node and then its children in pre-order, each at level + 1. For example, dump(2)
     * prints a line starting "2 -- ".
     */
    public void dump(int level) {
        // A new char array holds level NUL characters, and replacing them gives a run of dashes,
        // for example "---" for level 3.
        String str = new String(new char[level]).replace("\0", "-");
        System.out.println(level + " " + str + " " + this.toString());
        if (children == null) {
            return;
        }
        for (ObrolinNode child : children) {
            child.dump(level + 1);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ObrolinNode{");
        sb.append("value='").append(value).append('\'');
        sb.append(", role='").append(role).append('\'');
        sb.append(", kind=").append(kind);
        if (type != null) {
            sb.append(", type=").append(type);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Prints the value of each leaf in left-to-right order; internal nodes print nothing.
     */
    public void dumpLeaves() {
        if (children == null) {
            System.out.println(value);
            return;
        }
        for (ObrolinNode child : children) {
            child.dumpLeaves();
        }
    }

    public boolean isStaticName() {
        return staticName;
    }

    /**
     * Returns this, so the call can be chained right after construction.
     */
    public ObrolinNode setStaticName(boolean staticName) {
        this.staticName = staticName;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFullKey(String key) {
        fullKey = key;

    }

    public String getFullKey() {
        return fullKey;
    }

    public void setNormalized(String value) {
        normalized = value;
    }

    public String getNormalized() {
        return normalized;
    }

}
