package app.screens.detail;

import app.ui.screen.status.StatusItem;

/**
 * Maps {@link StatusItem} ordinals to the case numbers used by switch statements.
 */
public final class PlayerItemOrdinals {
    /**
     * Only four StatusItem constants get a case. Every other item stays 0 and falls to the
     * default.
     */
    public static final int[] $SwitchMap$app$ui$screen$status$StatusItem = new int[StatusItem.values().length];

    static {
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Playing.ordinal()] = 1;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Licence.ordinal()] = 2;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Sync.ordinal()] = 3;
        $SwitchMap$app$ui$screen$status$StatusItem[StatusItem.Settings.ordinal()] = 4;
    }
}
