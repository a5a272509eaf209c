/*
 * Keeps the app's tags in memory, keyed by name, together with a set of draft tag names, and keeps
 * both in step with a local database and the Evernote tag list. requestData queues DBLoader, which
 * posts the LoadCacheTag and LoadDraftTag actions, and then EvernoteLoader, which merges the
 * server's tags into the same map. refresh runs EvernoteLoader and then DBUploader on a background
 * task, so the cache table is rewritten from memory. The DBAccess constants run on the database
 * service and reach the map and draft set through data.tag, so they change the ENTags instance
 * that ApplicationData holds. The Action subclasses carry the guid, name or flag each constant
 * reads.
 */
package net.zalreria.takenoko.model;

import android.app.Activity;
import android.content.Context;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Tag;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.db.create.CacheTagHelper;
import net.zalreria.takenoko.dao.db.create.DraftTageHelper;
import net.zalreria.takenoko.dao.evernote.TagAPI;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.service.BaseQuuingService;
import net.zalreria.takenoko.service.CreateDBService;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public class ENTags extends BaseEN {
	private static final String TAG = "net.zalreria.takenoko.model";
	private static final String CLASS_NAME = "ENTags";

	/**
	 * Tags keyed by name in a TreeMap, so lists built from it come out sorted by name, and a
	 * second tag with an existing name replaces the first.
	 */
	private DataSet datasetmap = new DataSet();
	
	public List<Data> getTagsData() {
		// Builds a new list each call, so later puts or removes on the map don't change it; the
		// Data objects inside are still the ones in the map.
		return new ArrayList<Data>(datasetmap.values());
	}
	
	// 下書きタグを管理する
	private ListDataSet<String> draftTag = new ListDataSet<String>();
	
	/**
	 * Draft entries map a tag name to its guid, as put by addDraftTag and addDraftTagList; the
	 * lookup is by name only.
	 */
	public boolean isContainDraft(String name) {
		return draftTag.containsKey(name);
	}
	
	public List<String> getDraftTagNames() {
		return draftTag.getKeys();
	}
	
	public void clearDraftTag() {
		Logcat.log(TAG, CLASS_NAME, "clearDraftTag");
		draftTag.clear();
	}
	
	/**
	 * Returns null when no tag has this name.
	 */
	public Data getTagDataByName(String name) {
		Data ret = null;
		if (datasetmap.containsKey(name)) {
			ret = datasetmap.get(name);
		}
		return ret;
	}

	/**
	 * Adds each draft name to a copy of the map. A draft that already has a tag keeps that Data,
	 * and one with none gets a new Data holding only the name. Example: tags {A, B} and drafts {B,
	 * C} give A, B and a name-only C.
	 */
	public List<Data> getTagsDataWithDraft() {
		DataSet tmp = new DataSet();
		tmp.putAll(datasetmap);
		for (String name : getDraftTagNames()) {
			Data d = datasetmap.get(name);
			if (d == null) {
				d = new Data();
				d.name = name;
				Logcat.log(TAG, CLASS_NAME, "getTagsDataWithDraft", "d.name:" + d.name);
			}
			tmp.put(d);
		}
		return new ArrayList<Data>(tmp.values());
	}
	
	public static class Data extends BaseData {
		public String parent_guid;
	}

	/**
	 * Extends the name-keyed map so that put(Data) uses the tag's own name as the key and also
	 * records its guid when non-null; putAll and remove go through TreeMap and leave guids as is.
	 */
	private static class DataSet extends TreeMap<String, Data> {
		private static final long serialVersionUID = 1L;

		private List<String> guids = new ArrayList<String>();
		
		public void put(Data data) {
			put(data.name, data);
			if (data.guid != null)
				guids.add(data.guid);
		}
		
		@Override
		public void clear() {
			guids.clear();
			super.clear();
		}
		
	}
	
	/**
	 * Set only by the Evernote load callbacks: true when that load did not complete and the map is
	 * still empty, meaning neither the cache nor the server gave any tags.
	 */
	private boolean isLoadFailed = false;
	
	public boolean isLoadFailed() {
		return isLoadFailed;
	}
	
	/**
	 * Resets the flag, then queues the DB load with the caller's listener and the Evernote load
	 * with a wrapper that updates isLoadFailed before passing the status on. Example: a FAILED
	 * load with 3 cached tags gives false; FAILED with 0 tags gives true.
	 */
	public void requestData(Context context, final Listener listener) {
		isLoadFailed = false;
		super.requestData(context, TaskTable.TAG_DB_LOAD, listener);
		super.requestData(context, TaskTable.TAG_EVERNOTE_LOAD, new Listener() {

			@Override
			public void onLoad(ResourceData.Status status) {
				isLoadFailed  = (status != ResourceData.Status.COMPLETE && datasetmap.size() == 0);
				Logcat.log(TAG, CLASS_NAME, "onLoad", "TAG_EVERNOTE_LOAD status:" + status.name() + " datasetmap.size:" + datasetmap.size());
				listener.onLoad(status);
			}
		});
	}
	
	/**
	 * Same as requestData without the DB load, so only the Evernote merge runs against what the
	 * map already holds.
	 */
	public void requestDataEvernoteLoaded(Context context, final Listener listener) {
		isLoadFailed = false;
		super.requestData(context, TaskTable.TAG_EVERNOTE_LOAD, new Listener() {

			@Override
			public void onLoad(ResourceData.Status status) {
				isLoadFailed  = (status != ResourceData.Status.COMPLETE && datasetmap.size() == 0);
				Logcat.log(TAG, CLASS_NAME, "onLoad", "TAG_EVERNOTE_LOAD status:" + status.name() + " datasetmap.size:" + datasetmap.size());
				listener.onLoad(status);
			}
		});
	}
	
	/**
	 * Stores one draft tag; a null guid also adds a name-only tag to the map (see addDraftTag).
	 */
	public void requestAddDraftDB(Context context, ApplicationData data, String guid, String name, Listener listener) {
		requestActionDB(context, data, DBAccess.addDraftTag, guid, name, listener);
	}
	
	/**
	 * Replaces every stored draft with the given guids and passes no listener, so the caller is
	 * not told when it ends.
	 */
	public void requestAddDraftDB(Context context, ApplicationData data, List<String> guids) {
		ActionDataList action = new ActionDataList(DBAccess.addDraftTagList);
		action.guids = guids;
		CreateDBService.startOtherThread(context, data, action, null);
	}
	
	public void requestDeleteDraftDB(Context context, ApplicationData data, String name, Listener listener) {
		requestActionDB(context, data, DBAccess.deleteDraftTag, null, name, listener);
	}
	
	/**
	 * Runs the action on the database service thread and calls listener.onLoad(null) when it
	 * finishes. The listener is used without a null check, which is why requestAddCacheDB passes
	 * an empty one.
	 */
	private void requestActionDB(Context context, ApplicationData data,
			DBAccess acc, String guid, String name,	final Listener listener) {
		ActionData action = new ActionData(acc);
		action.guid = guid;
		action.name = name;
		CreateDBService.startOtherThread(context, data, action, new BaseQuuingService.Listener() {

			@Override
			public void onFinished() {
				listener.onLoad(null);
			}
		});
	}

	/**
	 * Updates the cache row by guid and the in-memory tag by name, so both must refer to the same
	 * tag.
	 */
	public void requestExpand(Context context, ApplicationData data, String guid, String name, boolean isExpand) {
		ActionExpandData action = new ActionExpandData(DBAccess.expandTagCache);
		action.guid = guid;
		action.isExpand = isExpand;
		action.name = name;
		CreateDBService.startOtherThread(context, data, action, null);
	}
	
	/**
	 * Stores the tag in the cache with no parent and closed, then gives the in-memory tag of that
	 * name this guid.
	 */
	public void requestAddCacheDB(Context context, ApplicationData data, String guid, String name) {
		requestActionDB(context, data, DBAccess.addCacheTag, guid, name, new Listener() {

			@Override
			public void onLoad(ResourceData.Status status) {
			}
		});
	}
	
	/**
	 * Fills the map with a fixed tree after a 3000 ms sleep on the background thread. parent_guid
	 * links build the hierarchy, e.g. guid2-1-1 sits under guid2-1, under guid2, under the root
	 * guid1. The listener gets null on the UI thread.
	 */
	public void requestTestData(final Listener listener) {
		AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Utility.sleepTimer(3000);
				putTestData("guid1", "01_英語学習メモ", null);
				putTestData("guid2", "英語ノート", "guid1");
				putTestData("guid2-1", "Full House", "guid2");
				putTestData("guid2-1-1", "Season1", "guid2-1");
				putTestData("guid2-1-2", "Season2", "guid2-1");
				putTestData("guid2-2", "TopGear", "guid2");
				putTestData("guid5", "02_啓発ノート", null);
				putTestData("guid6", "アプリ", null);
				putTestData("guid7", "しふかれもどき", "guid6");

				return super.doInBackground(params);
			}

			private void putTestData(String guid, String name, String parent_guid) {
				Data d = new Data();
				d.name = name;
				d.guid = guid;
				d.parent_guid = parent_guid;
				Logcat.log(TAG, "ENTags$1", "putTestData", "d.guid:" + d.guid);
				datasetmap.put(d);
			}
			@Override
			protected void onPostExecute(Void result) {
				listener.onLoad(null);
			}
			
		};
		task.executeAsyncTask();
	}
	
	/**
	 * In the background, loads from Evernote and then uploads the map to the cache whatever the
	 * load's outcome; the listener then gets the loader's status.
	 */
	public void refresh(final Activity act, final Listener listener) {
		final EvernoteLoader loader = new EvernoteLoader();
		
		AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				loader.start(act, ApplicationData.getInstance(act));
				DBUploader uploader = new DBUploader();
				uploader.execute(act, ApplicationData.getInstance(act));
				return super.doInBackground(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				listener.onLoad(loader.getStatus());
				super.onPostExecute(result);
			}
			
		};
		task.executeAsyncTask();

	}
	
	/**
	 * Posts both load actions and always reports COMPLETE, NEXT and no exception, so nothing
	 * depends on those actions ending well.
	 */
	public static class DBLoader extends ResourceData {
		private static final String NAME = "ENTags-DBLoader";
		public DBLoader() {
			super(NAME);
		}

		@Override
		protected Status execute(Context context, ApplicationData data) {
			CreateDBService.start(context, data, new CreateDBService.Action(DBAccess.LoadCacheTag.name(), DBAccess.LoadCacheTag));
			CreateDBService.start(context, data, new CreateDBService.Action(DBAccess.LoadDraftTag.name(), DBAccess.LoadDraftTag));
			return Status.COMPLETE;
		}
		
		@Override
		public NextTaskType getNextTaskType() {
			return NextTaskType.NEXT;
		}

		@Override
		public int getSleepTime() {
			return 10;
		}

		@Override
		public ExceptionType getExpType() {
			return ExceptionType.NON;
		}
	}
	
	// エバーノートライブラリ処理
	public static class EvernoteLoader extends ResourceData {
		/**
		 * Waits returned by getSleepTime: 100 by default, 2000 after a transport error, 5000 after
		 * a system error.
		 */
		public static final int DEFAULT_SLEEP = 100;
		public static final int RETRY_WAIT_TRANS_EXCEPTION = 2000;
		public static final int RETRY_WAIT_SYS_EXCEPTION = 5000;
		
		private static final String NAME = "ENTags-EvernoteLoader";
		private NextTaskType next_type = null;
		private ExceptionType exp_type = ExceptionType.NON;

		public EvernoteLoader() {
			super(NAME);
		}
		
		private Status getStatus() {
			return status;
		}
		
		@Override
		protected Status execute(Context context, ApplicationData data) {
			Status status = Status.LOADING;
			// RETRY is set first and becomes NEXT only on success, so every exception path leaves
			// RETRY.
			next_type = NextTaskType.RETRY;
			exp_type = ExceptionType.NON;

			TagAPI api = data.enapis.tag;
			try {
				List<Tag> list = api.load(data.enauth);

				Data endata = null;
				DataSet evernote_data = new DataSet();

				for (Tag tag : list) {
					endata = new Data();
					endata.guid = tag.getGuid();
					endata.name = tag.getName();
					endata.parent_guid = tag.getParentGuid();
					endata.isExpand = false;
					Logcat.log(TAG, "ENTags$EvernoteLoader", "execute", "name:" + endata.name);
					evernote_data.put(endata);
				}
				
				// エバーノートに無くなったタグを削除し、新しいタグを追加する（既存のタグはそのまま残す）
				List<String> names = new ArrayList<String>();
				// Keeps tags found in both sets as their existing objects, so their isExpand and
				// guid stay as they were; only server tags new to memory are added. Names are
				// collected and removed after the loop because removing from keySet while looping
				// over it would throw. Example: memory {A, B}, server {B, C} gives old B and new
				// C. A name-only draft tag not on the server is removed here too.
				for (String name : data.tag.datasetmap.keySet()) {
					if (evernote_data.containsKey(name)) {
						evernote_data.remove(name);
					} else {
						names.add(name);
					}
				}
				for (String name : names) {
					data.tag.datasetmap.remove(name);
				}
				data.tag.datasetmap.putAll(evernote_data);
				next_type = NextTaskType.NEXT;
				return Status.COMPLETE;
			} catch (TTransportException e) {
				Logcat.stackTrace(TAG, "ENTags$EvernoteLoader", "execute", "TTransportException", e);
				exp_type = ExceptionType.TRANS_EXP;
				return Status.FAILED;
			} catch (EDAMUserException e) {
				Logcat.stackTrace(TAG, "ENTags$EvernoteLoader", "execute", "EDAMUserException", e);
				// An expired login logs the user out and reports AUTHEXPIRED; other user errors
				// count as system errors.
				if (ENAuth.isAuthExpired(e.getErrorCode())) {
					data.enauth.logout(context);
					exp_type = ExceptionType.AUTHEXPIRED;
					return Status.AUTHEXPIRED;
				} else {
					exp_type = ExceptionType.SYS_EXP;
					return Status.FAILED;
				}
			} catch (EDAMSystemException e) {
				Logcat.stackTrace(TAG, "ENTags$EvernoteLoader", "execute", "EDAMSystemException", e);
				// A rate-limit error reports RATE_LIMIT_REACHED; getSleepTime gives it the default
				// wait, as it does for AUTHEXPIRED.
				if (ENAuth.isRateLimitReached(e.getErrorCode())) {
					exp_type = ExceptionType.RATE_LIMIT_EXP;
					return Status.RATE_LIMIT_REACHED;
				} else {
					exp_type = ExceptionType.SYS_EXP;
					return Status.FAILED;
				}
			} catch (TException e) {
				Logcat.stackTrace(TAG, "ENTags$EvernoteLoader", "execute", "TException", e);
				exp_type = ExceptionType.TRANS_EXP;
				return Status.FAILED;
			}
		}

		@Override
		public ExceptionType getExpType() {
			return exp_type;
		}

		@Override
		public NextTaskType getNextTaskType() {
			return next_type;
		}

		@Override
		public int getSleepTime() {
			// Maps the last exception type to a retry wait. Example: after a TException, exp_type
			// is TRANS_EXP and the wait is 2000.
			int sleep_time = DEFAULT_SLEEP;
			switch (exp_type) {
			case TRANS_EXP:
				sleep_time = RETRY_WAIT_TRANS_EXCEPTION;
				break;
			case SYS_EXP:
				sleep_time = RETRY_WAIT_SYS_EXCEPTION;
				break;
			default:
				break;
			}
			return sleep_time;
		}
		
	}
	
	/**
	 * Posts the UploadCacheTag action and always reports COMPLETE, NEXT and no exception.
	 */
	public static class DBUploader extends ResourceData {
		private static final String NAME = "ENTags-DBUploader";

		public DBUploader() {
			super(NAME);
		}
		
		@Override
		protected Status execute(Context context, ApplicationData data) {
			CreateDBService.start(context, data, new CreateDBService.Action(NAME, DBAccess.UploadCacheTag));
			Logcat.log(TAG, "ENTags$DBUploader", "execute", "復帰");
			return Status.COMPLETE;
		}

		@Override
		public NextTaskType getNextTaskType() {
			return NextTaskType.NEXT;
		}

		@Override
		public int getSleepTime() {
			return 10;
		}

		@Override
		public ExceptionType getExpType() {
			return ExceptionType.NON;
		}
	}
	
	/**
	 * Carries one tag's guid and name; the delete request sends a null guid, as it works by name
	 * only.
	 */
	private static class ActionData extends CreateDBService.Action {
		private static final long serialVersionUID = -3015620557361554451L;
		public String guid;
		public String name;

		public ActionData(DBAccess accesser) {
			super(accesser.name(), accesser);
		}
	}
	
	private static class ActionDataList extends CreateDBService.Action {
		private static final long serialVersionUID = -3015620557361554451L;
		public List<String> guids;

		public ActionDataList(DBAccess accesser) {
			super(accesser.name(), accesser);
		}
	}

	private static class ActionExpandData extends CreateDBService.Action {
		private static final long serialVersionUID = -3143018763241285609L;
		public String guid;
		public boolean isExpand;
		public String name;

		public ActionExpandData(DBAccess accesser) {
			super(accesser.name(), accesser);
		}
	}
	
	// ローカルDBとのやり取りを行うデータを使う
	private enum DBAccess implements CreateDBService.DBAccess {
		/**
		 * Puts every cached row into the map by name, so a cached tag replaces any tag of the same
		 * name already there.
		 */
		LoadCacheTag() {
			@Override
			public void execute(ApplicationData data, CreateDBService.Action action) {
				CacheTagHelper cache = new CacheTagHelper();
				List<Data> list = cache.load(data.create_db_helper);
				for (Data d : list) {
					data.tag.datasetmap.put(d);
					Logcat.log(TAG, "ENTags$DBAccess$1", "execute", "name:" + d.name + " isExpand:" + d.isExpand);
				}
				super.execute(data, action);
			}
		},
		/**
		 * Deletes all rows, then inserts one per in-memory tag, so the table mirrors the map. The
		 * expand state is stored as its ordinal, so reordering ExpandState would change how stored
		 * rows are read.
		 */
		UploadCacheTag() {
			@Override
			public void execute(ApplicationData data, CreateDBService.Action action) {
				CacheTagHelper cache = new CacheTagHelper();
				cache.deleteAll(data.create_db_helper);
				for (Data d : data.tag.getTagsData()) {
					ExpandState state = (d.isExpand) ? ExpandState.OPEN : ExpandState.CLOSE;
					long ret = cache.insert(data.create_db_helper, d.guid, d.name, d.parent_guid, state.ordinal());
					Logcat.logINVALID(TAG, "ENTags$DBAccess$2", "execute", "insert name:" + d.name + " ret:" + ret);
				}
				super.execute(data, action);
			}
		},
		/**
		 * Once a tag has a guid, this records it in the cache and gives it to the name-only tag of
		 * the same name, if memory holds one.
		 */
		addCacheTag() {
			@Override
			public void execute(ApplicationData data, CreateDBService.Action action) {
				CacheTagHelper cache = new CacheTagHelper();
				ActionData action_data = (ActionData) action;
				long ret = cache.insert(data.create_db_helper, action_data.guid, action_data.name, null, ExpandState.CLOSE.ordinal());
				Logcat.log(TAG, "ENTags$DBAccess$3", "execute", "addCacheTag name:" + action_data.name + " ret:" + ret);

				Data d = data.tag.datasetmap.get(action_data.name);
				if (d != null)
					d.guid = action_data.guid;
				super.execute(data, action);
			}
		},
		/**
		 * The ordinal of OPEN or CLOSE is written to the row for this guid; memory changes only if
		 * a tag with this name exists.
		 */
		expandTagCache() {
			@Override
			public void execute(ApplicationData data, CreateDBService.Action action) {
				CacheTagHelper cache = new CacheTagHelper();
				ActionExpandData action_data = (ActionExpandData) action;
				ExpandState state = (action_data.isExpand) ? ExpandState.OPEN : ExpandState.CLOSE;
				long ret = cache.update(data.create_db_helper, action_data.guid, state.ordinal());
				
				Data mem = data.tag.datasetmap.get(action_data.name);
				if (mem != null)
					mem.isExpand = action_data.isExpand;
				Logcat.log(TAG, "ENTags$DBAccess$4", "execute", "mame:" + action_data.name + " " + state.name() + " ret:" + ret);
				super.execute(data, action);
			}
		},
		/**
		 * Swaps in the set read from the database, dropping any draft added in memory before this
		 * runs.
		 */
		LoadDraftTag() {
			@Override
			public void execute(ApplicationData data, CreateDBService.Action action) {
				DraftTageHelper table = new DraftTageHelper();
				data.tag.draftTag = table.load(data.create_db_helper);
				super.execute(data, action);
			}
		},
		/**
		 * A null guid marks a tag not yet on Evernote, so a name-only tag is added to the map and
		 * shows in tag lists until a guid is assigned.
		 */
		addDraftTag() {
			@Override
			public void execute(ApplicationData data, CreateDBService.Action action) {
				ActionData action_data = (ActionData) action;
				DraftTageHelper table = new DraftTageHelper();
				table.insert(data.create_db_helper, action_data.guid, action_data.name);
				data.tag.draftTag.put(action_data.name, action_data.guid);
				if (action_data.guid == null) {
					Data d = new Data();
					d.guid = null;
					d.name = action_data.name;
					d.parent_guid = null;
					data.tag.datasetmap.put(d);
				}
				super.execute(data, action);
			}
		},
		addDraftTagList() {
			@Override
			public void execute(ApplicationData data, CreateDBService.Action action_data) {
				ActionDataList action = (ActionDataList) action_data;
				DraftTageHelper table = new DraftTageHelper();
				// All stored draft tags are replaced, in the DB and in memory. A guid that matches
				// no tag in memory is skipped.
				table.deleteAll(data.create_db_helper);
				data.tag.draftTag.clear();
				// Each guid is looked up by scanning a fresh copy of all tags, stopping at the
				// first match, so the cost grows with guids times tags.
				for (String guid : action.guids) {
					for (Data d : data.tag.getTagsData()) {
						if (guid.equals(d.guid)) {
							Logcat.log(TAG, CLASS_NAME, "execute", name() + " guid:" + guid + " name:" + d.name);
							table.insert(data.create_db_helper, guid, d.name);
							data.tag.draftTag.put(d.name, guid);
							break;
						}
					}
				}
				super.execute(data, action);
			}
		},
		/**
		 * Removes the draft by name from the table and the draft set; a name-only tag that
		 * addDraftTag put in the map stays there.
		 */
		deleteDraftTag() {
			@Override
			public void execute(ApplicationData data, CreateDBService.Action action) {
				ActionData action_data = (ActionData) action;
				DraftTageHelper table = new DraftTageHelper();
				table.delete(data.create_db_helper, action_data.name);
				data.tag.draftTag.remove(action_data.name);
				super.execute(data, action);
			}
		};

		/**
		 * Each constant calls this last, so the completion log comes after its work is done.
		 */
		@Override
		public void execute(ApplicationData data, CreateDBService.Action action) {
			Logcat.log(TAG, "ENTags$DBAccess", "execute", "complete:" + name());
		}
		
	};

}
