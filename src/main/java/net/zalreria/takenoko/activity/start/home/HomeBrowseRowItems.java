/*
 * Restyles one home-screen browse row for one of three states (complete, uploading, failed) and
 * wires its taps to a HomeBrowseListView.Listener. ViewItem finds each part of a row by id inside
 * the row's root view. Base keeps the context and that root and offers setters for those parts;
 * each subclass's attach first sets the note name and then applies its own icon, colours,
 * listeners and menu visibility. Failed rows open BrowseFailedDialog, which reads the failed entry
 * from the application's history and offers stop, cancel and retry. The menu on complete rows
 * opens ListActionDialog, whose choices map by index onto MENU_LIST constants.
 */
package net.zalreria.takenoko.activity.start.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.dao.db.browse.WorkAddedNoteHelper;
import net.zalreria.takenoko.dao.db.browse.WorkDraftTableHelper;
import net.zalreria.takenoko.model.HistoryModel;
import net.zalreria.takenoko.util.DialogUtility;
import net.zalreria.takenoko.util.ItemDialogUtility;
import net.zalreria.takenoko.util.Logcat;

public class HomeBrowseRowItems {
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "HomeBrowseRowItems";
    private static final String TAG = "net.zalreria.takenoko.activity.start.home";

    /**
     * Each constant finds one part of a row by id inside whatever root view it is given, so the
     * same lookup serves every inflated row; nothing is cached, and the search runs again on each
     * call.
     */
    enum ViewItem {
        ICON {
            @Override
            View getView(View view) {
                return view.findViewById(R.id.lytIcon);
            }
        },
        ROW {
            @Override
            View getView(View view) {
                return view.findViewById(R.id.lytBrowseRow);
            }
        },
        TEXT {
            @Override
            View getView(View view) {
                return view.findViewById(R.id.textViewMokujiRow);
            }
        },
        TOUCHABLE {
            @Override
            View getView(View view) {
                return view.findViewById(R.id.lytBrowseRowItem);
            }
        },
        MENU {
            @Override
            View getView(View view) {
                return view.findViewById(R.id.lytRowListMenu);
            }
        },
        ;

        abstract View getView(View view);

    }

    /**
     * Wraps one row's root view; all three subclasses set the icon, row background, text colour,
     * touch background and touch listener, and either show or hide the menu, so attach fully
     * overwrites whatever state the row showed before.
     */
    private static abstract class Base {

        private final Context context;
        private final View base;

        public Base(
                    final Context context
                ,   final View base) {

            this.context = context;
            this.base = base;
        }

        /**
         * Wraps the drawable in a fresh ImageView and goes through setIcon(View), so both
         * overloads replace the icon container's content the same way.
         */
        public void setIcon(final int resID) {
            ImageView image = new ImageView(context);
            image.setImageResource(resID);
            this.setIcon(image);
        }

        /**
         * The container is emptied first so it holds at most one child; without this, each attach
         * on the same row would stack another icon beside the old one. The cast requires lytIcon
         * to be a LinearLayout in the row layout.
         */
        public void setIcon(final View view) {
            LinearLayout icon = (LinearLayout)ViewItem.ICON.getView(base);
            if (icon.getChildCount() > 0) {
                icon.removeAllViews();
            }
            icon.addView(view);
        }

        public void setRowBackground(final int drawableID) {
            RelativeLayout lyt = (RelativeLayout)ViewItem.ROW.getView(base);
            lyt.setBackgroundResource(drawableID);
        }

        /**
         * colorID is a colour resource id, resolved through Resources, not a raw ARGB value.
         */
        public void setTextColor(final int colorID) {
            TextView text = (TextView)ViewItem.TEXT.getView(base);
            text.setTextColor(context.getResources().getColor(colorID));
        }

        public void setTouchableBackground(final int drawableID) {
            LinearLayout touch = (LinearLayout)ViewItem.TOUCHABLE.getView(base);
            touch.setBackgroundResource(drawableID);
        }

