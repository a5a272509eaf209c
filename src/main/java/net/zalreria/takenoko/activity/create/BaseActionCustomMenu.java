/*
 * Puts a one-entry drop-down spinner at the right of the action bar; a subclass lays out and binds
 * the collapsed face and the open rows through the three abstract methods. createListNavigation
 * builds the spinner and its adapter. Each drop-down row gets, via attah, a listener that closes
 * the spinner and then rebuilds the whole custom view by calling createListNavigation again with
 * the same arguments. show and hide only flip a flag that the next createListNavigation reads, so
 * they take effect when that method next runs.
 */
package net.zalreria.takenoko.activity.create;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsLinearLayout;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BaseSlidingActivity;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public abstract class BaseActionCustomMenu {

    private static final String CLASS_NAME = "BaseActionCustomMenu";
    private static final String TAG = "net.zalreria.takenoko.activity.create";

    /**
     * Replaced by every createListNavigation call; the close listener reads this field when
     * clicked, so it closes the most recently built spinner.
     */
    private IcsSpinnerEx spinner = null;

    /**
     * Read only at the start of createListNavigation; true until hide is called.
     */
    private boolean available = true;


    public void show() {
        this.available = true;
        Logcat.log(TAG, CLASS_NAME, "show");
    }

    public void hide() {
        this.available = false;
        Logcat.log(TAG, CLASS_NAME, "hide");
    }

    public void createListNavigation(final BaseSlidingActivity act, final Menu menu, final MenuCloseListener listener) {

        final ActionBar actionBar = act.getSupportActionBar();

        // When hidden, the custom view is switched off rather than removed, and no spinner is
        // built.
        if ( !this.available ) {
            actionBar.setDisplayShowCustomEnabled(false);
            return;
        }

        // The adapter holds only this menu, so position is 0 in the adapter callbacks.
        List<BaseActionCustomMenu> list = new ArrayList<BaseActionCustomMenu>();
        list.add(this);

        spinner = new IcsSpinnerEx(act);
        // Rows receive this wrapper rather than the caller's listener; the caller's listener is
        // only passed along to the rebuild and is not invoked here.
        spinner.setAdapter(new NavigationListAdapter(act, list, new MenuCloseListener() {
            public void onClick() {
                spinner.close(new IcsSpinnerEx.Listener() {
                    public void onClosed() {
                        createListNavigation(act, menu, listener);
                    }
                });
            }
        }));

        IcsLinearLayout listNavLayout = (IcsLinearLayout)act.getLayoutInflater().inflate(R.layout.abs__action_bar_tab_bar_view, null);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params2.gravity = Gravity.CENTER;
        listNavLayout.addView(spinner, params2);
        listNavLayout.setGravity(Gravity.RIGHT);

        actionBar.setCustomView(listNavLayout, new ActionBar.LayoutParams(Gravity.RIGHT));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private final class NavigationListAdapter extends ArrayAdapter<BaseActionCustomMenu> {

        private final MenuCloseListener listener;

        public NavigationListAdapter(Context p_context, List<BaseActionCustomMenu> list, MenuCloseListener listener) {
            super(p_context, 0, list);
            this.listener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The collapsed face is inflated once and reused as it is; no data is bound to it.
                view = LayoutInflater.from(getContext()).inflate((getItem(position)).getActionBarLayout(), null);
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            BaseActionCustomMenu items = getItem(position);

            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(items.getMenuItemLayout(), null );
            }

            // Binding runs on every call, recycled views included, so attah also sees views it has
            // already bound.
            items.attah(getContext(), view, listener);

            return view;
        }

    }

    protected abstract int getActionBarLayout();
    protected abstract int getMenuItemLayout();
    protected abstract void attah(Context context, View view, MenuCloseListener listener);

    public interface MenuCloseListener {
        public void onClick();
    }

    private static class IcsSpinnerEx extends IcsSpinner {
        public IcsSpinnerEx(Context context) {
            super(context, null, R.attr.actionDropDownStyle);
        }

        /**
         * Hands 200 to Utility.sleepTimer; once its callback fires, the spinner runs
         * onDetachedFromWindow on itself and only then reports onClosed, which triggers the
         * rebuild.
         */
        public void close(Listener p_listener) {
            sleepTimer(200, p_listener);
        }

        private void sleepTimer(final int msec, final Listener listener) {
            Utility.sleepTimer(msec, new Utility.SleepListener() {
                public void onPostExecute() {
                    onDetachedFromWindow();
                    listener.onClosed();
                }
            });
        }

        interface Listener {
            public void onClosed();
        }
    }
}
