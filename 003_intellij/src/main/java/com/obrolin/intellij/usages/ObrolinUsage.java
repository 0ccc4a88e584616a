/*
 * Wraps a service bookmark as an entry in the IDE usage view. Navigation opens a matching local
 * file when the setting allows and one is found, and otherwise opens the bookmark URL in a
 * browser. Display text comes from an ObrolinUsagePresentation built lazily over the bookmark,
 * while the icon and chunk helpers read the element held by the UsageInfo. Equality uses the text
 * field together with the bookmark's file path, location and source line, and ordering uses only
 * the bookmark location, so usages can be deduplicated in hash sets.
 */
package com.obrolin.intellij.usages;

import com.obrolin.intellij.utils.BrowserUtils;
import com.obrolin.intellij.utils.ObrolinProperties;
import com.obrolin.service.model.Bookmark;
import com.obrolin.service.model.Location;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.reference.SoftReference;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usages.TextChunk;
import com.intellij.usages.Usage;
import com.intellij.usages.UsagePresentation;
import com.intellij.util.PathUtil;

import java.lang.ref.Reference;
import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinUsage implements Usage, Comparable<ObrolinUsage>, UsagePresentation {

    /**
     * Copied from the bookmark's sourceLine at construction. equals compares it and hashCode
     * hashes it.
     */
    public final String text;

    @NotNull
    public final Bookmark bookmark;

    public final UsageInfo info;
    protected Icon myIcon;
    protected UsagePresentation myPresentation;
    protected final Project myProject;
    /**
     * Held through a soft reference, so the chunk array can be reclaimed under memory pressure and
     * rebuilt by initChunks.
     */
    private volatile Reference<TextChunk[]> myTextChunks;


    ObrolinUsage(@NotNull UsageInfo info, @NotNull Bookmark bookmark, Project project) {
        this.text = bookmark.sourceLine;
        this.bookmark = bookmark;
        this.info = info;
        this.myProject = project;
    }


    /**
     * The boolean argument is ignored. The local lookup matches only the file name taken from the
     * bookmark path, so every project file sharing that name is passed on. If the setting is off
     * or nothing is found, the bookmark URL is opened instead.
     */
    public void navigate(boolean b) {
        boolean shouldOpenLocalFilesInEditor = ObrolinProperties.isOpenLocalFilesInEditor();
        Collection<VirtualFile> virtualFiles = null;
        if(shouldOpenLocalFilesInEditor) {
            String fileName = PathUtil.getFileName(bookmark.filepath);
            virtualFiles = NavigateToLocalFile.findLocalFiles(myProject, fileName);
            if(virtualFiles != null && virtualFiles.size() > 0) {
                NavigateToLocalFile.navigate(myProject, virtualFiles, bookmark);
                return;
            }
        }
        BrowserUtils.openBrowserAtURL(bookmark.url);
    }

    @NotNull
    public UsagePresentation getPresentation() {
        // Built on the first call and reused on later ones.
        if (myPresentation == null) {
            myPresentation = new ObrolinUsagePresentation(bookmark);
        }
        UsagePresentation usagePresentation = myPresentation;
        return usagePresentation;
    }

    public boolean isReadOnly() {
        return false;
    }

    @Nullable
    public FileEditorLocation getLocation() {
        return null;
    }

    public void selectInEditor() {

    }

    public void highlightInEditor() {

    }

    public boolean canNavigate() {
        return true;
    }

    /**
     * canNavigate is true while canNavigateToSource is false, so opening a usage relies on
     * navigate.
     */
    public boolean canNavigateToSource() {
        return false;
    }


    public int compareTo(@NotNull ObrolinUsage other) {
        if (other == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'other' of com/obrolin/intellij/usages/ObrolinUsage.compareTo must not be null");
        }
        // Ordering follows the bookmark locations. A usage whose bookmark has no location sorts
        // before any usage that has one.
        Location thisLocation = bookmark.getLocation();
        Location otherLocation = other.bookmark.getLocation();
        // Example: when both locations are null the result is 0. When only this one is null the
        // result is -1, and when only the other is null it is 1.
        if(thisLocation == null || otherLocation == null) {
            return thisLocation == otherLocation ? 0 : (thisLocation == null ? -1 : 1);
        }
        return thisLocation.compareTo(otherLocation);
    }

    @NotNull
    private TextChunk[] initChunks() {
        TextChunk[] result;
        PsiElement element = info.getElement();
        if (element == null) {
            result = new TextChunk[] {new TextChunk(SimpleTextAttributes.ERROR_ATTRIBUTES.toTextAttributes(), UsageViewBundle.message("node.invalid", new Object[0]))};
        }
        else {
            result = new TextChunk[] {new TextChunk(new TextAttributes(), element.getText())};
        }
        myTextChunks = new SoftReference<TextChunk[]>(result);
        return result;
    }

    public boolean isValid() {
        PsiElement element = info.getElement();
        return element != null && element.isValid();
    }


    @NotNull
    public TextChunk[] getText() {
        TextChunk[] result = SoftReference.dereference(myTextChunks);
        if (result == null || isValid()) {
            result = initChunks();
        }
        return result;
    }

    @NotNull
    public String getPlainText() {
        String message = UsageViewBundle.message("node.invalid", new Object[0]);
        return message;
    }

    /**
     * Holds only when the element is a PsiFile and the UsageInfo carries a file range.
     */
    private boolean isFindInPathUsage(PsiElement psiElement) {
        return (psiElement instanceof PsiFile) && this.info.getPsiFileRange() != null;
    }

    public Icon getIcon() {
        Icon icon = myIcon;

        // Only a non-null icon stays cached. A null result is stored as null, so the lookup runs
        // again on the next call.
        if (icon == null) {
            PsiElement element = info.getElement();
            icon = (element != null && element.isValid() && !isFindInPathUsage(element) ? element.getIcon(0) : null);

            myIcon = icon;
        }

        return icon;
    }

    public String getTooltipText() {
        return info.getTooltipText();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObrolinUsage that = (ObrolinUsage) o;

        // The class must match exactly. The text must match, with two nulls counting as a match,
        // and matchBookmarks must accept both bookmarks.
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        return matchBookmarks(bookmark,that.bookmark);

    }

    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        if(bookmark.getLocation() != null) {
            result = 31 * result + bookmark.getLocation().line;
        }
        return result;
    }

    /**
     * Requires the same file path, which must be non-null on a. After that, either both locations
     * are absent or both are present with equal line and column. The source line check is
     * one-sided: a null source line on a accepts any source line on b.
     */
    public boolean matchBookmarks(Bookmark a, Bookmark b) {
        if(!a.filepath.equals(b.filepath)) {
            return false;
        }
        if(a.getLocation()!= null && b.getLocation() != null) {
            if(a.getLocation().line != b.getLocation().line) {
                return false;
            }
            if(a.getLocation().col != b.getLocation().col) {
                return false;
            }
        } else if(a.getLocation() != b.getLocation()) {
            return false;
        }
        String aSourceLine = a.getSourceLine();
        String bSourceLine = b.getSourceLine();
        if(aSourceLine != null && !aSourceLine.equals(bSourceLine)) {
            return false;
        }
        return true;
    }
}
