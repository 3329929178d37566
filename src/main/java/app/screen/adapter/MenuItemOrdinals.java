package app.screen.adapter;

import app.ui.screen.status.StatusItem;

/**
 * Maps {@link StatusItem} ordinals to the case numbers used by switch statements.
 */
public final class MenuItemOrdinals {
    /**
     * One slot per StatusItem constant, indexed by ordinal. Constants not assigned below stay 0,
     * which matches no case, so a switch falls to its default. Adding a constant to StatusItem
     * grows the array automatically.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$StatusItem = new int[StatusItem.values().length];

    static {
        // Case numbers start at 1 so that 0 keeps meaning "no case". The order here sets case
        // numbers only, not the StatusItem order.
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Settings.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Sync.ordinal()] = 2;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Screenshot.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Power.ordinal()] = 4;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Sizing.ordinal()] = 5;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.AppMode.ordinal()] = 6;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Playing.ordinal()] = 7;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Licence.ordinal()] = 8;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Connection.ordinal()] = 9;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Interval.ordinal()] = 10;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Volume.ordinal()] = 11;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Brightness.ordinal()] = 12;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Orientation.ordinal()] = 13;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.BackgroundColor.ordinal()] = 14;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Location.ordinal()] = 15;
    }
}
