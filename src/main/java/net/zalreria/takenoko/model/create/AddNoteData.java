/*
 * Keeps a list of added notes in memory, stored in a ListDataSet keyed by note GUID, and mirrors
 * every change to a database table through AddedNoteHelper. Each public request method packs its
 * arguments into an Action subclass. It then hands that action, together with a DBAccesser
 * constant, to CreateDBService.startOtherThread, which runs the work off the caller's thread. Each
 * constant's execute method changes the database first and then the dataset reached through
 * application_data.create.addnote. When the service reports onFinished, the caller's Listener is
 * notified if one was given. The one-argument requestLoadData calls execute directly on the
 * calling thread.
 */
package net.zalreria.takenoko.model.create;

import android.content.Context;

import java.util.List;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.db.create.AddedNoteHelper;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.service.BaseQuuingService;
import net.zalreria.takenoko.service.CreateDBService;
import net.zalreria.takenoko.service.CreateDBService.Action;
import net.zalreria.takenoko.service.CreateDBService.DBAccess;
import net.zalreria.takenoko.util.Logcat;

public class AddNoteData {
	private static final String CLASS_NAME = "AddNoteData";
	private static final String TAG = "net.zalreria.takenoko.model.create";

	/**
	 * One added note; sort_number is its position, and created stays 0 for notes added through
	 * reqestAddEditNoteData.
	 */
	public static class Data {
		public String note_guid = null;
		public String note_name = null;
		public int sort_number = 0;
		public long created;
		public long updated;
	}

	/**
	 * Called after the queued database work for a request has finished.
	 */
	public interface Listener {
		void onDataLoad();
	}

	public CreateResourceGroup.SearchMode mode = CreateResourceGroup.SearchMode.SEARCH;
	/**
	 * Reset to null by clear(); mode is not reset there.
	 */
	public String search_keyword = null;
	/**
	 * Entries are put under note_guid, so adding a GUID that is already present goes through the
	 * dataset's put for that key.
	 */
	public ListDataSet<Data> dataset = new ListDataSet<Data>();

	/**
	 * Returns false as soon as one entry has created == 0, and true when the list is empty. For
	 * example, after one note is added through reqestAddEditNoteData with created 0, the result is
	 * false.
	 */
	public boolean isDateData() {
		for (Data d : dataset.getList()) {
			Logcat.log(TAG, CLASS_NAME, "isDateData", "d.note_name:" + d.note_name + " created:" + d.created);
			if (0 == d.created) {
				return false;
			}
		}
		return true;
	}

	public List<Data> getList() {
		return dataset.getList();
	}

	//************************************
	//* DB 
	//************************************
	public void requestLoadData(Context context, ApplicationData application_data, final Listener listener) {
		// The wrapper calls listener without a null check, so callers of this overload must pass a
		// non-null listener.
		DBAccesser.ADDED_NOTE_LOAD.request(context, application_data, new Listener() {
			@Override
			public void onDataLoad() {
				// notelist更新後処理 
				listener.onDataLoad();
			}
		});
	}

	// 同期呼び出し
	public void requestLoadData(ApplicationData application_data) {
		// Runs the load on the calling thread without the queue; a null action is accepted because
		// ADDED_NOTE_LOAD never reads it.
		DBAccesser.ADDED_NOTE_LOAD.execute(application_data, null);
	}

	public void requestSortReverse(Context context, ApplicationData application_data, final Listener listener) {
		// Uses a plain Action built by the three-argument request, since SORT_REVERSE takes no
		// direction flag.
		DBAccesser.SORT_REVERSE.request(context, application_data, new Listener() {
			@Override
			public void onDataLoad() {
				// notelist更新後処理 
				listener.onDataLoad();
			}
		});
	}
	public void requestSortCreated(Context context, ApplicationData application_data, boolean isDesc, final Listener listener) {

		requestSort(context, application_data, DBAccesser.SORT_CREATED, isDesc, listener);

	}
	public void requestSortUpdated(Context context, ApplicationData application_data, boolean isDesc, final Listener listener) {

		requestSort(context, application_data, DBAccesser.SORT_UPDATED, isDesc, listener);

	}
	public void requestSortTitle(Context context, ApplicationData application_data, boolean isDesc, final Listener listener) {

		requestSort(context, application_data, DBAccesser.SORT_TITLE, isDesc, listener);

	}

