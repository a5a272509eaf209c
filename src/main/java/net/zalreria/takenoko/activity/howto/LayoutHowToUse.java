/*
 * Gives the help activity one top fragment and no behind fragment. init calls onLoadedData on that
 * fragment.
 */
package net.zalreria.takenoko.activity.howto;

import android.support.v4.app.Fragment;

import net.zalreria.takenoko.activity.HowToUseActivity;

public class LayoutHowToUse implements HowToUseActivity.Layout {

    private HowToUseView howtouseView = new HowToUseView();

    @Override
    public Fragment getFragmentAbove() {
        return howtouseView;
    }

    @Override
    public Fragment getFragmentBehind() {
        // Returns null because this screen has no behind pane.
        return null;
    }

    @Override
    public void init(HowToUseActivity act) {
        howtouseView.onLoadedData();
    }

}
