package app.ui.about;

import app.ui.info.item.InfoItem;

/**
 * Maps {@link InfoItem.Type} ordinals to the case numbers used by switch statements.
 */
public final class HeaderRowOrdinals {
    /**
     * Only Spacer and Header get case numbers. Every other InfoItem.Type stays 0 and falls to the
     * default.
     */
    public static final int[] $SwitchMap$app$ui$info$item$InfoItem$Type = new int[InfoItem.Type.values().length];

    static {
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.Spacer.ordinal()] = 1;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.Header.ordinal()] = 2;
    }
}