        /**
         * Passing null removes any click handler, which is how the uploading and failed states
         * clear a handler left from an earlier state before installing their own.
         */
        public void setTouchableListener(final View.OnClickListener listener) {
            View touch = ViewItem.TOUCHABLE.getView(base);
            touch.setOnClickListener(listener);
        }

        /**
         * GONE rather than INVISIBLE, so the hidden menu takes no space in the row layout.
         */
        public void hideMenu() {
            ViewItem.MENU.getView(base).setVisibility(View.GONE);
        }
        public void showMenu(final View.OnClickListener listener) {
            View menu = ViewItem.MENU.getView(base);
            menu.setVisibility(View.VISIBLE);
            menu.setOnClickListener(listener);
        }

        /**
         * Only puts the note name in the row text; the listener is unused at this level.
         * Subclasses call this first and then apply their state-specific styling.
         */
        void attach(final HomeBrowseListView.Row r, final HomeBrowseListView.Listener listener) {
            TextView text = (TextView)ViewItem.TEXT.getView(base);
            text.setText(r.noteName);
        }


        protected Context getContext() { return context; }
        protected View getBase() { return base; }
    }


    /**
     * Finished note: tapping the row opens the note by guid and name, and the visible menu opens
     * the per-note action list.
     */
    static class Complete extends Base {
        public Complete(
                    final Context context
                ,   final View base) {


            super(context, base);
        }

