// Stand-in for IntelliJ IDEA (Kotlin plug-in): the file type of .kt files.
package org.jetbrains.kotlin.idea;

import com.intellij.openapi.fileTypes.FileType;

public class KotlinFileType implements FileType {
    public static final KotlinFileType INSTANCE = new KotlinFileType();

    @Override
    public String getName() {
        return "Kotlin";
    }
}
