/*
 * Describes the back-link editing screen for CreateActivity. It uses a single MainBackLinkView as
 * the above fragment, has no behind fragment and turns sliding off. It also supplies an action bar
 * with the back-link title and logo, and an overflow menu with one destroy entry. init creates the
 * fragment, so getFragmentAbove returns null until init has run.
 */
package net.zalreria.takenoko.activity.create.editbacklink;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.util.DialogUtility;

public class ScreenLayoutEditBackLink implements CreateActivity.Layout {

    /**
     * Created in init, together with the listener that its buttons call.
     */
    private MainBackLinkView mMainView = null;

    @Override
    public Fragment getFragmentAbove() {
        return mMainView;
    }

    @Override
    public Fragment getFragmentBehind() {
        // No behind fragment is supplied, which matches isSlidingMenu returning false and init
        // disabling sliding.
        return null;
    }


    @Override
    public boolean isSlidingMenu() {
        return false;
    }

    @Override
    public CreateActivity.ActionBar getActionBar(BaseActivity act) {
        return new CreateActivity.ActionBar(act) {
            @Override
            protected int titleID() {
                return R.string.label_text_backlink_title;
            }

            @Override
            protected int logoID() {
                return R.drawable.ic_actionbar_backlink;
            }
        };
    }

    @Override
    public void init(final CreateActivity act, boolean isBootFromHome, CreateActivity.ScreenListener listener) {

        act.setDisableSliding();
        mMainView = new MainBackLinkView();
        mMainView.init(listener);

    }

    @Override
    public void onCreateMenu(final CreateActivity act, Menu menu) {

        // The submenu has an empty title; its own item gets the icon and is always shown, so the
        // menu appears as a single action-bar button.
        SubMenu sub_menu = menu.addSubMenu("");

        MenuItem item = sub_menu.add(R.string.label_addnote_above_actionmenu_destroy);
        item.setIcon(R.drawable.ic_destroy40px);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                DialogUtility dialog = new DialogUtility(act);
                // Asks for confirmation first; only the OK callback runs destroyDraftMokuji.
                dialog.show(R.string.label_addnote_above_actionmenu_destroy,
                        R.string.label_addnote_above_actionmenu_destroy_msg,
                        new DialogUtility.DialogListener() {
                    @Override
                    public void onClickDialogOK() {
                        CreateActivity.destroyDraftMokuji(act);
                    }
                });
                // Returning true marks the click as handled.
                return true;
            }
        });

        MenuItem menu_item = sub_menu.getItem();
        menu_item.setIcon(R.drawable.ic_more_blue);
        menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
}