	/**
	 * The SORT_CREATED, SORT_UPDATED and SORT_TITLE executes cast their action to ActionSortData,
	 * so they must be requested through this method to receive isDesc.
	 */
	private void requestSort(Context context, ApplicationData application_data, DBAccesser accesser, boolean isDesc, final Listener listener) {
		ActionSortData action = new ActionSortData(accesser, isDesc);
		accesser.request(context, application_data, action, new Listener() {
			@Override
			public void onDataLoad() {
				// notelist更新後処理 
				listener.onDataLoad();
			}
		});
	}

	/**
	 * Passes no listener; the new entry shows up in dataset only after the queued insert has run.
	 */
	public void reqestAddData(Context context, ApplicationData application_data, String note_guid, String note_name, long created, long updated) {

		DBAccesser accesser = DBAccesser.ADDED_NOTE_ADD;
		ActionData action = new ActionData(accesser);
		action.guid = note_guid;
		action.title = note_name;
		action.created = created;
		action.updated = updated;
		accesser.request(context, application_data, action, null);

	}

	/**
	 * GUIDs and names are paired by index, so note_names must have at least as many elements as
	 * note_guids.
	 */
	public void reqestAddEditNoteData(Context context, ApplicationData application_data, List<String> note_guids, List<String> note_names , Listener listener) {

		DBAccesser accesser = DBAccesser.ADDED_NOTE_ADD_EDIT_NOTE_LIST;
		ActionListData action = new ActionListData(accesser);
		action.guids = note_guids;
		action.titles = note_names;
		accesser.request(context, application_data, action, listener);

	}

	public void reqestDeleteData(Context context, ApplicationData application_data, String note_guid) {

		DBAccesser accesser = DBAccesser.ADDED_NOTE_DELETE;
		ActionData action = new ActionData(accesser);
		action.guid = note_guid;
		// Both the database row and the in-memory entry are removed later, on the service thread.
		accesser.request(context, application_data, action, null);

	}

	public void requestClear(Context context, ApplicationData application_data) {
		requestClear(context, application_data, null);
	}
	public void requestClear(Context context, ApplicationData application_data, Listener listener) {

		// The in-memory list is emptied right away on the caller's thread, before the queued DB
		// work runs. ADDED_NOTE_CLEAR empties it again in queue order, after any work queued
		// before it.
		clear();
		
		DBAccesser accesser = DBAccesser.ADDED_NOTE_CLEAR;
		// The clear needs no parameters, so a bare Action is built from the constant's name.
		Action action = new Action(accesser.name(), accesser);
		accesser.request(context, application_data, action, listener);

	}

	/**
	 * Each GUID is written with the sort number passed next to it. To swap A at 1 with B at 3,
	 * pass A with 3 and B with 1.
	 */
	public void requestExchangeSortNumber(Context context, ApplicationData application_data, String current_guid, int current_sort , String target_guid, int target_sort) {
		DBAccesser accesser = DBAccesser.ADDED_NOTE_EXCHANGE;
		ActionExchangeData action = new ActionExchangeData(accesser);
		action.current_guid = current_guid;
		action.current_sort = current_sort;
		action.target_guid = target_guid;
		action.target_sort = target_sort;
		accesser.request(context, application_data, action, null);
	}

	//************************************
	//* data 
	//************************************
	public void clear() {
		Logcat.log(TAG, CLASS_NAME, "clear");
		// Empties dataset and clears search_keyword; mode keeps its value.
		this.dataset.clear();
		this.search_keyword = null;
	}

	//************************************
	//* Action 
	//************************************
	private static class ActionSortData extends Action {
		/**
		 * true requests descending order from the helper's sorted load.
		 */
		public final boolean isDesc;
		public ActionSortData(DBAccesser accesser, boolean isDesc) {
			super(accesser.name(), accesser);
			this.isDesc = isDesc;
		}
	}

	private static class ActionExchangeData extends Action {
		private static final long serialVersionUID = -3163722212641304153L;
		/**
		 * The current note and the target note each receive their own new sort number.
		 */
		String current_guid;
		int current_sort;

		String target_guid;
		int target_sort;

		/**
		 * コンストラクタ
		 */
		public ActionExchangeData(DBAccesser accessor) {
			super(accessor.name(), accessor);
		}
	}

	private static class ActionListData extends Action {

		private static final long serialVersionUID = -8216490232565736543L;
		/**
		 * Parallel lists read index by index in ADDED_NOTE_ADD_EDIT_NOTE_LIST.
		 */
		public List<String> guids;
		public List<String> titles;

		/**
		 * コンストラクタ
		 */
		public ActionListData(DBAccesser accessor) {
			super(accessor.name(), accessor);
		}
	}

	private static class ActionData extends Action {
		private static final long serialVersionUID = 6382074457540155324L;

