package app.ui.row;

import app.ui.info.item.InfoItem;

/**
 * Maps {@link InfoItem.Type} ordinals to the case numbers used by switch statements.
 */
public final class RowTypeOrdinals {
    /**
     * Indexed by InfoItem.Type ordinal, with cases numbered from 1. Spacer and Header are absent,
     * so they stay 0 and go to the default. Adding a type grows the array, but the new type also
     * maps to 0 until listed here.
     */
    public static final int[] $SwitchMap$app$ui$info$item$InfoItem$Type = new int[InfoItem.Type.values().length];

    static {
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.Intro.ordinal()] = 1;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.Website.ordinal()] = 2;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.Version.ordinal()] = 3;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.StoreRate.ordinal()] = 4;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.StoreMore.ordinal()] = 5;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.SocialFacebook.ordinal()] = 6;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.SocialInstagram.ordinal()] = 7;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.SocialTwitter.ordinal()] = 8;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.SocialTell.ordinal()] = 9;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.ContactSupport.ordinal()] = 10;
        $SwitchMap$app$ui$info$item$InfoItem$Type[InfoItem.Type.ContactPublisher.ordinal()] = 11;
    }
}
