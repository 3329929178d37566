/*
 * Holds two lookup tables that turn a MenuId ordinal into a switch case number, both filled once
 * in the static initializer when the class loads. The tables cover the same ten constants but
 * number them in different orders, so each serves its own switch. Any other constant reads 0 and
 * reaches that switch's default.
 */
package app.screen.controller;

import app.device.status.MenuId;

/**
 * Maps {@link MenuId} ordinals to the case numbers of two separate switch statements.
 */
public final class PageItemOrdinals {
    /**
     * Sized from MenuId.values(), so indexing by any constant's ordinal stays in range.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$StatusItem = new int[MenuId.values().length];
    /**
     * Final but assigned only in the static block, after the first table is filled; its numbering
     * is independent of the first.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$StatusItem$;

    static {
        // Each constant is read once into a local and reused for both tables, so both index the
        // same ordinals.
        MenuId title = MenuId.Title;
        $SwitchMap$app$ui$screen$status$StatusItem[title.ordinal()] = 1;
        MenuId power = MenuId.Power;
        $SwitchMap$app$ui$screen$status$StatusItem[power.ordinal()] = 2;
        MenuId interval = MenuId.Interval;
        $SwitchMap$app$ui$screen$status$StatusItem[interval.ordinal()] = 3;
        MenuId orientation = MenuId.Orientation;
        $SwitchMap$app$ui$screen$status$StatusItem[orientation.ordinal()] = 4;
        MenuId sizing = MenuId.Sizing;
        $SwitchMap$app$ui$screen$status$StatusItem[sizing.ordinal()] = 5;
        MenuId appMode = MenuId.AppMode;
        $SwitchMap$app$ui$screen$status$StatusItem[appMode.ordinal()] = 6;
        MenuId volume = MenuId.Volume;
        $SwitchMap$app$ui$screen$status$StatusItem[volume.ordinal()] = 7;
        MenuId brightness = MenuId.Brightness;
        $SwitchMap$app$ui$screen$status$StatusItem[brightness.ordinal()] = 8;
        MenuId screenshot = MenuId.Screenshot;
        $SwitchMap$app$ui$screen$status$StatusItem[screenshot.ordinal()] = 9;
        MenuId backgroundColor = MenuId.BackgroundColor;
        $SwitchMap$app$ui$screen$status$StatusItem[backgroundColor.ordinal()] = 10;
        $SwitchMap$app$ui$screen$status$StatusItem$ = new int[MenuId.values().length];
        $SwitchMap$app$ui$screen$status$StatusItem$[title.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$StatusItem$[power.ordinal()] = 2;
        // Sizing is 3 here but 5 in the first table, so a number read from the wrong table selects
        // the wrong case.
        $SwitchMap$app$ui$screen$status$StatusItem$[sizing.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$StatusItem$[appMode.ordinal()] = 4;
        $SwitchMap$app$ui$screen$status$StatusItem$[interval.ordinal()] = 5;
        $SwitchMap$app$ui$screen$status$StatusItem$[orientation.ordinal()] = 6;
        $SwitchMap$app$ui$screen$status$StatusItem$[volume.ordinal()] = 7;
        $SwitchMap$app$ui$screen$status$StatusItem$[brightness.ordinal()] = 8;
        $SwitchMap$app$ui$screen$status$StatusItem$[backgroundColor.ordinal()] = 9;
        $SwitchMap$app$ui$screen$status$StatusItem$[screenshot.ordinal()] = 10;
    }
}
