/*
 * Holds named int constants. app_domain is the one the shown code uses: NetworkConfig.init hands
 * it to Context.getString to build the service base URL, so it must name a string resource.
 * Entries are declared in no sorted order. Every entry but app_domain is a compile-time constant
 * that the Java compiler copies into classes that read it, so changing such a value needs those
 * classes rebuilt.
 */
package app.core;

public final class StringIds {
    /**
     * The abc_ entries span 2131820544 to 2131820570, yet they are scattered through the list; for
     * example, abc_action_bar_up_description (2131820545) is declared after path_password_eye.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int appbar_scrolling_view_behavior = 2131820605;
    public static final int path_password_eye = 2131821298;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820858;
    public static final int no = 2131821249;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int bottom_sheet_behavior = 2131820688;
    public static final int abc_toolbar_collapse_description = 2131820570;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int fab_transformation_sheet_behavior = 2131820796;
    public static final int mtrl_chip_close_icon_content_description = 2131821202;
    public static final int yes = 2131821435;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int ok = 2131821289;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int character_counter_pattern = 2131820698;
    public static final int character_counter_content_description = 2131820696;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int status_bar_notification_info_overflow = 2131821395;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_searchview_description_voice = 2131820567;
    /**
     * This blank final is assigned in the static block below, so unlike its neighbours it is not a
     * constant expression. Readers load it from this class at run time, and it cannot serve as a
     * switch case label.
     */
    public static final int app_domain;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int fab_transformation_scrim_behavior = 2131820795;
    public static final int password_toggle_content_description = 2131821297;
    public static final int path_password_eye_mask_strike_through = 2131821299;
    public static final int path_password_eye_mask_visible = 2131821300;
    public static final int path_password_strike_through = 2131821301;
    public static final int search_menu_title = 2131821369;

    static {
        // Runs once when the class is initialised. A blank static final must be assigned exactly
        // once, so removing this line stops the class from compiling.
        app_domain = 2131820594;
    }
}
