/*
 * Holds int constants and int arrays for attribute and resource lookups, grouped into two nested
 * classes. b_2 pairs arrays of attribute identifiers with index constants that name positions in
 * those arrays, so a value read against an array is located by its index constant. a_3 is a flat
 * table of named integer identifiers. Nothing here holds state or runs code.
 */
package android.support.v7.d;

public final class a_2 {
    /**
     * Each index constant is an offset into the array sharing its prefix:
     * FontFamily_fontProviderQuery = 5 selects the sixth and last entry of FontFamily, and
     * FontFamilyFont_font = 0 selects the first of FontFamilyFont's three entries.
     */
    public static final class b_2 {
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * RecyclerView indexes follow the array's element order, not name order:
         * android_orientation is 0 and android_descendantFocusability is 1, matching the two
         * smaller values at the front of the array.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        /**
         * Array lengths must cover the index ranges exactly: FontFamily has 6 entries for indexes
         * 0–5, FontFamilyFont has 3 for 0–2, and RecyclerView has 11 for 0–10. Adding or
         * reordering an entry means updating the matching index constants together, or reads land
         * on the wrong attribute.
         */
        public static final int[] FontFamily = new int[]{2130837625, 2130837626, 2130837627, 2130837628, 2130837629, 2130837630};
        public static final int[] FontFamilyFont = new int[]{2130837623, 2130837631, 2130837632};
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130837618, 2130837619, 2130837620, 2130837621, 2130837622, 2130837651, 2130837692, 2130837705, 2130837711};
    }

    /**
     * Most values step by one, but there are gaps, such as 2131034192 followed by 2131034196 and
     * 2131034198 followed by 2131034206. A value therefore can't be derived from its neighbour and
     * must be referenced by name.
     */
    public static final class a_3 {
        public static final int compat_button_inset_horizontal_material = 2131034188;
        public static final int compat_button_inset_vertical_material = 2131034189;
        public static final int compat_button_padding_horizontal_material = 2131034190;
        public static final int compat_button_padding_vertical_material = 2131034191;
        public static final int compat_control_corner_material = 2131034192;
        public static final int fastscroll_default_thickness = 2131034196;
        public static final int fastscroll_margin = 2131034197;
        public static final int fastscroll_minimum_range = 2131034198;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131034206;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131034207;
        public static final int item_touch_helper_swipe_escape_velocity = 2131034208;
        public static final int notification_action_icon_size = 2131034209;
        public static final int notification_action_text_size = 2131034210;
        public static final int notification_big_circle_margin = 2131034211;
        public static final int notification_content_margin_start = 2131034212;
        public static final int notification_large_icon_height = 2131034213;
        public static final int notification_large_icon_width = 2131034214;
        public static final int notification_main_column_padding_top = 2131034215;
        public static final int notification_media_narrow_margin = 2131034216;
        public static final int notification_right_icon_size = 2131034217;
        public static final int notification_right_side_padding_top = 2131034218;
        public static final int notification_small_icon_background_padding = 2131034219;
        public static final int notification_small_icon_size_as_large = 2131034220;
        public static final int notification_subtext_size = 2131034221;
        public static final int notification_top_pad = 2131034222;
        public static final int notification_top_pad_large_text = 2131034223;
    }
}
