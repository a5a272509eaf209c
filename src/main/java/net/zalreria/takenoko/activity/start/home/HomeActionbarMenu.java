/*
 * Builds the home screen's action-bar overflow menu. createMneu adds one sub-menu, shown always as
 * an icon, and fills it with an entry for each Items constant that the current Logcat.MODE allows.
 * Clicking an entry calls that constant's onClick with the RootActivity, which starts the settings
 * activity or the version-history activity or, for the DEVELOP entry, clears the create edit mode.
 */
package net.zalreria.takenoko.activity.start.home;

import android.content.res.Resources;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.RootActivity;
import net.zalreria.takenoko.activity.VersionHistoryActivity;
import net.zalreria.takenoko.activity.settings.SettingsActivity;
import net.zalreria.takenoko.util.Logcat;

public class HomeActionbarMenu {
    /**
     * HomeActivity用の ActionBarメニュー
     * @param act
     * @param menu
     */
    public void createMneu(
            final RootActivity act,
            Menu menu
            ) {
        // The sub-menu has an empty title; the icon set after the loop is what shows it in the
        // action bar.
        SubMenu sub_menu = menu.addSubMenu("");

        Resources r = act.getResources();

        for(final Items menu_item : Items.values()) {
            // An entry is skipped when the current mode's ordinal is greater than its disp_mode
            // ordinal, so it appears only while Logcat.MODE is declared at or before that mode in
            // DebugMode.
            if(Logcat.MODE.ordinal() > menu_item.disp_mode.ordinal()) {
                continue;
            }

            sub_menu.add(menu_item.getTitle(r)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    menu_item.onClick(act);
                    // Returning true marks the click as handled, so the menu does no further
                    // handling of it.
                    return true;
                }
            });
        }

        // getItem returns the MenuItem that stands for the sub-menu itself, so the icon and
        // SHOW_AS_ACTION_ALWAYS apply to the overflow button, not to any entry.
        MenuItem menu_item = sub_menu.getItem();
        menu_item.setIcon(R.drawable.ic_more_blue);
        menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    /**
     * Declaration order fixes the order of the entries in the menu.
     */
    private enum Items {
        SETTING(
                R.string.label_text_actionmenu_settings,
                Logcat.DebugMode.RELEASE
                ) {
            @Override
            void onClick(RootActivity act) {
                AppDef.IntentType.SETTING_ACTIVITY_START.startActivity(act, SettingsActivity.class);
            }
        },
        CHANGE_HISTORY(
                R.string.title_activity_version_history,
                Logcat.DebugMode.RELEASE
                ) {
            @Override
            void onClick(RootActivity act) {
                AppDef.IntentType.VERSION_HISTORY_ACTIVITY.startActivity(act, VersionHistoryActivity.class);
            }
        },
        TEST_CREATE_ACTIVITY(
                R.string.label_text_actionmenu_test_bootCreateActivity,
                Logcat.DebugMode.DEVELOP
                ) {
            @Override
            void onClick(RootActivity act) {
                ApplicationData data = ApplicationData.getInstance(act);
                // Passes the application context rather than the activity when clearing the edit
                // mode.
                data.create.clearEditMode(act.getApplicationContext());
            }
        },
        ;

        /**
         * String resource ID, resolved to the entry's title by getTitle.
         */
        int titleID;
        /**
         * Lowest-ordinal-sided mode setting: the entry is shown only while Logcat.MODE's ordinal
         * does not exceed this one.
         */
        Logcat.DebugMode disp_mode;

        Items(
                int titleID,
                Logcat.DebugMode disp_mode
                ){
            this.titleID = titleID;
            this.disp_mode = disp_mode;
        }

        String getTitle(Resources r) {
            return r.getString(titleID);

        }

        /**
         * Each constant supplies its own click action.
         */
        abstract void onClick(RootActivity act);

    }

}
