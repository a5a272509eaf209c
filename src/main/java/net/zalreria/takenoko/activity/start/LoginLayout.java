/*
 * Supplies the login screen as a RootActivity layout: init or reStart prepares a LoginView,
 * getFragmentAbove hands that fragment to the host, and no fragment is placed behind it. The
 * resume, destroy and mokuji-edit hooks do nothing here.
 */
package net.zalreria.takenoko.activity.start;

import android.support.v4.app.Fragment;

import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.RootActivity;
import net.zalreria.takenoko.util.Logcat;

public class LoginLayout implements RootActivity.Layout {
    @SuppressWarnings("unused")
    private static final String TAG = "net.zalreria.takenoko.activity.start";
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "LoginLayout";

    /**
     * Null until init or reStart runs, so getFragmentAbove returns null if it is called before
     * either.
     */
    private LoginView mLoginView = null;

    @Override
    public void onEditMokujiStart(RootActivity act) {
        // do nothing
    }

    @Override
    public void init(BaseActivity act) {
        Logcat.log(TAG, CLASS_NAME, "init");
        mLoginView = new LoginView();

        mLoginView.init(act);
    }

    @Override
    public void onResume(BaseActivity act) {
        // do nothing
        return;
    }

    @Override
    public Fragment getFragmentAbove() {
        return mLoginView;
    }

    @Override
    public Fragment getFragmentBehind() {
        return null;
    }

    @Override
    public void onDestroyApplication(BaseActivity act) {
        // do nothing
    }

    @Override
    public void reStart(BaseActivity act, Fragment base_fragment) {
        Logcat.log(TAG, CLASS_NAME, "reStart");
        // Reuses the fragment the host passes back instead of building a new one; the cast throws
        // ClassCastException if it is not a LoginView.
        mLoginView = (LoginView)base_fragment;
        mLoginView.init(act);
    }

}
