package app.ui.about;

import app.ui.about.model.AboutItem;

/**
 * Maps {@link AboutItem.AboutItemType} ordinals to the case numbers used by switch statements.
 */
public final class HeaderRowOrdinals {
    /**
     * Only Spacer and Header get case numbers. Every other AboutItem.AboutItemType stays 0 and falls to the
     * default.
     */
    public static final int[] $SwitchMap$app$ui$about$model$AboutItem$AboutItemType = new int[AboutItem.AboutItemType.values().length];

    static {
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.Spacer.ordinal()] = 1;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.Header.ordinal()] = 2;
    }
}
