/*
 * Controls the browse section of the home screen. attachView finds the container, list,
 * empty-message text and loading area and stores the listener. show reveals the section with a
 * loading indicator, and onAttachDataToView loads the history rows into a HomeBrowseListView and
 * hides that indicator. The first data attach creates the list adapter and later attaches refresh
 * it; close drops the adapter so the next attach creates a new one.
 */
package net.zalreria.takenoko.activity.start.home;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.Logcat;

public class HomeBrowseView {
    @SuppressWarnings("unused")
    private static final String TAG = "net.zalreria.takenoko.activity.start.home";
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "HomeBrowseView";

    private HomeBrowseListView.Listener listener = null;
    private LinearLayout mLytBrowse = null;
    private ListView listview = null;
    private LinearLayout mLoading = null;

    /**
     * Holds the history rows and creates the ListView adapter on the first data attach.
     */
    private HomeBrowseListView adapter = new HomeBrowseListView();

    /**
     * Must run before show or onAttachDataToView, because both use the views found here.
     */
    public void attachView(
            View view,
            HomeBrowseListView.Listener listener) {
        this.listener = listener;

        mLytBrowse = (LinearLayout)view.findViewById(R.id.lytBrowse);
        listview = (ListView)view.findViewById(R.id.listViewBrowse);
        adapter.setTextViewEmptyMessage((TextView)view.findViewById(R.id.listViewEmpty));
        mLoading = (LinearLayout)view.findViewById(R.id.lytprogArea);

        // アダプター、データ関連がらみはonAttachDataToViewで処理する

        Logcat.log(TAG, CLASS_NAME, "attachView");
    }

    /**
     * The loading area stays visible until onAttachDataToView hides it.
     */
    public void show() {
        mLytBrowse.setVisibility(View.VISIBLE);

        dispMainLoading();
    }

    public void hide() {
        mLytBrowse.setVisibility(View.GONE);
    }

    public void onAttachDataToView(
            Activity act,
            ApplicationData data) {
        Logcat.logCheckNULL(TAG, CLASS_NAME, "onAttachDataToView", data, "data");

        // Rows are replaced before the adapter is either created or refreshed, so both paths show
        // the new data.
        adapter.setData(data.history);

        if(adapter.isAdapterCreated()) {
            Logcat.log(TAG, CLASS_NAME, "onAttachDataToView", "refresh");
            adapter.refresh();
        } else {
            Logcat.log(TAG, CLASS_NAME, "onAttachDataToView", "attachListViewWithData");
            // 初期起動の場合はここを通る
            adapter.attachListViewWithData(act, listview, listener);
        }

        hideMainLoading();

        Logcat.log(TAG, CLASS_NAME, "onAttachDataToView", "end");
    }

    private void dispMainLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    private void hideMainLoading() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Only the adapter is dropped; the views and the listener stay, so the next onAttachDataToView
     * attaches a new adapter to the same ListView.
     */
    public void close() {

        adapter.destroyAdapter();

        Logcat.log(TAG, CLASS_NAME, "close");
    }

}
