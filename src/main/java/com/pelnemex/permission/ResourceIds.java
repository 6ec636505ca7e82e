/*
 * Holds integer identifiers for string resources as named constants in a nested StringIds class.
 * Most are initialised inline with literals, while four are assigned in a static initialiser.
 */
package com.pelnemex.permission;

public final class ResourceIds {
    public static final class StringIds {
        /**
         * Initialised inline with literals, so these are compile-time constants: javac copies each
         * value into every class that reads it, and they may appear as switch case labels.
         */
        public static final int abc_action_bar_home_description = 2131623936;
        public static final int abc_action_bar_up_description = 2131623937;
        public static final int abc_action_menu_overflow_description = 2131623938;
        public static final int abc_action_mode_done = 2131623939;
        public static final int abc_activity_chooser_view_see_all = 2131623940;
        public static final int abc_activitychooserview_choose_application = 2131623941;
        public static final int abc_capital_off = 2131623942;
        public static final int abc_capital_on = 2131623943;
        public static final int abc_font_family_body_1_material = 2131623944;
        public static final int abc_font_family_body_2_material = 2131623945;
        public static final int abc_font_family_button_material = 2131623946;
        public static final int abc_font_family_caption_material = 2131623947;
        public static final int abc_font_family_display_1_material = 2131623948;
        public static final int abc_font_family_display_2_material = 2131623949;
        public static final int abc_font_family_display_3_material = 2131623950;
        public static final int abc_font_family_display_4_material = 2131623951;
        public static final int abc_font_family_headline_material = 2131623952;
        public static final int abc_font_family_menu_material = 2131623953;
        public static final int abc_font_family_subhead_material = 2131623954;
        public static final int abc_font_family_title_material = 2131623955;
        public static final int abc_search_hint = 2131623956;
        public static final int abc_searchview_description_clear = 2131623957;
        public static final int abc_searchview_description_query = 2131623958;
        public static final int abc_searchview_description_search = 2131623959;
        public static final int abc_searchview_description_submit = 2131623960;
        public static final int abc_searchview_description_voice = 2131623961;
        public static final int abc_shareactionprovider_share_with = 2131623962;
        public static final int abc_shareactionprovider_share_with_application = 2131623963;
        public static final int abc_toolbar_collapse_description = 2131623964;
        /**
         * The ids in the list do not form one consecutive run, so none may be derived from another
         * by adding an offset.
         */
        public static final int help_title = 2131624155;
        public static final int quit = 2131624216;
        public static final int search_menu_title = 2131624238;
        public static final int status_bar_notification_info_overflow = 2131624276;
        /**
         * Blank finals assigned in the static block below: they are not compile-time constants, so
         * readers load the field at run time instead of inlining its value, and they cannot be
         * used as switch case labels.
         */
        public static final int cancel;
        public static final int help_text;
        public static final int permission_title;
        public static final int settings;

        static {
            // Runs once when StringIds is first initialised; each blank final must be assigned
            // exactly once here, or the class will not compile.
            cancel = 2131624010;
            help_text = 2131624153;
            permission_title = 2131624213;
            settings = 2131624263;
        }
    }
}
