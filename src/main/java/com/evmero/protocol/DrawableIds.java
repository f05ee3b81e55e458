package com.evmero.protocol;

import com.sellero.health.R;

/**
 * The SDK's dial art among the app's resources.
 */
public class DrawableIds {
    public static class drawable {
        public static final int dial_edit_bg_black_circle = R.drawable.dial_edit_bg_black_circle;
        public static final int round_240_240_a_default_bg = R.drawable.round_240_240_a_default_bg;
        public static final int round_240_240_battery = R.drawable.round_240_240_battery;
        public static final int round_240_240_calorie = R.drawable.round_240_240_calorie;
        public static final int round_240_240_cover_rect_round = R.drawable.round_240_240_cover_rect_round;
        public static final int round_240_240_datestyle_1 = R.drawable.round_240_240_datestyle_1;
        public static final int round_240_240_datestyle_2 = R.drawable.round_240_240_datestyle_2;
        public static final int round_240_240_distance = R.drawable.round_240_240_distance;
        public static final int round_240_240_heart = R.drawable.round_240_240_heart;
        public static final int round_240_240_sleep = R.drawable.round_240_240_sleep;
        public static final int round_240_240_small_bg = R.drawable.round_240_240_small_bg;
        public static final int round_240_240_step = R.drawable.round_240_240_step;
        public static final int round_240_240_time = R.drawable.round_240_240_time;
        public static final int round_360_360_battery = R.drawable.round_360_360_battery;
        public static final int round_360_360_calorie = R.drawable.round_360_360_calorie;
        public static final int round_360_360_cover_rect_round = R.drawable.round_360_360_cover_rect_round;
        public static final int round_360_360_datestyle_1 = R.drawable.round_360_360_datestyle_1;
        public static final int round_360_360_datestyle_2 = R.drawable.round_360_360_datestyle_2;
        public static final int round_360_360_distance = R.drawable.round_360_360_distance;
        public static final int round_360_360_heart = R.drawable.round_360_360_heart;
        public static final int round_360_360_sleep = R.drawable.round_360_360_sleep;
        public static final int round_360_360_small_bg = R.drawable.round_360_360_small_bg;
        public static final int round_360_360_step = R.drawable.round_360_360_step;
        public static final int round_360_360_time = R.drawable.round_360_360_time;
    }
}
