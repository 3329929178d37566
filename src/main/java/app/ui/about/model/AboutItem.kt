package app.ui.about.model

/**
 * One row of the about list: a header, a spacer, or an entry whose type says what a tap on it does.
 */
class AboutItem(val type: AboutItemType, val title: String, val description: String = "") {

    /**
     * Header and Spacer get no tap action in the about screen; every other type maps to one.
     */
    enum class AboutItemType {
        Header,
        Intro,
        Website,
        Version,
        StoreRate,
        StoreMore,
        Spacer,
        SocialFacebook,
        SocialInstagram,
        SocialTwitter,
        SocialTell,
        ContactSupport,
        ContactPublisher
    }
}
