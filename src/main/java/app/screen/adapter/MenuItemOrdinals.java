package app.screen.adapter;

import app.device.status.MenuId;

/**
 * Maps {@link MenuId} ordinals to the case numbers used by switch statements.
 */
public final class MenuItemOrdinals {
    /**
     * One slot per MenuId constant, indexed by ordinal. Constants not assigned below stay 0,
     * which matches no case, so a switch falls to its default. Adding a constant to MenuId
     * grows the array automatically.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$StatusItem = new int[MenuId.values().length];

    static {
        // Case numbers start at 1 so that 0 keeps meaning "no case". The order here sets case
        // numbers only, not the MenuId order.
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Settings.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Sync.ordinal()] = 2;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Screenshot.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Power.ordinal()] = 4;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Sizing.ordinal()] = 5;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.AppMode.ordinal()] = 6;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Playing.ordinal()] = 7;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Licence.ordinal()] = 8;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Connection.ordinal()] = 9;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Interval.ordinal()] = 10;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Volume.ordinal()] = 11;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Brightness.ordinal()] = 12;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Orientation.ordinal()] = 13;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.BackgroundColor.ordinal()] = 14;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Location.ordinal()] = 15;
    }
}