		/**
		 * Only guid is set for a delete; all four fields are set for an add.
		 */
		public String guid;
		public String title;
		public long created;
		public long updated;

		/**
		 * コンストラクタ
		 */
		public ActionData(DBAccesser accessor) {
			super(accessor.name(), accessor);
		}
	}

	//************************************
	//* Access 
	//************************************
	enum DBAccesser implements DBAccess {

		/**
		 * Empties the shared dataset and refills it from the table in the order
		 * AddedNoteHelper.load returns.
		 */
		ADDED_NOTE_LOAD{
			@Override
			public void execute(ApplicationData application_data, Action action) {

				application_data.create.addnote.dataset.clear();
				AddedNoteHelper table = new AddedNoteHelper();
				List<Data> list = table.load(application_data.create_db_helper);
				for (Data d : list) {
					application_data.create.addnote.dataset.put(d.note_guid, d);
				}
			}

		},

		/**
		 * Loads rows ordered by creation time and writes each row's list index back as its sort
		 * number, so the new order persists. Three rows get sort numbers 0, 1 and 2. The dataset
		 * is rebuilt in the same order.
		 */
		SORT_CREATED{

			@Override
			public void execute(ApplicationData application_data, Action action_data) {
				ActionSortData action = (ActionSortData) action_data;

				// main data更新 
				application_data.create.addnote.dataset.clear();

				AddedNoteHelper table = new AddedNoteHelper();
				List<Data> list = table.loadSortCreated(application_data.create_db_helper, action.isDesc);
				for (int i = 0; i < list.size(); i++) {
					Data d = list.get(i);
					table.update(application_data.create_db_helper, d.note_guid, i);
					application_data.create.addnote.dataset.put(d.note_guid, d);
				}
			}

		},

		/**
		 * Same renumbering as SORT_CREATED, but ordered by update time.
		 */
		SORT_UPDATED{

			@Override
			public void execute(ApplicationData application_data, Action action_data) {
				ActionSortData action = (ActionSortData) action_data;

				// main data更新 
				application_data.create.addnote.dataset.clear();

				AddedNoteHelper table = new AddedNoteHelper();
				List<Data> list = table.loadSortUpdated(application_data.create_db_helper, action.isDesc);
				for (int i = 0; i < list.size(); i++) {
					Data d = list.get(i);
					table.update(application_data.create_db_helper, d.note_guid, i);
					application_data.create.addnote.dataset.put(d.note_guid, d);
				}
			}

		},

		/**
		 * Same renumbering as SORT_CREATED, but ordered by title.
		 */
		SORT_TITLE{

			@Override
			public void execute(ApplicationData application_data, Action action_data) {
				ActionSortData action = (ActionSortData) action_data;

				// main data更新 
				application_data.create.addnote.dataset.clear();

				AddedNoteHelper table = new AddedNoteHelper();
				List<Data> list = table.loadSortTitle(application_data.create_db_helper, action.isDesc);
				for (int i = 0; i < list.size(); i++) {
					Data d = list.get(i);
					table.update(application_data.create_db_helper, d.note_guid, i);
					application_data.create.addnote.dataset.put(d.note_guid, d);
				}
			}

		},

		/**
		 * Renumbers rows 0..n-1 in the order loadSortDesc returns and rebuilds the dataset to
		 * match; no direction flag is read.
		 */
		SORT_REVERSE{

			@Override
			public void execute(ApplicationData application_data, Action action_data) {

				// main data更新 
				application_data.create.addnote.dataset.clear();

				AddedNoteHelper table = new AddedNoteHelper();
				List<Data> list = table.loadSortDesc(application_data.create_db_helper);
				for (int i = 0; i < list.size(); i++) {
					Data d = list.get(i);
					table.update(application_data.create_db_helper, d.note_guid, i);
					application_data.create.addnote.dataset.put(d.note_guid, d);
				}

			}

		},

		/**
		 * Inserts the row, then builds the in-memory entry using the sort number the helper
		 * recorded for that insert.
		 */
		ADDED_NOTE_ADD{

			@Override
			public void execute(ApplicationData application_data, Action action) {

				ActionData a = (ActionData) action;

				AddedNoteHelper table = new AddedNoteHelper();
				long ret = table.insert(application_data.create_db_helper, a.guid, a.title, a.created, a.updated);
				Logcat.log(TAG, "AddNoteData$DBAccesser$2", "execute", "insert title" + a.title + " ret:" + ret);

				Data d = new Data();
				d.note_guid = a.guid;
				d.note_name = a.title;
				// Reads the sort number of the row just inserted, so it must follow table.insert.
				d.sort_number = table.getCurrentInsertedSortNumber();
				d.created = a.created;
				d.updated = a.updated;
				application_data.create.addnote.dataset.put(d.note_guid, d);

			}
		},

