package app.device.status;

/**
 * Maps {@link ItemSection} ordinals to the case numbers used by switch statements.
 */
public final class ItemSectionOrdinals {
    /**
     * Indexed by ItemSection ordinal. Unlisted sections stay 0, which matches no case.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$ItemSection = new int[ItemSection.values().length];

    static {
        $SwitchMap$app$ui$screen$status$ItemSection[ItemSection.Contents.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$ItemSection[ItemSection.Plugins.ordinal()] = 2;
        $SwitchMap$app$ui$screen$status$ItemSection[ItemSection.Playlists.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$ItemSection[ItemSection.Schedules.ordinal()] = 4;
    }
}
