/*
 * Holds a flat table of named int constants, grouped loosely rather than sorted by name or value.
 * Most are compile-time constants that the Java compiler copies into any class that reads them, so
 * changing a value needs those readers rebuilt. Three entries, imageTV, imageHour and imageMinute,
 * are blank finals set in the static block at the end. They are read from this class at run time
 * once it is initialised. There are no methods or mutable state.
 */
package app.core;

public final class ViewIds {
    /**
     * action_container through actions are declared apart from the action_bar, action_menu and
     * action_mode entries, yet their values interleave with them. action_container (2131361848)
     * sits right after action_bar_title (2131361847), and actions (2131361860) follows action_text
     * (2131361859).
     */
    public static final int action_container = 2131361848;
    public static final int action_divider = 2131361850;
    public static final int action_image = 2131361851;
    public static final int action_text = 2131361859;
    public static final int actions = 2131361860;
    public static final int async = 2131361870;
    public static final int blocking = 2131361880;
    public static final int chronometer = 2131361933;
    public static final int forever = 2131362027;
    public static final int ghost_view = 2131362028;
    public static final int icon = 2131362042;
    public static final int icon_group = 2131362043;
    public static final int imageClock = 2131362051;
    /**
     * Declared without a value, so Java requires the static block below to assign it exactly once.
     * Because it is not a constant expression, it cannot appear as a switch case label.
     */
    public static final int imageTV;
    public static final int info = 2131362067;
    public static final int italic = 2131362102;
    /**
     * line1 and line3 hold consecutive values, 2131362172 and 2131362173; no line2 is declared.
     */
    public static final int line1 = 2131362172;
    public static final int line3 = 2131362173;
    public static final int normal = 2131362238;
    public static final int notification_background = 2131362239;
    public static final int notification_main_column = 2131362240;
    public static final int notification_main_column_container = 2131362241;
    public static final int parent_matrix = 2131362253;
    public static final int right_icon = 2131362276;
    public static final int right_side = 2131362277;
    public static final int save_non_transition_alpha = 2131362281;
    public static final int tag_accessibility_actions = 2131362347;
    public static final int tag_accessibility_clickable_spans = 2131362348;
    public static final int tag_accessibility_heading = 2131362349;
    public static final int tag_accessibility_pane_title = 2131362350;
    public static final int tag_transition_group = 2131362352;
    public static final int tag_unhandled_key_event_manager = 2131362353;
    public static final int tag_unhandled_key_listeners = 2131362354;
    /**
     * text and text2 are consecutive, 2131362359 and 2131362360.
     */
    public static final int text = 2131362359;
    public static final int text2 = 2131362360;
    public static final int time = 2131362433;
    public static final int title = 2131362434;
    public static final int top = 2131362439;
    public static final int transition_current_scene = 2131362444;
    public static final int transition_layout_save = 2131362445;
    public static final int transition_position = 2131362446;
    public static final int transition_scene_layoutid_cache = 2131362447;
    public static final int transition_transform = 2131362448;
    /**
     * The three action_mode entries run 2131361854 to 2131361856, directly after
     * action_menu_presenter (2131361853) declared further down.
     */
    public static final int action_mode_bar = 2131361854;
    public static final int action_mode_bar_stub = 2131361855;
    public static final int action_mode_close_button = 2131361856;
    public static final int activity_chooser_view_content = 2131361861;
    public static final int add = 2131361862;
    public static final int alertTitle = 2131361863;
    public static final int checkbox = 2131361926;
    /**
     * The 32 custom action entries take consecutive values 2131361808 to 2131361839 in the order
     * their names sort as text, not as numbers. So _1 is 2131361809, _10 is 2131361810, _19 is
     * 2131361819 and _2 is 2131361820, and _9 ends the run at 2131361839.
     */
    public static final int accessibility_custom_action_0 = 2131361808;
    public static final int accessibility_custom_action_1 = 2131361809;
    public static final int accessibility_custom_action_10 = 2131361810;
    public static final int accessibility_custom_action_11 = 2131361811;
    public static final int accessibility_custom_action_12 = 2131361812;
    public static final int accessibility_custom_action_13 = 2131361813;
    public static final int accessibility_custom_action_14 = 2131361814;
    public static final int accessibility_custom_action_15 = 2131361815;
    public static final int accessibility_custom_action_16 = 2131361816;
    public static final int accessibility_custom_action_17 = 2131361817;
    public static final int accessibility_custom_action_18 = 2131361818;
    public static final int accessibility_custom_action_19 = 2131361819;
    public static final int accessibility_custom_action_2 = 2131361820;
    public static final int accessibility_custom_action_20 = 2131361821;
    public static final int accessibility_custom_action_21 = 2131361822;
    public static final int accessibility_custom_action_22 = 2131361823;
    public static final int accessibility_custom_action_23 = 2131361824;
    public static final int accessibility_custom_action_24 = 2131361825;
    public static final int accessibility_custom_action_25 = 2131361826;
    public static final int accessibility_custom_action_26 = 2131361827;
    public static final int accessibility_custom_action_27 = 2131361828;
    public static final int accessibility_custom_action_28 = 2131361829;
    public static final int accessibility_custom_action_29 = 2131361830;
    public static final int accessibility_custom_action_3 = 2131361831;
    public static final int accessibility_custom_action_30 = 2131361832;
    public static final int accessibility_custom_action_31 = 2131361833;
    public static final int accessibility_custom_action_4 = 2131361834;
    public static final int accessibility_custom_action_5 = 2131361835;
    public static final int accessibility_custom_action_6 = 2131361836;
    public static final int accessibility_custom_action_7 = 2131361837;
    public static final int accessibility_custom_action_8 = 2131361838;
    public static final int accessibility_custom_action_9 = 2131361839;
    /**
     * This value is one below accessibility_custom_action_0 (2131361807 against 2131361808),
     * though it is declared after the whole run.
     */
    public static final int accessibility_action_clickable_span = 2131361807;
    /**
     * The action_bar entries take consecutive values 2131361841 to 2131361847, in the same order
     * as their names.
     */
    public static final int action_bar = 2131361841;
    public static final int action_bar_activity_content = 2131361842;
    public static final int action_bar_container = 2131361843;
    public static final int action_bar_root = 2131361844;
    public static final int action_bar_spinner = 2131361845;
    public static final int action_bar_subtitle = 2131361846;
    public static final int action_bar_title = 2131361847;
    public static final int action_context_bar = 2131361849;
    public static final int action_menu_divider = 2131361852;
    public static final int action_menu_presenter = 2131361853;
    public static final int auto = 2131361871;
    public static final int bottom = 2131361881;
    public static final int buttonPanel = 2131361896;
    public static final int center = 2131361915;
    public static final int checked = 2131361927;
    public static final int container = 2131361946;
    public static final int content = 2131361947;
    public static final int contentPanel = 2131361948;
    public static final int coordinator = 2131361949;
    public static final int custom = 2131361951;
    public static final int customPanel = 2131361952;
    public static final int decor_content_parent = 2131361958;
    public static final int default_activity_button = 2131361959;
    public static final int design_bottom_sheet = 2131361961;
    public static final int design_menu_item_action_area = 2131361962;
    public static final int design_menu_item_action_area_stub = 2131361963;
    public static final int design_menu_item_text = 2131361964;
    public static final int design_navigation_view = 2131361965;
    public static final int dialog_button = 2131361966;
    public static final int edit_query = 2131361986;
    public static final int end = 2131361988;
    public static final int expand_activities_button = 2131362012;
    public static final int expanded_menu = 2131362013;
    public static final int fill = 2131362016;
    public static final int filled = 2131362019;
    public static final int fixed = 2131362022;
    public static final int group_divider = 2131362034;
    public static final int home = 2131362039;
    public static final int image = 2131362047;
    /**
     * Like imageTV, these two are blank finals assigned in the static block, so code that reads
     * them does so at run time rather than through an inlined copy.
     */
    public static final int imageHour;
    public static final int imageMinute;
    public static final int item_touch_helper_previous_elevation = 2131362104;
    public static final int labeled = 2131362108;
    public static final int largeLabel = 2131362109;
    public static final int left = 2131362171;
    public static final int listMode = 2131362175;
    public static final int list_item = 2131362176;
    public static final int masked = 2131362179;
    public static final int message = 2131362200;
    public static final int mini = 2131362202;
    public static final int mtrl_child_content_container = 2131362220;
    public static final int mtrl_internal_children_alpha_tag = 2131362221;
    public static final int multiply = 2131362233;
    public static final int navigation_header_container = 2131362234;
    public static final int none = 2131362237;
    public static final int off = 2131362242;
    public static final int on = 2131362244;
    public static final int outline = 2131362247;
    public static final int parallax = 2131362249;
    public static final int parentPanel = 2131362251;
    public static final int pin = 2131362261;
    public static final int progress_circular = 2131362268;
    public static final int progress_horizontal = 2131362269;
    public static final int radio = 2131362270;
    public static final int right = 2131362275;
    public static final int screen = 2131362285;
    public static final int scrollIndicatorDown = 2131362288;
    public static final int scrollIndicatorUp = 2131362289;
    public static final int scrollView = 2131362290;
    public static final int scrollable = 2131362291;
    public static final int search_badge = 2131362292;
    public static final int search_bar = 2131362293;
    public static final int search_button = 2131362294;
    public static final int search_close_btn = 2131362295;
    public static final int search_edit_frame = 2131362296;
    public static final int search_go_btn = 2131362297;
    public static final int search_mag_icon = 2131362298;
    public static final int search_plate = 2131362299;
    public static final int search_src_text = 2131362300;
    public static final int search_voice_btn = 2131362301;
    public static final int select_dialog_listview = 2131362304;
    public static final int selected = 2131362305;
    public static final int shortcut = 2131362307;
    public static final int smallLabel = 2131362314;
    public static final int snackbar_action = 2131362315;
    public static final int snackbar_text = 2131362316;
    public static final int spacer = 2131362319;
    public static final int split_action_bar = 2131362324;
    public static final int src_atop = 2131362328;
    public static final int src_in = 2131362329;
    public static final int src_over = 2131362330;
    public static final int start = 2131362332;
    public static final int stretch = 2131362339;
    public static final int submenuarrow = 2131362340;
    public static final int submit_area = 2131362341;
    public static final int tabMode = 2131362346;
    public static final int tag_screen_reader_focusable = 2131362351;
    public static final int textSpacerNoButtons = 2131362408;
    public static final int textSpacerNoTitle = 2131362409;
    public static final int textinput_counter = 2131362426;
    public static final int textinput_error = 2131362427;
    public static final int textinput_helper_text = 2131362428;
    public static final int titleDividerNoCustom = 2131362436;
    public static final int title_template = 2131362437;
    public static final int topPanel = 2131362440;
    public static final int touch_outside = 2131362441;
    public static final int unchecked = 2131362450;
    public static final int uniform = 2131362451;
    public static final int unlabeled = 2131362452;
    public static final int up = 2131362453;
    public static final int view_offset_helper = 2131362463;
    public static final int visible = 2131362464;
    public static final int wrap_content = 2131362469;

    static {
        // Runs once when the class is initialised, before any of the three blank finals can be
        // read. The order of these assignments does not matter, since none reads another.
        imageHour = 2131362056;
        imageMinute = 2131362059;
        imageTV = 2131362063;
    }
}
