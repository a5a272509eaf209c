/*
 * Records whether the note being written is new or an edit, and on submit moves the draft into the
 * browse database's work tables. requestMoveWorkDB copies the settings into an ActionData, waits
 * for the user data load, then in a background task deletes history for an edited note and passes
 * the action to BrowseQuuingService.start. MoveBroseDB.execute takes that ActionData, writes tags,
 * link notes and the draft row under one timestamp key, then clears the drafts. clearEditMode or
 * editNote must run first, because isEdit and the submit read the mode they store.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.db.browse.BrowseDBHelper;
import net.zalreria.takenoko.dao.db.browse.WorkAddedNoteHelper;
import net.zalreria.takenoko.dao.db.browse.WorkDraftTableHelper;
import net.zalreria.takenoko.dao.db.browse.WorkTagHelper;
import net.zalreria.takenoko.dao.db.create.AddedNoteHelper;
import net.zalreria.takenoko.dao.db.create.CreateDBHelper;
import net.zalreria.takenoko.dao.db.create.DraftTageHelper;
import net.zalreria.takenoko.model.create.AddNoteData;
import net.zalreria.takenoko.service.BrowseQuuingService;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;

public class CreateResourceGroup {
	public static enum SearchMode {
		SEARCH,
		NOTEBOOK,
		TAG,
		NOTEBOOK_STACK,
		CONTINUE,         //継続 処理なし
		CHANGE_SUMMARY,   //概要から 本文作成へ切り替わる
		TEST_NOTEBOOK,    //テスト用
		TEST_TAG,
		;
		/**
		 * SEARCH goes to NOTEBOOK and NOTEBOOK to TAG; every other mode, TAG included, goes back
		 * to SEARCH, so repeated calls cycle SEARCH, NOTEBOOK, TAG.
		 */
		public SearchMode getNext() {
			SearchMode ret = SEARCH;
			switch (this) {
				case SEARCH:
					ret = NOTEBOOK;
					break;
				case NOTEBOOK:
					ret = TAG;
					break;
				default:
					break;
			}
			return ret;
		}
	}

	private static final String TAG = "net.zalreria.takenoko.model";
	private final static String CLASS_NAME = "CreateResourceGroup";

	public AddNoteData addnote = new AddNoteData();


	public interface Listener {
		public void onFinish();
	}

	public void clearEditMode(Context context) {
		saveMode(context, null, EditMode.NEW_NOTE);
	}

	public void editNote(Context context, String targetGuid) {
		saveMode(context, targetGuid, EditMode.EDIT_NOTE);
	}

	/**
	 * Guid and mode ordinal are saved as a pair: clearEditMode stores a null guid with NEW_NOTE
	 * (0), and editNote stores the target guid with EDIT_NOTE (1).
	 */
	private void saveMode(Context context, String guid, EditMode mode) {
		Logcat.log(TAG, CLASS_NAME, "saveMode", "guid:" + guid + " mode:" + mode.name());
		PrivateSettings.StrItem.EDIT_NOTE_GUID.save(context, guid);
		PrivateSettings.IntItem.EDIT_NOTE_MODE.save(context, mode.ordinal());
	}


	public boolean isEdit(Context context) {
		int index = PrivateSettings.IntItem.EDIT_NOTE_MODE.get(context);
		// The stored ordinal indexes EditMode.values(), so any value other than 0 or 1 throws
		// ArrayIndexOutOfBoundsException.
		return EditMode.EDIT_NOTE == EditMode.values()[index];
	}

	public String getEditNoteGuid(Context context) {
		return PrivateSettings.StrItem.EDIT_NOTE_GUID.get(context);
	}

	/**
	 * All inputs are read here, at submit time, into the ActionData; an edit takes the edited
	 * note's notebook guid, a new note the one from getPrevWriteInGuid.
	 */
	public void requestMoveWorkDB(final Context context, String title, final ApplicationData data, final CreateResourceGroup.Listener listener) {
		final ActionData action = new ActionData(DBAccess.MoveBroseDB);
		action.title = title;
		action.note_guid = PrivateSettings.StrItem.EDIT_NOTE_GUID.get(context);
		action.notebook_guid = isEdit(context) ? data.editNote.getNotebookGuid(context) : data.notebook.getPrevWriteInGuid(context);
		action.gyouto_type_index = GyotoMoji.Type.getType(context).ordinal();
		action.backlink_header_index = PrivateSettings.IntItem.BACKLINK_HEADER.get(context);
		action.backlink_footer_index = PrivateSettings.IntItem.BACKLINK_FOOTER.get(context);

		int index = PrivateSettings.IntItem.EDIT_NOTE_MODE.get(context);
		action.edit_mode = EditMode.values()[index];

		// The callback ignores the status, so the move starts whether or not the user load
		// completed.
		data.user.requestData(context, new BaseEN.Listener () {
			@Override
			public void onLoad(ResourceData.Status status) {
				startMoveWorkDB(context, data, listener, action);
			}
		});
	}

	private void startMoveWorkDB(final Context context, final ApplicationData data, final CreateResourceGroup.Listener listener, final ActionData action) {
		AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// History for the edited note's guid is deleted before the action is handed to the
				// service, both on the background thread.
				if (EditMode.EDIT_NOTE == action.edit_mode) {
					data.history.requestDelete(context, data, action.note_guid);
				}
				BrowseQuuingService.start(context, data, action);
				return super.doInBackground(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				// onFinish fires after start has returned and carries no status.
				listener.onFinish();
				super.onPostExecute(result);
			}
		};

		task.executeAsyncTask();
	}

	private enum DBAccess implements BrowseQuuingService.DBAccess {
		MoveBroseDB {
			@Override
			public void execute(ApplicationData data, BrowseQuuingService.Action action) {
				Logcat.log("start:" + name());
				ActionData action_data = (ActionData)action;

				// One millisecond timestamp string keys every row this run inserts, tying the tag,
				// added-note and draft rows together.
				String update_key = Long.toString(new Date().getTime());

				BrowseDBHelper bhelper = data.brose_db_helper;

				//タグ保存
				WorkTagHelper worktag = new WorkTagHelper();
				for (String name : data.tag.getDraftTagNames()) {
					ENTags.Data d = data.tag.getTagDataByName(name);
					// A draft tag with no matching tag data is inserted with a null guid.
					String guid = null;
					if (d != null) {
						guid = d.guid;
					}
					worktag.insert(bhelper, update_key, name, guid);
				}

				WorkAddedNoteHelper workaddnote = new WorkAddedNoteHelper();

				// Holds the largest sort_number among added links; deleted links are written at
				// that plus one so they sort last, e.g. sort numbers 1, 3, 2 give deletions 4, and
				// no added links give 1.
				int deleteSortNumber = 0;
				///> リンク追加で更新されたノートのリストを保持
				List<String> existGuids = new ArrayList<String>();

				// An empty in-memory link list is reloaded from storage before copying.
				if (0 == data.create.addnote.getList().size()) {
					Logcat.log("addnote note list is zero");
					data.create.addnote.requestLoadData(data);
				}
				//リンクタグ保存
				for (AddNoteData.Data d : data.create.addnote.getList()) {
					workaddnote.insertActionInsert(bhelper, update_key, d.note_guid, d.note_name, d.sort_number);
					existGuids.add(d.note_guid);
					//一番大きいSortNumberを保存
					if (deleteSortNumber < d.sort_number) {
						deleteSortNumber = d.sort_number;
					}
				}
				//保存されたのが編集なら
				if (EditMode.EDIT_NOTE == action_data.edit_mode) {
					//未ロードならDBから復元
					if (0 == data.editNote.getList().size()) {
						Logcat.log("editnote note list is zero");
						AddedNoteHelper added_note = new AddedNoteHelper();
						for (AddNoteData.Data d : added_note.loadEditDelete(data.create_db_helper)) {
							data.editNote.put(d.note_guid, d.note_name);
						}
					}
					///> リンク更新で更新されたノートはリストから削除
					for (String guid : existGuids) {
						data.editNote.remove(guid);
					}
					List<ENEditNote.Data> deleteList = data.editNote.getList();
					for (ENEditNote.Data d : deleteList) {
						workaddnote.insertActionDelete(bhelper, update_key, d.guid, d.title, deleteSortNumber + 1);
					}
				}

				//サブミットデータをワークに保存
				WorkDraftTableHelper workdraft = new WorkDraftTableHelper();
				WorkDraftTableHelper.ColumnData col = new WorkDraftTableHelper.ColumnData();
				col.update_key = update_key;
				col.guid        = action_data.note_guid;
				col.name        = action_data.title;
				col.notebook_guid = action_data.notebook_guid;
				col.gyotoIndex  = action_data.gyouto_type_index;
				col.backlink_headerID = action_data.backlink_header_index;
				col.backlink_footerID = action_data.backlink_footer_index;
				col.userID      = data.user.getUserData().userId_STR;

				switch (action_data.edit_mode) {
					case NEW_NOTE:
						col.onNewNote();
						break;
					case EDIT_NOTE:
						col.onEditNote();
						break;
				}
				workdraft.insert(bhelper, col);

				///> 通常ドラフトから全て削除
				CreateDBHelper chelper = data.create_db_helper;

				//タグ
				DraftTageHelper draft_tag = new DraftTageHelper();
				draft_tag.deleteAll(chelper);
				data.tag.clearDraftTag();

				//リンク追加ノート
				AddedNoteHelper added_note = new AddedNoteHelper();
				added_note.deleteAll(chelper);
				added_note.deleteAllEditNote(chelper);
				data.create.addnote.clear();

				// The shared execute only logs completion.
				super.execute(data, action);
			}
		}
		;

		@Override
		public void execute(ApplicationData data, BrowseQuuingService.Action action) {
			Logcat.log(TAG, "CreateResourceGroup$DBAccess", "execute", "complete:" + name());
		}
	}

	/**
	 * Serializable snapshot of the submit inputs; the accesser's name and the accesser itself are
	 * passed to the base Action.
	 */
	private static class ActionData extends BrowseQuuingService.Action {
		private static final long serialVersionUID = -926549609959999678L;
		String title;
		String note_guid;
		String notebook_guid;
		int gyouto_type_index = 0;
		int backlink_header_index = 0;
		int backlink_footer_index = 0;
		EditMode edit_mode;

		public ActionData(DBAccess accesser) {
			super(accesser.name(), accesser);
		}
	}


	/**
	 * Ordinals are what saveMode persists and isEdit reads back, so reordering these constants
	 * changes the meaning of stored values.
	 */
	private enum EditMode {
		NEW_NOTE,  //新規作成
		EDIT_NOTE; //編集
	}

}
