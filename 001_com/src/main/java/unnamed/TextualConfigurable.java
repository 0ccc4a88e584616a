/*
 * Registers the Textual settings page, whose component comes from TextualSettingsPanel.
 */
package unnamed;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public final class TextualConfigurable implements Configurable {
    @Nls(capitalization = Nls.Capitalization.Title)
    public final String getDisplayName() {
        return "Textual";
    }

    @Override
    @Nullable
    public final JComponent createComponent() {
        return (new TextualSettingsPanel()).panel;
    }

    /**
     * The panel writes the feature flag as soon as the checkbox changes, so nothing is ever
     * pending for apply.
     */
    public final boolean isModified() {
        return false;
    }

    @Override
    public final void apply() {
    }
}
