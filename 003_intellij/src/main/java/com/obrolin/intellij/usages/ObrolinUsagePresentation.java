/*
 * Renders a bookmark as two text chunks in the usage view: a location chunk such as "(12:4)"
 * followed by the source line. Both attribute objects are static, created lazily and shared by
 * every instance. Each instance builds its chunk array once and caches it. Bookmarks that stay
 * encrypted after decryption, or that are not presentable, show a placeholder message in place of
 * the source line.
 */
package com.obrolin.intellij.usages;

import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.model.Bookmark;
import com.obrolin.service.model.Location;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.usageView.UsageTreeColors;
import com.intellij.usageView.UsageTreeColorsScheme;
import com.intellij.usages.TextChunk;
import com.intellij.usages.UsagePresentation;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ObrolinUsagePresentation implements UsagePresentation {

    static TextAttributes sourceLineAttributes;
    static TextAttributes locationAttribues;
    final Bookmark bookmark;
    TextChunk[] chunks;

    public ObrolinUsagePresentation(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    private static TextAttributes getSourceLineAttributes() {
        if (sourceLineAttributes == null) {
            sourceLineAttributes = new TextAttributes();
        }
        return sourceLineAttributes;
    }

    private static TextAttributes getLocationAttributes() {
        if (locationAttribues == null) {
            // The location style is taken from the usage tree colour scheme on first use. It stays
            // cached afterwards, so later scheme changes are not picked up.
            EditorColorsScheme scheme = UsageTreeColorsScheme.getInstance().getScheme();
            locationAttribues = scheme.getAttributes(UsageTreeColors.USAGE_LOCATION);
        }
        return locationAttribues;
    }

    @NotNull
    public TextChunk[] getText() {
        // Cached chunks are never rebuilt, so later changes to the bookmark's decryption state do
        // not show up here.
        if (chunks != null) {
            return chunks;
        }

        chunks = new TextChunk[]{getLocationChunk(), getPlainTextSourceLineChunk()};
        return chunks;
    }

    private TextChunk getPlainTextSourceLineChunk() {
        String sourceLine = bookmark.getSourceLine();
        ObrolinUtils.LOG.debug("BM:"+ bookmark._id);
        // The encryption check runs first, so an undecrypted bookmark shows the failure text even
        // if it is also not presentable.
        if(bookmark.isEncrypted() && !bookmark.isDecrypted()) {
            ObrolinUtils.LOG.debug("bookmark is still encrypted");
            sourceLine = "encrypted (failed to decrypt)";
        }
        else if(!bookmark.isPresentable()) {
            sourceLine = "preview not available, double-click to open file";
        }
        return new TextChunk(getSourceLineAttributes(), sourceLine);
    }

    private TextChunk getLocationChunk() {
        if(bookmark.isEncrypted() && !bookmark.isDecrypted()) {
            // The location is blanked for undecrypted bookmarks, so no position is displayed for
            // them.
            return new TextChunk(getLocationAttributes(), "");
        }
        if(bookmark.getLocation() == null) {
            return new TextChunk(getLocationAttributes(), "unknown");
        }
        Location location = bookmark.getLocation();
        StringBuilder sb = new StringBuilder();
        if (location.line  >= 0) {
            sb.append("(");
            sb.append(location.line);

            if (location.col  >= 0) {
                sb.append(":");
                sb.append(location.col);
            }
            sb.append(")");
        }

        return new TextChunk(getLocationAttributes(), sb.toString());
    }

    @NotNull
    public String getPlainText() {
        String data = "ObrolinUsage";
        if (data == null) {
            throw new IllegalStateException("@NotNull method com/obrolin/intellij/usages/ObrolinUsagePresentation.getPlainText must not return null");
        }
        return data;
    }

    public Icon getIcon() {
        return null;
    }

    public String getTooltipText() {
        return null;
    }

}