		/**
		 * Each pair is inserted with created and updated 0 and also written through
		 * insertEditNote. The in-memory entries keep created at 0, which makes isDateData return
		 * false.
		 */
		ADDED_NOTE_ADD_EDIT_NOTE_LIST{

			@Override
			public void execute(ApplicationData application_data, Action action) {

				ActionListData a = (ActionListData) action;

				AddedNoteHelper table = new AddedNoteHelper();
				for (int i = 0; i < a.guids.size(); i++) {

					String guid = a.guids.get(i);
					String title = a.titles.get(i);

					long ret = table.insert(application_data.create_db_helper, guid, title, 0, 0);
					Logcat.log("insert title" + title + " ret:" + ret);
					ret = table.insertEditNote(application_data.create_db_helper, guid, title);
					Logcat.log("insertEditNote title" + title + " ret:" + ret);

					Data d = new Data();
					d.note_guid = guid;
					d.note_name = title;
					d.sort_number = table.getCurrentInsertedSortNumber();
					application_data.create.addnote.dataset.put(d.note_guid, d);

				}
			}
		},

		/**
		 * Deletes the row, marks the matching edit-note record as logically deleted, then drops
		 * the in-memory entry.
		 */
		ADDED_NOTE_DELETE{

			@Override
			public void execute(ApplicationData application_data, Action action) {

				ActionData action_data = (ActionData) action;

				AddedNoteHelper table = new AddedNoteHelper();
				long ret = table.delete(application_data.create_db_helper, action_data.guid);
				Logcat.log("delete guid:" + action_data.guid + " ret:" + ret);
				ret = table.logicDeleteEditNote(application_data.create_db_helper, action_data.guid);
				Logcat.log("logicDeleteEditNote guid:" + action_data.guid + " ret:" + ret);

				// main data更新 
				application_data.create.addnote.dataset.remove(action_data.guid);

			}
		},

		/**
		 * Deletes every row, logically deletes every edit-note record, and empties the dataset
		 * again in queue order.
		 */
		ADDED_NOTE_CLEAR{

			@Override
			public void execute(ApplicationData application_data, Action action) {

				AddedNoteHelper table = new AddedNoteHelper();
				long ret = table.deleteAll(application_data.create_db_helper);
				Logcat.log("delete ALL ret:" + ret);
				ret = table.logicDeleteAllEditNote(application_data.create_db_helper);
				Logcat.log("logicDeleteAllEditNote ret:" + ret);
				application_data.create.addnote.dataset.clear();
			}
		},

		/**
		 * Applies two independent sort-number writes, one for the current note and one for the
		 * target note.
		 */
		ADDED_NOTE_EXCHANGE{

			@Override
			public void execute(ApplicationData application_data, Action action) {

				ActionExchangeData action_data = (ActionExchangeData) action;

				AddedNoteHelper table = new AddedNoteHelper();
				updatesort(application_data, table, action_data.current_guid, action_data.current_sort);
				updatesort(application_data, table, action_data.target_guid, action_data.target_sort);
			}

			// The GUID must already be in the in-memory dataset, because the entry returned by get
			// is dereferenced without a check.
			private void updatesort(ApplicationData application_data, AddedNoteHelper table, String guid, int sort) {

				long ret = table.update(application_data.create_db_helper, guid, sort);
				Data d = application_data.create.addnote.dataset.get(guid);
				d.sort_number = sort;
				Logcat.log(TAG, "AddNoteData$DBAccesser$4", "execute", "sort update guid:" + guid + " name:" + d.note_name + " sort:" + sort + " ret:" + ret);

			}
		};

		DBAccesser() {
		}

		/**
		 * Used by requests that carry no parameters; the action only names this constant.
		 */
		void request(Context context, ApplicationData application_data, final Listener listener) {

			Action action = new Action(name(), this);
			request(context, application_data, action, listener);

		}

		/**
		 * Queues the action on CreateDBService's other thread; a null listener means the finish is
		 * not reported to the caller.
		 */
		void request(Context context, ApplicationData application_data, Action action, final Listener listener) {

			CreateDBService.startOtherThread(context, application_data, action, new BaseQuuingService.Listener() {

				@Override
				public void onFinished() {
					if (null != listener) {
						listener.onDataLoad();
					}
				}

			});

		}
	}
}
