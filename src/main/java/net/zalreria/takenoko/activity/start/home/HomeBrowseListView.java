/*
 * Keeps the rows of the home screen's history list and binds them to a ListView. setData copies
 * each HistoryModel entry into a Row and gives it a RowState from its upload state.
 * attachListViewWithData creates the adapter over that same row list, and refresh only notifies
 * the adapter, so later setData calls reach the view through the shared list. When a row is drawn,
 * its RowState builds the matching HomeBrowseRowItems holder and passes it the Listener. An
 * empty-message TextView is shown whenever there are no rows.
 */
package net.zalreria.takenoko.activity.start.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.model.HistoryModel;
import net.zalreria.takenoko.util.Logcat;

public class HomeBrowseListView {
    @SuppressWarnings("unused")
    private static final String TAG = "net.zalreria.takenoko.activity.start.home";
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "HomeBrowseListView";

    /**
     * Passed unchanged through the adapter to each row holder's attach when the row is drawn.
     */
    interface Listener {
        ApplicationData getApplicationData();

        void openBrowser(String note_guid);

        /**
         * Evernoteアプリで開示する
         * @param noteGuid
         */
        void openEvernoteApp(String noteGuid);

        void edit(String note_guid);

        void openMokujiNote(
                String note_guid,
                String note_name
                );

        void deleteHistory(
                String note_guid,
                String note_name
                );

        void destroyWorking(String key_moji_updated);

        void moveToHistory(HistoryModel.FailedData failedData);

        void retryMokuji(String key_moji_updated);

    }

    /**
     * Null until attachListViewWithData runs and again after destroyAdapter; refresh assumes it is
     * set.
     */
    private ListAdapter adapter = null;
    /**
     * The adapter is given this same list object, so it is cleared and refilled in place and never
     * replaced; otherwise refresh would not show new data.
     */
    private List<Row> elements = new ArrayList<Row>();
    /**
     * True after setData when at least one entry is uploading, failed or in any other non-complete
     * state.
     */
    private boolean isWorking = false;
    private TextView listViewEmpty = null;

    /**
     * Must be called before attachListViewWithData or refresh, because attachTextViewEmptyMessage
     * dereferences this view. The view is hidden until the first attach decides whether to show
     * it.
     */
    void setTextViewEmptyMessage(TextView text_view) {
        listViewEmpty = text_view;
        listViewEmpty.setVisibility(View.GONE);
    }

    void setData(HistoryModel history) {

        // Clearing before refilling keeps repeated calls from duplicating rows; the adapter sees
        // the change only after refresh or a new attach.
        elements.clear();
        isWorking = false;

        for(HistoryModel.Data data : history.getList()) {

            Row r = new Row();

            r.noteGuid = data.noteGuid;
            r.noteName = data.noteName;
            r.key = data.keyUpDated;
            r.updated = data.updated;

            switch(data.state) {
            case UPLOADING:
                r.uploading();
                isWorking = true;
                break;
            case COMPLETE:
                r.complete();
                break;
            // Any state other than UPLOADING or COMPLETE is shown as failed and counts as work in
            // progress.
            case FAILED:
            default:
                r.failed();
                isWorking = true;
            }

            Logcat.log(TAG, CLASS_NAME, "setData", "r.noteName:" + r.noteName);

            elements.add(r);
        }

        Logcat.log(TAG, CLASS_NAME, "setData", "end");

    }

    /**
     * Reflects only the data from the last setData call, not live upload progress.
     */
    boolean isWorking() {
        // 精度は悪いが無いよりまし。
        return isWorking;
    }

    boolean isAdapterCreated() {
        return adapter != null;
    }

    public void destroyAdapter() {
        adapter = null;
    }

    void attachListViewWithData(
            Context context,
            ListView listview,
            Listener listener
            ) {
        adapter = new ListAdapter(context, elements, listener);
        listview.setAdapter(adapter);
        attachTextViewEmptyMessage();
    }

    /**
     * Requires the adapter to exist, so callers check isAdapterCreated first, as HomeBrowseView
     * does.
     */
    void refresh() {
        adapter.notifyDataSetChanged();
        attachTextViewEmptyMessage();
    }

    /**
     * Example: after setData with an empty history, the size is 0 and the message becomes visible.
     */
    private void attachTextViewEmptyMessage() {
        if(elements.size() > 0) {
            listViewEmpty.setVisibility(View.GONE);
        } else {
            listViewEmpty.setVisibility(View.VISIBLE);
        }
    }

    private class ListAdapter extends ArrayAdapter<Row> {
        private final Listener listener;

        public ListAdapter(Context context, List<Row> list,  Listener listener) {
            // Passes 0 as the layout resource because getView inflates the row layout itself and
            // never uses a default one.
            super(context, 0, list);
            this.listener = listener;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row view when one is given; otherwise it inflates the row layout
            // with no parent.
            if(view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.activity_home_browse_row, null);
            }
            final Row r = getItem(position);

            // A recycled view may have shown a row in another state, so the holder for this row's
            // state is built and attached again on every call.
            r.state.attach(getContext(), view, r, listener);

            return view;
        }

    }

    static class Row {
        public long updated;
        public String noteGuid = null;
        public String noteName = null;
        public String key = null;

        /**
         * setData sets this on every row through uploading, failed or complete, and getView
         * dispatches on it.
         */
        RowState state;

        public void uploading() {
            state = RowState.UPLOADING;
        }

        public void failed() {
            state = RowState.FAILED;
        }

        public void complete() {
            state = RowState.COMPLETE;
        }

    }

    /**
     * Each state builds its matching HomeBrowseRowItems holder over the row view and hands it the
     * row and the listener.
     */
    enum RowState {
        UPLOADING {
            @Override
            void attach(Context context, View view, Row r, Listener listener) {
                HomeBrowseRowItems.Uploaing u = new HomeBrowseRowItems.Uploaing(context, view);
                u.attach(r, listener);
            }
        },
        FAILED {
            @Override
            void attach(Context context, View view, Row r, Listener listener) {
                HomeBrowseRowItems.Failed f = new HomeBrowseRowItems.Failed(context, view);
                f.attach(r, listener);
            }
        },
        COMPLETE {
            @Override
            void attach(Context context, View view, Row r, Listener listener) {
                HomeBrowseRowItems.Complete c = new HomeBrowseRowItems.Complete(context, view);
                c.attach(r, listener);
            }
        };

        abstract void attach(Context context, View view, Row r, Listener listener);

    };

}
