package app.device.status;

/**
 * Maps {@link MenuId} ordinals to the case numbers used by switch statements.
 */
public final class ItemOrdinals {
    /**
     * Sized from MenuId.values(), so the array always covers every constant. Items not listed
     * stay 0 and fall to the default case.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$StatusItem = new int[MenuId.values().length];

    static {
        // Numbering starts at 1 and is independent of the other MenuId maps. Title is 1 here
        // but has a different number or none elsewhere.
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Title.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Playing.ordinal()] = 2;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Licence.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Power.ordinal()] = 4;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Settings.ordinal()] = 5;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Sync.ordinal()] = 6;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Screenshot.ordinal()] = 7;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Interval.ordinal()] = 8;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Volume.ordinal()] = 9;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Brightness.ordinal()] = 10;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Orientation.ordinal()] = 11;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.BackgroundColor.ordinal()] = 12;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Sizing.ordinal()] = 13;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.AppMode.ordinal()] = 14;
    }
}
