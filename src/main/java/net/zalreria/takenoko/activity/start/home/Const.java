/*
 * Holds color resource IDs for the home browse screen, one for each upload state: working, update
 * error and complete.
 */
package net.zalreria.takenoko.activity.start.home;

import net.zalreria.takenoko.R;

class Const {

    /** アップロード中の画面カラー */
    static final int ID_COLOR_HOME_BROWSE_WORKING_FOREGROUND = R.color.color_home_browse_working_foreground;
    /** 失敗の画面カラー */
    static final int ID_COLOR_HOME_BROWSE_UPDATEERROR_FOREGROUND = R.color.color_home_browse_updateerror_foreground;
    /** 完了の画面カラー */
    static final int ID_COLOR_HOME_BROWSE_COMPLETE_FOREGROUND = R.color.color_home_browse_complete_foreground;

}
