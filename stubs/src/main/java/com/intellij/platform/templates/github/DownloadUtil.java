// Stand-in for IntelliJ IDEA: downloads files.
package com.intellij.platform.templates.github;

import com.intellij.openapi.progress.ProgressIndicator;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadUtil {
    /** Downloads the URL into the temp file, then moves it to the target. */
    public static void downloadAtomically(ProgressIndicator indicator, String url, File target, File tempFile) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(target.toPath().getParent());
        Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
