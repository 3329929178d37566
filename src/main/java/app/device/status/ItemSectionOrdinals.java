package app.device.status;

/**
 * Maps {@link Section} ordinals to the case numbers used by switch statements.
 */
public final class ItemSectionOrdinals {
    /**
     * Indexed by Section ordinal. Unlisted sections stay 0, which matches no case.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$ItemSection = new int[Section.values().length];

    static {
        $SwitchMap$app$ui$screen$status$ItemSection[Section.Contents.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$ItemSection[Section.Plugins.ordinal()] = 2;
        $SwitchMap$app$ui$screen$status$ItemSection[Section.Playlists.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$ItemSection[Section.Schedules.ordinal()] = 4;
    }
}
