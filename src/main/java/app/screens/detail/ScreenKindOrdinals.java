package app.screens.detail;

import app.model.ScreenAction;

/**
 * Maps {@link ScreenAction} ordinals to the case numbers used by switch statements.
 */
public final class ScreenKindOrdinals {
    /**
     * Indexed by ScreenAction ordinal. Actions not listed stay 0 and reach the switch default.
     */
    public static final int[] $SwitchMap$app$model$ScreenAction = new int[ScreenAction.values().length];

    static {
        $SwitchMap$app$model$ScreenAction[ScreenAction.ScreenDetails.ordinal()] = 1;
        $SwitchMap$app$model$ScreenAction[ScreenAction.ScreenPlaying.ordinal()] = 2;
        $SwitchMap$app$model$ScreenAction[ScreenAction.ScreenSync.ordinal()] = 3;
        $SwitchMap$app$model$ScreenAction[ScreenAction.ScreenDelete.ordinal()] = 4;
    }
}
