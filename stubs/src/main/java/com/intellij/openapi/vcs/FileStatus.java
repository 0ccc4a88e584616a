// Stand-in for IntelliJ IDEA: a file's version control status.
package com.intellij.openapi.vcs;

public class FileStatus {
}
