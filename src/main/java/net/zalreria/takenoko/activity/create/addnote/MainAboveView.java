/*
 * A fragment for the upper area of the add-note screen, made of a header, a list of searched notes
 * with a message and progress bar, and a group of progress buttons. A parent screen calls init to
 * set the listener, then drives it with setBootMode, startSearch and endSearch, which pass their
 * view work to requestViewOperation instead of touching views directly. onAttachDataToView binds
 * the note search results and the add-note dataset to the list, creating the list adapter on the
 * first call and refreshing it on later calls. The list callbacks load more results, load note
 * summaries and add or remove checked notes in the shared ApplicationData singleton. The
 * isMoreReading flag keeps load-more requests one at a time.
 */
package net.zalreria.takenoko.activity.create.addnote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.CreateDistoributor;
import net.zalreria.takenoko.activity.SaveNoteActivity;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.activity.create.ProgressButtonGroup;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.model.ResourceData;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public class MainAboveView extends ViewSyncFragment {
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "MainAboveView";
    /**
     * The package name serves as the log tag, while CLASS_NAME, with suffixes such as "$1" or "$4"
     * inside callbacks, marks where each log line comes from.
     */
    private static final String TAG = "net.zalreria.takenoko.activity.create.addnote";

    /**
     * Set only by init, and used by button clicks and by the AUTHEXPIRED handling, so init must
     * run before any of these fire.
     */
    private ScreenLayoutAddNote.Listener listener;
    private ProgressButtonGroup proguress_button;
    private MainAboveHeaderView header = new MainAboveHeaderView();
    private MainAboveListView mlist = new MainAboveListView();
    /**
     * Kept in a field so the queued operation reads it when it runs; if setBootMode is called
     * twice before that, both queued operations use the latest mode.
     */
    private CreateResourceGroup.SearchMode boot_mode;
    /**
     * Read and written only by loadMore and its callback.
     */
    private boolean isMoreReading = false;

    public void init(ScreenLayoutAddNote.Listener listener) {
        this.listener = listener;
    }

    public void setBootMode(CreateResourceGroup.SearchMode mode, final boolean isSlidable) {
        boot_mode = mode;
        // boot_mode is assigned before this log line, so a null mode is stored and then throws
        // here on mode.name().
        Logcat.log(TAG, CLASS_NAME, "setBootMode", "hhhh:" + mode.name());
        requestViewOperation(new ViewParts() {
            @Override
            public void execute() {
                mlist.changeMessage(boot_mode, isSlidable);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the returned root is the whole fragment view.
        View view = inflater.inflate(R.layout.activity_create_above, null);
        LinearLayout main_area = (LinearLayout) view.findViewById(R.id.lytMainArea);
        // Clears whatever the layout already placed in the main area, so the add-note layout ends
        // up as its only child.
        if (main_area.getChildCount() > 0) {
            main_area.removeAllViews();
        }
        View addnote = inflater.inflate(R.layout.activity_create_above_addnote, null);
        {
            header.attach(addnote);
            main_area.addView(addnote);
            // The list shows its first message and its progress bar through these views from the
            // add-note layout, not from the outer layout.
            mlist.attachView(
                    (TextView) addnote.findViewById(R.id.textViewFirstMessage),
                    (ProgressBar) addnote.findViewById(R.id.progressBarAddNote)
            );
        }

        { // プログレスボタン
            // A new button group is built on each onCreateView and replaces the field, so doCheck
            // and doUncheck always act on the current view's buttons.
            proguress_button = createProgressButton(getActivity(), view);
        }
        return view;

    }

    private ProgressButtonGroup createProgressButton(final Activity act, View view) {
        // Built in ADD_NOTE mode, so this screen's own add-note button has nothing to do.
        ProgressButtonGroup btn = new ProgressButtonGroup(act, view, CreateDistoributor.ScreenMode.ADD_NOTE);
        btn.setClickListener(new ProgressButtonGroup.Listener() {

            @Override
            public void onClickBackButton() {
                listener.onCloseActivity();
            }

            @Override
            public void onClickAddNoteButton() {
                // ボタンなし
            }

            @Override
            public void onClickMokujiButton() {
                listener.onChangeSreen(CreateDistoributor.ScreenMode.CONFIRM_MOKUJI);
            }

            @Override
            public void onClickBackLinkButton() {
                listener.onChangeSreen(CreateDistoributor.ScreenMode.EDIT_BACKLINK);
            }

            @Override
            public void onClickNextButton(CreateDistoributor.ScreenMode next_screen) {
                listener.onChangeSreen(next_screen);
            }

            @Override
            public void onClickLastButton() {
                // Unlike the other buttons, this one starts the save activity itself rather than
                // going through the listener.
                SaveNoteActivity.start(act);
            }
        });
        btn.show();
        return btn;
    }

    public void startSearch(final CreateResourceGroup.SearchMode mode, final String label) {
        requestViewOperation(new ViewParts() {

            @Override
            public void execute() {
                Logcat.log(TAG, CLASS_NAME + "$4", "execute", "start search");
                header.startSearch(getActivity(), label, mode);
                mlist.startSearch();
            }
        });
        // Runs at once, outside the queued operation, so the list is emptied when startSearch is
        // called, whether or not the header and list updates have run yet.
        mlist.clear();
    }

    public void endSearch() {
        requestViewOperation(new ViewParts() {

            @Override
            public void execute() {
                // Only the header is updated; the list keeps its current state.
                header.endSearch(getActivity());
            }
        });
    }

    @Override
    protected void onAttachDataToView(View view) {
        Logcat.log(TAG, CLASS_NAME, "onAttachDataToView");
        Activity act = getActivity();
        ApplicationData data = ApplicationData.getInstance(act);
        // The display-summary checkbox decides whether the list shows note content.
        boolean isContent = ActionBarMenuItems.CHECK_BOX.DISP_NOTE_SUMMARY.get(act);
        mlist.setData(data.search_note, data.create.addnote.dataset, isContent);
        Context context = getActivity().getApplicationContext();
        // The first call attaches the adapter to the ListView; later calls refresh it and hide the
        // footer that a failed load-more may have shown.
        if (mlist.isAdapterCreated()) {
            mlist.refresh();
            mlist.hideFooter();
        } else {
            mlist.attachListView(context, (ListView) view.findViewById(R.id.listViewAddNote), listview_listener);
        }
    }


    /**
     * Handles the list's paging, summary and checkbox events, and uses the same ApplicationData
     * instance as onAttachDataToView.
     */
    MainAboveListView.Listener listview_listener = new MainAboveListView.Listener() {

        @Override
        public void loadMore() {
            // This flag lets only one load-more request run at a time. It is reset at the end of
            // the callback and on the view-unavailable return; an AUTHEXPIRED return leaves it
            // true, as the screen is left for re-login.
            if (!isMoreReading) {
                isMoreReading = true;
                Logcat.log(TAG, CLASS_NAME + "$1", "loadMore");
                final Activity act = getActivity();
                final ApplicationData data = ApplicationData.getInstance(act);
                // The header shows a searching state until header.endSearch runs at the end of the
                // callback.
                header.startReSearch(act);
                data.search_note.requestNoteMore(act, new BaseEN.Listener() {
                    @Override
                    public void onLoad(final ResourceData.Status status) {
                        Logcat.log(TAG, CLASS_NAME + "$1$1", "onLoad", "loadMoreResultStatus:" + status.name());
                        final ApplicationData data = ApplicationData.getInstance(act);
                        // Only a COMPLETE result rebinds the list; every other status leaves the
                        // current entries as they are.
                        if (status == ResourceData.Status.COMPLETE) {
                            if (!isViewAvailable()) {
                                Logcat.log(TAG, CLASS_NAME + "$1$1", "onLoad", "viewが利用不可のため離脱");
                                isMoreReading = false;
                                return; // まずはViewが利用できない場合、離脱できるようにする
                            }
                            boolean isContent = ActionBarMenuItems.CHECK_BOX.DISP_NOTE_SUMMARY.get(act);
                            mlist.setData(data.search_note, data.create.addnote.dataset, isContent);
                            if (mlist.isAdapterCreated()) {
                                mlist.refresh();
                            }
                        } else {
                            if (ResourceData.Status.AUTHEXPIRED == status) {
                                // 再ログインする場合このViewから移動させる
                                listener.forceLogout();
                                return;
                            } else if (ResourceData.Status.RATE_LIMIT_REACHED == status) {
                                data.toast.requestDispRateLimitReachedToast(act.getApplicationContext(), 5000);
                            } else {
                                // The footer stays visible until a later onAttachDataToView hides
                                // it.
                                mlist.displayFooter();
                                data.toast.requestDispAddNoteErrorToast(act.getApplicationContext(), R.string.msg_create_addnote_error_load, 10000);
                            }
                        }

                        // Reached after success, rate-limit and general errors, so the header
                        // leaves its searching state and another load-more can start.
                        header.endSearch(act);
                        isMoreReading = false;
                    }
                });
            }
        }

        @Override
        public void onReqestContent(final String guid) {
            final Activity act = getActivity();
            final ApplicationData data = ApplicationData.getInstance(act);
            data.search_note.requestSummary(act, guid, new BaseEN.Listener() {

                @Override
                public void onLoad(ResourceData.Status status) {
                    Logcat.log(TAG, CLASS_NAME + "$1$1", "onReqestContent", "onReqestContentResultStatus:" + status.name());
                    final ApplicationData data = ApplicationData.getInstance(act);
                    if (status == ResourceData.Status.COMPLETE) {
                        if (!isViewAvailable()) {
                            Logcat.log(TAG, CLASS_NAME + "$1$1", "onLoad", "viewが利用不可のため離脱");
                            mlist.stopContentLoading(guid);
                            return; // まずはViewが利用できない場合、離脱できるようにする
                        }
                        boolean isContent = ActionBarMenuItems.CHECK_BOX.DISP_NOTE_SUMMARY.get(act);
                        // The list is only rebound here; the refresh happens below, after the
                        // loading state for this guid ends.
                        mlist.setData(data.search_note, data.create.addnote.dataset, isContent);
                    } else {
                        if (ResourceData.Status.AUTHEXPIRED == status) {
                            // 再ログインする場合このViewから移動させる
                            listener.forceLogout();
                            return;
                        } else if (ResourceData.Status.RATE_LIMIT_REACHED == status) {
                            data.toast.requestDispRateLimitReachedToast(act.getApplicationContext(), 5000);
                        } else {
                            Utility.showToast(act, R.string.msg_create_addnote_error_load);
                        }
                    }
                    // This runs after success and after rate-limit or general errors, so the
                    // note's loading state always ends. The view-unavailable return ends it
                    // itself; the AUTHEXPIRED return skips it.
                    mlist.stopContentLoading(guid);
                    if (mlist.isAdapterCreated()) {
                        mlist.refresh();
                    }
                }

            });
        }

        @Override
        public void doUncheck(String guid) {
            Activity act = getActivity();
            ApplicationData data = ApplicationData.getInstance(act);
            // The size is checked before the delete request is made, so a count of exactly 1 means
            // this uncheck removes the last note and the buttons are told that all notes are gone.
            if (1 == data.create.addnote.dataset.size()) {
                proguress_button.onAllNoteDelete();
            }
            data.create.addnote.reqestDeleteData(act, data, guid);
        }

        @Override
        public void doCheck(final String guid, final String title, final long created, final long updated) {
            Activity act = getActivity();
            ApplicationData data = ApplicationData.getInstance(act);
            // The buttons switch to their has-notes state only while the group is hidden, which is
            // the first check after the list was empty.
            if (proguress_button.isVisibleGone()) {
                proguress_button.onfirstNoteAdd();
            }
            // The title and both timestamps are passed through unchanged with the guid.
            data.create.addnote.reqestAddData(act, data, guid, title, created, updated);
        }
    };

    /**
     * True when the note search result list has zero entries; data and its search_note must be
     * non-null.
     */
    public boolean isEmpty(ApplicationData data) {
        return data.search_note.getSearchResult().size() == 0;
    }


}
