package app.screens.detail;

import app.ui.base.AccountUserAction;

/**
 * Maps {@link AccountUserAction} ordinals to the case numbers used by switch statements.
 */
public final class ScreenKindOrdinals {
    /**
     * Indexed by AccountUserAction ordinal. Actions not listed stay 0 and reach the switch default.
     */
    public static final int[] $SwitchMap$app$model$ScreenAction = new int[AccountUserAction.values().length];

    static {
        $SwitchMap$app$model$ScreenAction[AccountUserAction.ScreenDetails.ordinal()] = 1;
        $SwitchMap$app$model$ScreenAction[AccountUserAction.ScreenPlaying.ordinal()] = 2;
        $SwitchMap$app$model$ScreenAction[AccountUserAction.ScreenSync.ordinal()] = 3;
        $SwitchMap$app$model$ScreenAction[AccountUserAction.ScreenDelete.ordinal()] = 4;
    }
}
