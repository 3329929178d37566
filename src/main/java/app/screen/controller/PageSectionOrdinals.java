package app.screen.controller;

import app.ui.screen.status.ItemSection;

/**
 * Maps {@link ItemSection} ordinals to the case numbers used by switch statements.
 */
public final class PageSectionOrdinals {
    /**
     * Indexed by ItemSection ordinal. Any section not listed maps to 0 and reaches the switch
     * default.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$ItemSection = new int[ItemSection.values().length];

    static {
        $SwitchMap$app$ui$screen$status$ItemSection[ItemSection.Contents.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$ItemSection[ItemSection.Plugins.ordinal()] = 2;
        $SwitchMap$app$ui$screen$status$ItemSection[ItemSection.Playlists.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$ItemSection[ItemSection.Schedules.ordinal()] = 4;
    }
}
