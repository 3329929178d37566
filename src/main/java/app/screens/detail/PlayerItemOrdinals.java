package app.screens.detail;

import app.device.status.MenuId;

/**
 * Maps {@link MenuId} ordinals to the case numbers used by switch statements.
 */
public final class PlayerItemOrdinals {
    /**
     * Only four MenuId constants get a case. Every other item stays 0 and falls to the
     * default.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$StatusItem = new int[MenuId.values().length];

    static {
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Playing.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Licence.ordinal()] = 2;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Sync.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$StatusItem[MenuId.Settings.ordinal()] = 4;
    }
}
