/*
 * Builds the save-note screen as a sliding layout, with a form fragment on top and a notebook/tag
 * menu fragment behind it. init first sets up the sliding menu in one of two ways. If the activity
 * has no menu_frame view, the menu frame goes behind and can be slid out. If it already has one,
 * an empty view goes behind and sliding is turned off. init then wires two listeners: taps on the
 * form rebuild a behind menu and slide it open, and picks in the menu update the form and save the
 * chosen notebook or draft tags. Last, it requests notebook and tag data, whose callbacks fill in
 * the form. An AUTHEXPIRED status in any callback forces logout and skips the rest of that
 * callback.
 */
package net.zalreria.takenoko.activity.create.savenote;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BaseSlidingActivity;
import net.zalreria.takenoko.activity.SaveNoteActivity;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.ENNotebooks;
import net.zalreria.takenoko.model.ResourceData;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public class ScreenLayoutSaveNote implements SaveNoteActivity.Layout {

    /** ロガー用 */
    private static final String TAG = "net.zalreria.takenoko.activity.create.savenote";
    private static final String CLASS_NAME = "ScreenLayoutSaveNote";

    /*
     * リスナ
     */
    interface Listener {
        void onSaveMokuji();
        void openNotebookMenu();
        void openTagMenu();
    }

    /**
     * The activity must host these exact instances, since getFragmentAbove/getFragmentBehind
     * return them and init configures these same objects.
     */
    private SaveNoteAboveView above = new SaveNoteAboveView();
    private SaveNoteBehindView behind = new SaveNoteBehindView();

    @Override
    public Fragment getFragmentAbove() {
        return above;
    }

    @Override
    public Fragment getFragmentBehind() {
        return behind;
    }

    @Override
    public void init(final BaseSlidingActivity act, final SaveNoteActivity.ScreenListener screenListener) {

        SlidingMenu sm = act.getSlidingMenu();
        // With no menu_frame in the current layout, the behind pane becomes the menu frame, so the
        // menu is reached by sliding or by the home-as-up button.
        if(act.findViewById(R.id.menu_frame)==null) {
            act.setBehindContentView(R.layout.menu_frame);
            sm.setSlidingEnabled(true);
            sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            ActionBar action = act.getSupportActionBar();
            if(action != null) {
                action.setDisplayHomeAsUpEnabled(true);
            }
            Logcat.log(TAG, CLASS_NAME, "init", "R.id.menu_frame is null");
        }else {
            // The layout already holds menu_frame, so the behind pane gets an empty view and
            // sliding is disabled, keeping a second menu from being dragged out.
            act.setBehindContentView(new View(act));
            sm.setSlidingEnabled(false);
            sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            Logcat.log(TAG, CLASS_NAME, "init", "R.id.menu_frame is Not null");
        }

        // These offset, shadow and scroll settings apply in both branches.
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow_gradient);
        sm.setBehindScrollScale(0.25f);
        sm.setFadeDegree(0.25f);

        final ApplicationData data = ApplicationData.getInstance(act);

        above.init(new Listener() {

            @Override
            public void openTagMenu() {
                behind.setTagsMenu();
                act.slideMenu();
            }

            @Override
            public void openNotebookMenu() {
                // Passes the current notebook guid so the menu is built around the notebook now in
                // use.
                behind.setNotebookMenu(getNotebookGuid(data, act));
                act.slideMenu();
            }

            @Override
            public void onSaveMokuji() {
                // Edit mode is checked when save is pressed, not once at init, so the current
                // state picks edit-save or new-save.
                if(data.create.isEdit(act)) {
                    screenListener.onSaveEditMokuji();
                }else {
                    screenListener.onSaveNewMokuji();
                }
            }
        });

        /*
         * 編集モードか否か
         */
        if(data.create.isEdit(act)) {
            above.setTitle(data.editNote.getTitle(act));
            above.onEditMode();
        }else {
            above.onNewMode();
        }

        /*
         * ノートブック
         */
        behind.init(new SaveNoteBehindView.Listener() {

            @Override
            public void onSelectNotebook(String guid, String name) {
                above.setNotebook(name);
                // Saves the choice, then slideContent brings the form back into view.
                setNotebookGuid(act, data, guid);
                act.slideContent();
            }

            @Override
            public void onSelectTag(boolean check, String guid, String name) {
                // One listener serves both add and remove. Any status other than AUTHEXPIRED,
                // including failures, redraws the tag label from the current draft tag names.
                BaseEN.Listener draft_tag_listener = new BaseEN.Listener() {
                    @Override
                    public void onLoad(ResourceData.Status status) {
                        if(status == ResourceData.Status.AUTHEXPIRED) {
                            act.forceLogout();
                            return;
                        }
                        above.setTag(data.tag.getDraftTagNames());
                    }
                };

                if(check) {
                    setTagName(act, data, name, guid, draft_tag_listener);
                }else {
                    removeTagName(act, data, name, draft_tag_listener);
                }
            }

            @Override
            public void onNotebookRefresh() {
                data.notebook.refresh(act, new BaseEN.Listener() {

                    @Override
                    public void onLoad(ResourceData.Status status) {
                        // On a failed refresh a toast explains why, with rate limiting getting its
                        // own message, but the menu is still rebuilt from whatever notebook data
                        // is held.
                        if(status != ResourceData.Status.COMPLETE) {
                            if(status==ResourceData.Status.AUTHEXPIRED)
                            {
                                act.forceLogout();
                                return;
                            }
                            if(ResourceData.Status.RATE_LIMIT_REACHED == status)
                            {
                                Utility.showToast(act, R.string.msg_create_addnote_error_rate_limit_reached);
                            }else {
                                Utility.showToast(act, R.string.msg_create_addnote_error_load_Notebook);
                            }
                        }
                        behind.setNotebookMenu(getNotebookGuid(data, act));
                    }
                });
            }

            @Override
            public void onTagRefresh() {
                data.tag.refresh(act, new BaseEN.Listener() {
                    @Override
                    public void onLoad(ResourceData.Status status) {
                        // Same handling as the notebook refresh, with the tag-specific error
                        // message.
                        if(status != ResourceData.Status.COMPLETE) {
                            if(status==ResourceData.Status.AUTHEXPIRED)
                            {
                                act.forceLogout();
                                return;
                            }
                            if(ResourceData.Status.RATE_LIMIT_REACHED == status)
                            {
                                Utility.showToast(act, R.string.msg_create_addnote_error_rate_limit_reached);
                            }else {
                                Utility.showToast(act, R.string.msg_create_addnote_error_load_Tag);
                            }
                        }
                        behind.setTagsMenu();
                    }
                });
            }

            @Override
            public void onExpandNotebook(String guid, String name, boolean isExpand) {
                setNotebookExpand(act,data,guid,name, isExpand);
            }

            @Override
            public void onExpandTag(String guid, String name, boolean isExpand) {
                setTagExpand(act, data, guid, name, isExpand);
            }

            @Override
            public void onChangeNotebookMenu() {
                behind.setNotebookMenu(getNotebookGuid(data, act));
            }

            @Override
            public void onChangeTagMenu() {
                behind.setTagsMenu();
            }
        });

        // First notebook load: on any status but AUTHEXPIRED, the form shows the name of the
        // resolved notebook and the menu is built around that notebook's guid.
        data.notebook.requestData(act, new BaseEN.Listener() {
            @Override
            public void onLoad(ResourceData.Status status) {
                if(status == ResourceData.Status.AUTHEXPIRED) {
                    act.forceLogout();
                    return;
                }

                String guid = getNotebookGuid(data, act);
                Logcat.logCheckNULL(TAG, CLASS_NAME, "onLoad", guid, "guid");
                above.setNotebook(getNotebookName(data, guid));
                behind.setNotebookMenu(guid);
            }
        });

        /*
         * タグ
         */
        data.tag.requestData(act, new BaseEN.Listener() {
            @Override
            public void onLoad(ResourceData.Status status) {
                if(status == ResourceData.Status.AUTHEXPIRED) {
                    act.forceLogout();
                    return;
                }
                above.setTag(data.tag.getDraftTagNames());
            }
        });
    }

    /**
     * ノートブックの展開状態告示保存
     * @param data
     * @param context
     * @param isExpand
     */
    private void setNotebookExpand(Context context, ApplicationData data, String guid, String name, boolean isExpand) {
        data.notebook.requestExpand(context, data, guid, name, isExpand);
    }

    /**
     * ノートブックのguidを告示保存
     * @param data
     * @param context
     * @param guid
     */
    private void setNotebookGuid(Context context, ApplicationData data, String guid) {
        // In edit mode the guid is saved as the edited note's notebook. Otherwise it becomes the
        // last-written-into notebook, which getNotebookGuid reads back on the next new note.
        if(data.create.isEdit(context)) PrivateSettings.StrItem.EDIT_NOTE_NOTEBOOK_GUID.save(context, guid);
        else data.notebook.setPrevWriteInGuid(context, guid);
    }

    /**
     * Returns the edited note's notebook in edit mode. Otherwise the last notebook written into,
     * or the server default when that is null or empty. The default is not checked, so the
     * result can still be empty.
     */
    private String getNotebookGuid(ApplicationData data, Context context) {
        if(data.create.isEdit(context)) return data.editNote.getNotebookGuid(context);

        String guid = "";
        ENNotebooks notebooks = data.notebook;

        guid = notebooks.getPrevWriteInGuid(context);
        if(guid==null || guid.length()==0) {
            guid = notebooks.getServerDefultGuid();
        }

        return guid;
    }

    /**
     * Looks the guid up in the loaded list by a linear scan and returns "" when it is not there,
     * for example when the list has not loaded yet or the guid is null.
     */
    private String getNotebookName(ApplicationData data, String guid) {

        String text = "";

        for(ENNotebooks.Data notebook : data.notebook.getList()) {
            if(notebook.guid.equals(guid)) {
                text = notebook.name;
                break;
            }
        }

        return text;
    }

    /**
     * タグ展開状態を保存
     * @param context
     * @param data
     * @param guid
     * @param name
     * @param isExpand
     */
    private void setTagExpand(Context context, ApplicationData data, String guid, String name, boolean isExpand) {
        data.tag.requestExpand(context, data, guid, name, isExpand);
    }


    private void setTagName(Context context, ApplicationData data, String name, String guid, BaseEN.Listener listener) {

        Logcat.log(TAG, CLASS_NAME, "setTagName", "name:" + name);

        // A name already in the draft ends the call here, so the listener is never called and the
        // tag label is left as it is.
        if(data.tag.isContainDraft(name)) {
            return;
        }

        data.tag.requestAddDraftDB(context, data, guid, name, listener);
    }

    private void removeTagName(Context context, ApplicationData data, String name, BaseEN.Listener listener) {

        Logcat.log(TAG, CLASS_NAME, "removeTagName", "name:" + name);

        // Removal goes by name only; the tag's guid plays no part.
        data.tag.requestDeleteDraftDB(context, data, name, listener);
    }

}