        @Override
        void attach(final HomeBrowseListView.Row r, final HomeBrowseListView.Listener listener) {
            super.attach(r, listener);
            super.setIcon(R.drawable.mokuji_active);
            super.setRowBackground(R.drawable.selector_home_browse_listrow);
            super.setTextColor(R.color.color_home_browse_complete_foreground);
            super.setTouchableBackground(R.drawable.selector_home_browse_listrow_touch);
            super.setTouchableListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logcat.log(TAG, "HomeBrowseRowItems$Complete$1", "onClick", "r.noteName:" + r.noteName);
                    listener.openMokujiNote(r.noteGuid, r.noteName);
                }
            });

            // A new ListActionDialog is built on each menu tap, bound to this row's guid and name
            // as they were when attach ran.
            super.showMenu(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListActionDialog dialog = new ListActionDialog(Complete.this.getContext());
                    dialog.show(r.noteGuid, r.noteName, listener);
                }
            });
        }
    }

    /**
     * Work still in progress: a small indeterminate spinner replaces the icon, the menu is hidden,
     * and tapping asks for confirmation before stopping the work.
     */
    static class Uploaing extends Base {
        private static final int BACKGROUND_DRAWABLE = R.drawable.selector_home_browse_listrow_working;

        public Uploaing(
                final Context context
                , final View base) {


            super(context, base);
        }

        @Override
        void attach(final HomeBrowseListView.Row r, final HomeBrowseListView.Listener listener) {
            super.attach(r, listener);

            // A new ProgressBar is created on each attach; setIcon clears the container, so only
            // the newest spinner stays.
            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            super.setIcon(progressBar);
            super.setRowBackground(R.drawable.selector_home_browse_listrow_working);
            super.setTextColor(R.color.color_home_browse_working_foreground);
            super.setTouchableBackground(R.drawable.selector_home_browse_listrow_working);
            super.setTouchableListener(null);
            super.hideMenu();

            // This handler replaces the null set just above, so the tap listener that ends up on
            // the row is this confirmation prompt.
            super.setTouchableListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logcat.log(TAG, "HomeBrowseRowItems$Failed$1", "onClick", "r.noteName:" + r.noteName);
                    DialogUtility confirm_dialog = new DialogUtility(Uploaing.this.getContext());

                    int titleID, messageID;
                    titleID = R.string.label_home_browse_confirmstop_dialog_title;
                    messageID = R.string.label_home_browse_confirmsotp_dialog_msg;
                    confirm_dialog.show(titleID, messageID, new DialogUtility.DialogListener() {
                        @Override
                        public void onClickDialogOK() {
                            // Runs only from the dialog's OK callback; r.key identifies the work
                            // item, not the note guid.
                            listener.destroyWorking(r.key);
                        }
                    });
                }
            });
        }
    }


    /**
     * Work that ended in error: a warning icon, the menu hidden, and tapping opens the failure
     * details dialog for r.key.
     */
    static class Failed extends Base {
        private static final int BACKGROUND_DRAWABLE = R.drawable.selector_home_browse_listrow_updateerror;

        public Failed(
                    final Context context
                ,   final View base) {


            super(context, base);
        }


        @Override
        void attach(final HomeBrowseListView.Row r, final HomeBrowseListView.Listener listener) {
            super.attach(r, listener);
            super.setIcon(R.drawable.warning);
            super.setRowBackground(R.drawable.selector_home_browse_listrow_updateerror);
            super.setTextColor(R.color.color_home_browse_updateerror_foreground);
            super.setTouchableBackground(R.drawable.selector_home_browse_listrow_updateerror);
            super.setTouchableListener(null);
            Logcat.log(TAG, "HomeBrowseRowItems$Failed", "attach", "r.key:" + r.key);
            super.setTouchableListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logcat.log(TAG, "HomeBrowseRowItems$Failed$1", "onClick", "r.noteName:" + r.noteName);
                    // A new dialog per tap, so the failed entry is looked up in history at the
                    // moment of the tap, not when the row was bound.
                    BrowseFailedDialog dialog = new BrowseFailedDialog(Failed.this.getContext(), listener);
                    dialog.show(r.key);
                }
            });
            super.hideMenu();
        }
    }

    /**
     * Shows the state of a failed job: a title row with the main note's status, a list of the
     * added notes with their statuses, and stop, cancel and retry buttons that call back into the
     * listener.
     */
    static class BrowseFailedDialog {
        final Context context;
        final HomeBrowseListView.Listener listener;

        BrowseFailedDialog(final Context context, final HomeBrowseListView.Listener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * keyUpDated is the work key; the same key is later passed to destroyWorking or
         * retryMokuji, while moveToHistory receives the whole failed entry.
         */
        void show(final String keyUpDated) {

            ApplicationData data = listener.getApplicationData();
            // The fields of the returned entry are read directly below (noteName, status,
            // addednote, noteGuid), so show relies on history holding an entry for this key.
            final HistoryModel.FailedData failed = data.history.getFailedData(keyUpDated);

            LayoutInflater layoutInflater;
            LinearLayout lytMokujiNoteTitleArea;
            View mokuji_title_row;
            TextView text_view;

            layoutInflater = LayoutInflater.from(context);
            View dialog_view = layoutInflater.inflate(R.layout.activity_home_browse_faielddialog, null);

            // The title row uses the same layout as the list rows, so the same icon helpers and
            // textViewNoteTitle id work for both.
            mokuji_title_row = layoutInflater.inflate(R.layout.activity_home_browse_faielddialog_row, null);
            text_view = (TextView)mokuji_title_row.findViewById(R.id.textViewNoteTitle);
            text_view.setText(failed.noteName);
            Logcat.log(TAG, "HomeBrowseRowItems$BrowseFailedDialog", "show", "failed.status:" + failed.status.name());
            // Maps the main note's status to an icon: NOT_YET and MOKUJI_CREATED show the plain
            // bar, FINISH and MOVED_TO_HISTORY show a check, and every other status falls to the
            // failed mark.
            switch (failed.status) {
                case NOT_YET :
                case MOKUJI_CREATED :
                    setIconNoneBar(mokuji_title_row);
                    break;
                case FINISH :
                case MOVED_TO_HISTORY :
                    setIconChecked(mokuji_title_row);
                    break;
                default:
                    setIconFailed(mokuji_title_row);
                    break;
            }

            lytMokujiNoteTitleArea = (LinearLayout)dialog_view.findViewById(R.id.lytMokujiNoteTitleArea);
            lytMokujiNoteTitleArea.addView(mokuji_title_row);

            Logcat.logCheckNULL(TAG, "HomeBrowseRowItems$BrowseFailedDialog", "show", failed.addednote, "failed.addednote");
            // The list of added notes from the failed entry backs the adapter directly, one dialog
            // row per note.
            ListAdapter adapter = new ListAdapter(context, failed.addednote);
            ListView list_view = (ListView) dialog_view.findViewById(R.id.listViewAddedNoteTitleList);
            list_view.setAdapter(adapter);

            // A non-null noteGuid means the main note already exists. This decides both the
            // wording of the stop confirmation and whether stopping moves the entry to history or
            // throws the work away.
            final boolean isMokujiCreated = failed.noteGuid != null;

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.label_home_browse_faileddialog_title);
            dialog.setView(dialog_view);
            // Stop dismisses this dialog first and then opens a second confirmation; the listener
            // is called only if that second dialog is confirmed with OK.
            dialog.setNegativeButton(R.string.label_home_browse_faileddialog_btn_stop,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showConfirmDestroyDialog(context, isMokujiCreated, new DialogUtility.DialogListener() {
                                @Override
                                public void onClickDialogOK() {
                                    if (isMokujiCreated) {
                                        // The note exists, so the entry is kept by moving it to
                                        // history instead of being deleted.
                                        listener.moveToHistory(failed);
                                    } else {
                                        listener.destroyWorking(keyUpDated);
                                    }
                                }
                            });

                        }
                    });
            dialog.setNeutralButton(R.string.label_home_browse_faileddialog_btn_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // Retry hands the same work key back to the listener without any confirmation.
            dialog.setPositiveButton(R.string.label_home_browse_faileddialog_btn_retry,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            listener.retryMokuji(keyUpDated);
                        }
                    });
            dialog.show();
        }

        /**
         * Picks the wording for the confirmation: "stop" strings when the note was already
         * created, "destroy" strings otherwise. The chosen callback runs only on OK.
         */
        final void showConfirmDestroyDialog(final Context context
                , final boolean isMokujiCreated, final DialogUtility.DialogListener listener) {

            DialogUtility confirm_dialog = new DialogUtility(context);

            int titleID, messageID;
            if (isMokujiCreated) {
                titleID = R.string.label_home_browse_confirmstop_dialog_title;
                messageID = R.string.label_home_browse_confirmsotp_dialog_msg;
            } else {
                titleID = R.string.label_home_browse_confirmdestroy_dialog_title;
                messageID = R.string.label_home_browse_confirmdestroy_dialog_msg;
            }

            confirm_dialog.show(titleID, messageID, listener);
        }

        /**
         * The layout resource id passed to the superclass is 0 because getView inflates the row
         * itself and never uses the ArrayAdapter default view.
         */
        private class ListAdapter extends ArrayAdapter<WorkAddedNoteHelper.ColumnData> {

            public ListAdapter(final Context context
                    , final List<WorkAddedNoteHelper.ColumnData> objects) {

                super(context, 0, objects);
            }

            @Override
            public View getView(final int position, final View view, final ViewGroup parent) {

                WorkAddedNoteHelper.ColumnData list_data = this.getItem(position);
                View outView;

                outView = view;
                // A recycled row view is reused when one is supplied; otherwise a new row is
                // inflated with no parent.
                if (outView == null) {
                    outView = LayoutInflater.from(context).inflate(R.layout.activity_home_browse_faielddialog_row, null);
                }

                // With a null item the view is returned unchanged, so a recycled row keeps its
                // previous icon and text.
                if (list_data != null) {

                    // Added-note statuses: FIRST and UPLOADING show the bar, FINISH shows a check,
                    // and any other value shows the failed mark.
                    switch (list_data.status) {
                        case FIRST :
                        case UPLOADING:
                            setIconNoneBar(outView);
                            break;
                        case FINISH :
                            setIconChecked(outView);
                            break;
                        default:
                            setIconFailed(outView);
                            break;
                    }

                    TextView text_view = (TextView) outView.findViewById(R.id.textViewNoteTitle);
                    text_view.setText(list_data.name);
                }

                // 描画したビューを返す
                return outView;
            }
        }

        /**
         * Both the title row and the list rows contain imageViewNoteStatus; these three helpers
         * change only that image.
         */
        private ImageView getIconImageView(final View convertView) {
            return (ImageView)convertView.findViewById(R.id.imageViewNoteStatus);
        }

        private void setIconNoneBar(final View convertView) {
            getIconImageView(convertView).setImageResource(R.drawable.non_bar);
        }
        private void setIconChecked(final View convertView) {
            getIconImageView(convertView).setImageResource(R.drawable.check_mini);
        }
        private void setIconFailed(final View convertView) {
            getIconImageView(convertView).setImageResource(R.drawable.batus_mini);
        }
    }

    /**
     * Item menu for a completed note. The labels come from MENU_LIST in declaration order, so a
     * tapped index maps straight back to its constant.
     */
    static class ListActionDialog {
        private final Context context;

        ListActionDialog(final Context context) {
            this.context = context;
        }

        void show(final String guid, final String name, final HomeBrowseListView.Listener listener) {
            Resources r = context.getResources();
            final List<String> items = new ArrayList<String>();
            // Building the labels in values() order keeps item positions aligned with the lookup
            // in onClickItem; for example, index 1 resolves to DELETE.
            for(MENU_LIST m: MENU_LIST.values()) {
                items.add(m.getLabel(r));
            }

            ItemDialogUtility.show(context, name, items, new ItemDialogUtility.Listener() {
                @Override
                public void onClickItem(final int index) {
                    // Indexes outside the range of the constants, such as -1, are ignored, so
                    // nothing is called for them.
                    if (index >= 0 && index < MENU_LIST.values().length) {
                        MENU_LIST menu = MENU_LIST.values()[index];
                        menu.action(guid, name, listener);
                    }
                }
            });
        }

        /**
         * The declaration order here is the order shown in the menu, and a new constant appears
         * there without any other change, because labels and lookup both iterate values().
         */
        enum MENU_LIST {
            EDIT(R.string.label_text_browse_listmenu_edit) {
                @Override
                public void action(final String guid, final String name, final HomeBrowseListView.Listener listener) {
                    listener.edit(guid);
                }

            },
            DELETE(R.string.label_text_browse_listmenu_delete) {
                @Override
                public void action(final String guid, final String name, final HomeBrowseListView.Listener listener) {
                    // Receives both guid and name, so the listener can refer to the note by name
                    // as well as by guid.
                    listener.deleteHistory(guid, name);
                }

            },
            OFFICIAL_APP(R.string.label_text_browse_listmenu_evernote_officialapp) {
                @Override
                public void action(final String guid, final String name, final HomeBrowseListView.Listener listener) {
                    // Hands the note guid to the listener, which opens the note in the external
                    // app.
                    listener.openEvernoteApp(guid);
                }
            },
            BROWSER(R.string.label_text_browse_listmenu_view_in_browser) {
                @Override
                public void action(final String guid, final String name, final HomeBrowseListView.Listener listener) {
                    listener.openBrowser(guid);
                }
            },
            ;

            /**
             * String resource id, resolved to text only when the menu is built, in getLabel.
             */
            int label_id;

            MENU_LIST(final int label_id) {
                this.label_id = label_id;
            }

            public String getLabel(final Resources r) {
                return r.getString(label_id);
            }

            public abstract void action(String guid, String name, HomeBrowseListView.Listener listener);
        }
    }
}
