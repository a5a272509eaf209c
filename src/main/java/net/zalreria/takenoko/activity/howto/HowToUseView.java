/*
 * Fragment for the help screen's top menu. onCreateView inflates the layout, attaches an ad to it
 * and keeps a reference to the list. onAttachDataToView later fills that list with the contact
 * menu.
 */
package net.zalreria.takenoko.activity.howto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.util.AdMobEx;
import net.zalreria.takenoko.util.Logcat;

/**
 * ヘルプ画面のトップMenuビュー.
 */
public class HowToUseView extends ViewSyncFragment {

    /** ロガー用 */
    private static final String TAG = "net.zalreria.tokoroten.activity.views.howto";
    private static final String CLASS_NAME = "HowToUseView";

    /** リストビュー */
    private ListView list_view = null;

    private HowToUseListView adapter = new HowToUseListView();

    private AdMobEx adMob = new AdMobEx();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(R.layout.activity_how_to_use, null);
        // The ad is attached to the inflated root before that root is returned.
        adMob.attach(getActivity(), base);

        list_view = (ListView)base.findViewById(R.id.listViewHowToUse);

        return base;
    }

    @Override
    protected void onAttachDataToView(View view) {
        Logcat.log(TAG, CLASS_NAME, "onAttachDataToView");
        // list_view is set in onCreateView, so this must run after the view exists or the adapter
        // is attached to null.
        adapter.attach(getActivity(), list_view);
    }

}
