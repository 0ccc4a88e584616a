/*
 * Records a statistics event for each paste that reaches the editor's copy-paste pipeline. The
 * event is tagged internal when the pasted text equals the clipboard content last captured by a
 * clipboard listener, and external otherwise. initialize registers that listener, which fills the
 * shared static copyData, and releaseResources removes it. Both transferable-data methods return
 * empty lists, so the processor only observes pastes and never changes what is inserted.
 */
package com.obrolin.intellij.common.analytics;

import com.obrolin.intellij.common.AssistantBridge;
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.psi.PsiFile;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class AnalyticsCopyPastePostProcessor extends CopyPastePostProcessor {
    /**
     * Holds the latest clipboard content seen by the listener; it stays null until initialize has
     * run and the clipboard has changed.
     */
    private static Transferable copyData;
    private static CopyPasteManager.ContentChangedListener listener;

    public static void initialize() {
        listener = new CopyPasteManager.ContentChangedListener() {
            @Override
            public void contentChanged(Transferable transferable, Transferable transferable1) {
                // The second argument is the new clipboard content, which is kept for comparison
                // in extractTransferableData.
                copyData = transferable1;
            }
        };

        CopyPasteManager.getInstance().addContentChangedListener(listener);
    }

    public static void releaseResources() {
        if (null != listener) {
            CopyPasteManager.getInstance().removeContentChangedListener(listener);
        }
    }

    @Override
    public @NotNull List collectTransferableData(PsiFile file, Editor editor, int[] ints, int[] ints1) {
        return Collections.emptyList();
    }

    @Override
    public @NotNull List extractTransferableData(Transferable transferable) {
        try {
            boolean isFromInternal = false;
            long lines = 0;

            //detect internal copy
            if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                try {
                    final String copyString = transferable.getTransferData(DataFlavor.stringFlavor).toString();

                    // Counts newline characters plus one, so "a\nb" gives 2 lines and an empty
                    // string gives 1.
                    lines = copyString.chars().filter(c -> c == '\n').count() + 1;
                    // A match with the last captured clipboard text marks the paste as one whose
                    // copy was seen by the listener.
                    isFromInternal = copyData != null &&
                            copyData.isDataFlavorSupported(DataFlavor.stringFlavor) &&
                            copyData.getTransferData(DataFlavor.stringFlavor).toString().equals(copyString);
                } catch (UnsupportedFlavorException | IOException ignore) {
                    //do nothing.
                }
            }

            // MIME types are joined with a double underscore, so two flavors become one string of
            // the form first__second.
            final String flavors =
                    Arrays.stream(transferable.getTransferDataFlavors())
                            .map(DataFlavor::getMimeType)
                            .collect(Collectors.joining("__"));

            // The returned value is discarded, and any failure while building or sending the event
            // is swallowed by the outer catch, so pasting is never interrupted.
            AssistantBridge.instance()
                    .buildStatisticsRequest("global-paste",
                            isFromInternal ? "internal" : "external")
                    .withProperty("dataFlavors", flavors)
                    .withProperty("lines", lines)
                    .asStringAsync();
        } catch (Throwable ignore) {
            //in case of error, do nothing.
        }

        return Collections.emptyList();
    }
}
