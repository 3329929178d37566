package app.screen.controller;

import app.device.status.Section;

/**
 * Maps {@link Section} ordinals to the case numbers used by switch statements.
 */
public final class PageSectionOrdinals {
    /**
     * Indexed by Section ordinal. Any section not listed maps to 0 and reaches the switch
     * default.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$ItemSection = new int[Section.values().length];

    static {
        $SwitchMap$app$ui$screen$status$ItemSection[Section.Contents.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$ItemSection[Section.Plugins.ordinal()] = 2;
        $SwitchMap$app$ui$screen$status$ItemSection[Section.Playlists.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$ItemSection[Section.Schedules.ordinal()] = 4;
    }
}
