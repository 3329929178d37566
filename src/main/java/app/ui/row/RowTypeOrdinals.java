package app.ui.row;

import app.ui.about.model.AboutItem;

/**
 * Maps {@link AboutItem.AboutItemType} ordinals to the case numbers used by switch statements.
 */
public final class RowTypeOrdinals {
    /**
     * Indexed by AboutItem.AboutItemType ordinal, with cases numbered from 1. Spacer and Header are absent,
     * so they stay 0 and go to the default. Adding a type grows the array, but the new type also
     * maps to 0 until listed here.
     */
    public static final int[] $SwitchMap$app$ui$about$model$AboutItem$AboutItemType = new int[AboutItem.AboutItemType.values().length];

    static {
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.Intro.ordinal()] = 1;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.Website.ordinal()] = 2;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.Version.ordinal()] = 3;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.StoreRate.ordinal()] = 4;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.StoreMore.ordinal()] = 5;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.SocialFacebook.ordinal()] = 6;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.SocialInstagram.ordinal()] = 7;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.SocialTwitter.ordinal()] = 8;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.SocialTell.ordinal()] = 9;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.ContactSupport.ordinal()] = 10;
        $SwitchMap$app$ui$about$model$AboutItem$AboutItemType[AboutItem.AboutItemType.ContactPublisher.ordinal()] = 11;
    }
}
