/*
 * Keeps the app's notebook list, keyed and sorted by notebook name, together with each stack's
 * open or closed state, and fills both from a local cache database and from Evernote. requestData
 * passes two task-table entries to the inherited requestData: a cache load first, then an Evernote
 * load. EvernoteLoader rebuilds the name map from the API result and reconciles the stack set with
 * it. DBUploader then writes both back to the cache. Every loader and DBAccess action writes into
 * data.notebook on ApplicationData, not into the instance that started it, so they all share that
 * one object's datasetmap and stacks.
 */
package net.zalreria.takenoko.model;

import android.app.Activity;
import android.content.Context;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.db.create.CacheNotebooksHelper;
import net.zalreria.takenoko.dao.evernote.NotebookAPI;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.service.CreateDBService;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;
import net.zalreria.takenoko.util.UtilityValidation;

public class ENNotebooks extends BaseEN {
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * 定数
	 */
	///////////////////////////////////////////////////////////////////////////////////
	private static final String TAG = "net.zalreria.takenoko.model";
	private static final String CLASS_NAME = "ENNotebooks";
	

	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * 変数
	 */
	///////////////////////////////////////////////////////////////////////////////////
	private DataSet datasetmap = new DataSet();
	/**
	 * Maps stack names to ExpandState ordinals. LoadNotebook replaces it as a whole, while
	 * EvernoteLoader and expandNotebookCache change it in place.
	 */
	private StackSet stacks = new StackSet();
	
	//Evernoteからのロードに失敗し、かつデータが無いときtrueとなる
	private boolean isLoadFailed = false;

	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * 変数 getter, is
	 */
	///////////////////////////////////////////////////////////////////////////////////
	public String getPrevWriteInGuid(Context context) {
		return PrivateSettings.StrItem.NOTEBOOK_GUID_PREV.get(context); 
	}
	/**
	 * Returns false when no previous write-in guid has been saved, and otherwise compares strings
	 * exactly. EvernoteLoader uses it to tag the notebook last written to.
	 */
	private boolean isPrevGuid(Context context, String guid) {
		String prev_guid = getPrevWriteInGuid(context);
		if(prev_guid == null) {
			return false;
		}
		return prev_guid.equals(guid);
	}
	public void setPrevWriteInGuid(Context context, String guid) {
		PrivateSettings.StrItem.NOTEBOOK_GUID_PREV.save(context, guid);
	}
	
	public String getServerDefultGuid() {
		return this.datasetmap.server_default;
	}
	
	/**
	 * Iterates the TreeMap, so the returned list is in ascending name order. It is a new list, so
	 * callers can reorder it without touching the map.
	 */
	public List<Data> getList() {
		return new ArrayList<Data>(this.datasetmap.values());
	}

	//スタックが展開状態ならtrue
	public boolean isExpand(String title) {
		// Compares the stored ordinal with OPEN's ordinal, so a stack saved as CLOSE returns
		// false.
		return ExpandState.OPEN.ordinal() == stacks.get(title);
	}
	
	//ロードの最終結果
	public boolean isLoadFailed() { return this.isLoadFailed; }
	
	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * メソッド
	 */
	///////////////////////////////////////////////////////////////////////////////////
	public void requestData(final Activity act, final Listener listener) {
		// Cleared before queuing, so a repeated request does not report the previous request's
		// failure until the new Evernote load ends.
		this.isLoadFailed = false;
		// The cache load is queued ahead of the Evernote load and keeps the caller's listener
		// unchanged.
		requestData(act, TaskTable.NOTEBOOK_DB_LOAD, listener);

		
		//リスナをオーバーライドして表示
		//TODO: 本当はEvernoteからのロードが完了して保存する前に例外になった場合の処理描かなきゃいけないんだけど
		//終了することのみ考慮した実装になってる。
		//終了後、失敗かつデータゼロならisLoadFailedはtrueを返すがリクエストをもう一度発行すれば
		//NOTEBOOK_DB_LOADも後ろに充填されるので成功システムになってはいる。
		requestData(act, TaskTable.NOTEBOOK_EVERNOTE_LOAD, new Listener(){
			@Override
			public void onLoad(final ResourceData.Status status) {
				//datasetmap.size()>0は複数リクエストのために
				isLoadFailed = (status != ResourceData.Status.COMPLETE && datasetmap.size()==0);
				listener.onLoad(status);
			}});
	}
	
	
	//expand 変更
	public void requestExpand(Context context, ApplicationData data, String guid, String stack, boolean isExpand) {
		// The action carries the stack name and the flag, and expandNotebookCache reads them after
		// casting back to ActionData.
		ActionData action = new ActionData(DBAccess.expandNotebookCache);
		action.isExpand = isExpand;
		action.name = stack;
		//内部で処理はUI思考なのでデータセットも変更。
		CreateDBService.startOtherThread(context, data, action, null);
	}
	
	//for Test
	public void requestTestData(final Listener listener) {
		// Fills the shared map with fixed sample notebooks after a one-second pause, then calls
		// the listener with a null status.
		AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Utility.sleepTimer(1000);
				String test_guid = "guid";
				this.putTestData(test_guid, "インポート済みノート", null);
				this.putTestData(test_guid, "00_受信Box", "スクショ用");
				this.putTestData(test_guid, "Work", "スクショ用");
				this.putTestData(test_guid, "01_問題管理_未対応", "ノートブックのスタック");
				this.putTestData(test_guid, "22_進行中の作業★★★", "ノートブックのスタック");
				this.putTestData(test_guid, "33_問題管理_保留", "ノートブックのスタック");
				this.putTestData(test_guid, "34_RSS後で読む", "ノートブックのスタック");
				this.putTestData(test_guid, "ログ", null);
				this.putTestData(test_guid, "資料", null);
				this.putTestData(test_guid, "欲しいものリスト", null);

				return super.doInBackground(params);
			};
			private void putTestData(String guid, String name, String stack) {
				Data d = new Data();
				d.name = name;
				// The guid suffix is the map size before insertion, so the entries get guid0,
				// guid1, guid2 and so on. This holds only while the names stay distinct, because a
				// repeated name would replace an entry rather than grow the map.
				d.guid = guid + datasetmap.size();
				d.stack = stack;
				Logcat.log(TAG, "ENNotebooks$1", "putTestData", "d.guid:"+d.guid);
				datasetmap.put(d);
			};
			@Override
			protected void onPostExecute(Void result) {
				listener.onLoad(null);
			};
		};
		task.executeAsyncTask();
	}
	
	
	
	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * (非)リアルタイムで使用されないメソッド
	 */
	///////////////////////////////////////////////////////////////////////////////////
	public void refresh(final Activity act, final Listener listener) {
		//実行期間の短い非同期Loader、このインスタンス内の非同期Loaderをひとつにする。
		final EvernoteLoader loader = new EvernoteLoader();
		
		// Starts the Evernote loader and launches the cache uploader from the background thread.
		// The listener then gets the loader's status on the UI thread.
		AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				loader.start(act, ApplicationData.getInstance(act));
				DBUploader uploader = new DBUploader();
				//終了検知する意味はない
				uploader.execute(act, ApplicationData.getInstance(act));
				return super.doInBackground(params);
			};
			@Override
			protected void onPostExecute(Void result) {
				listener.onLoad(loader.getStatus());
				super.onPostExecute(result);
			};
		};
		task.executeAsyncTask();
		
	}

	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * ローダ
	 */
	///////////////////////////////////////////////////////////////////////////////////
	public static class EvernoteLoader extends ResourceData {
		//保持する値
		private BaseTask.NextTaskType next_type = null;
		/**
		 * Decides the wait chosen by getSleepTime. It stays NON only when the last execute
		 * succeeded.
		 */
		private BaseTask.ExceptionType exp_type = BaseTask.ExceptionType.NON;
		
		private static final String NAME = "ENNotebooks-EvernoteLoader";
		public EvernoteLoader() {
			super(NAME);
		}
	
		private Status getStatus() {
			return this.status;
		}

		//ローカル定数なので変更しない
		final public static int RETRY_WAIT_TRANS_EXCEPTION = 2 * 1000;
		final public static int RETRY_WAIT_SYS_EXCEPTION = 5 * 1000;
		final public static int DEFAULT_SLEEP = 100;
		
		@Override
		protected Status execute(Context context, ApplicationData data) {
			// Both results are reset on every call, so a failure from an earlier attempt does not
			// carry into this one.
			Status ret = Status.LOADING;
			next_type = BaseTask.NextTaskType.RETRY;
			exp_type = BaseTask.ExceptionType.NON;
			NotebookAPI api = data.enapis.notebook;
			try{
					List<Notebook> list = api.load(data.enauth);
					List<String> evernote_stacks = new ArrayList<String>();
					// The map is cleared only for a non-empty result. An empty list from Evernote
					// leaves cached notebooks in place and still ends as COMPLETE.
					if(list.size() > 0) {
						//毎回新しく作り直し
						//リストへの参照も変化するが、現状では問題ない
						data.notebook.datasetmap.clear();
					}

					for(Notebook notebook : list) {
						Data d = new Data();
						d.guid = notebook.getGuid();
						d.name = notebook.getName();
						d.stack = notebook.getStack();
						// The server default check comes first, so a default notebook that is also
						// the previous write-in target is still typed SERVER_DEFAULT. Every other
						// notebook is NOTELINKER_PREV or NORMAL.
						if(notebook.isDefaultNotebook()) {
							d.setType(NotebookType.SERVER_DEFAULT);
							data.notebook.datasetmap.server_default = d.guid;
						}else if(data.notebook.isPrevGuid(context, d.guid)){
							d.setType(NotebookType.NOTELINKER_PREV);
						}else {
							d.setType(NotebookType.NORMAL);
						}
						Logcat.log(TAG, "ENNotebooks$EvernoteLoader", "execute", "name:"+d.name);
						
						data.notebook.datasetmap.put(d);
						
						//スタックをリストアップしておく
						if(d.stack != null) {
							int index = evernote_stacks.indexOf(d.stack); 
							if(index < 0) {
								evernote_stacks.add(d.stack);
							}
						}
					}
					
					//stack の同期
					//1.削除
					List<String> remove_stacks = new ArrayList<String>();
					// Reconciles the cached stacks with Evernote's. For example, cache {A:OPEN,
					// B:CLOSE} and Evernote {A, C} keep A as OPEN, remove B, and add C as CLOSE.
					// Matched names are taken out of evernote_stacks, so only new names are left
					// for the add loop.
					for(String stack: data.notebook.stacks.getKeys()) {
						int index = evernote_stacks.indexOf(stack); 
						if(index >= 0) {
							//キャッシュにもあったので除外しておく
							evernote_stacks.remove(index);
						}else {
							//キャッシュから除外しなければならないスタックを保持しておく
							remove_stacks.add(stack);
						}
					}
					//ログ出力と除外
					for(String stack : remove_stacks){
						Logcat.logINVALID(TAG, "ENNotebooks$EvernoteLoader", "execute", "EvernoteLoader-stack remove:"+stack);
						data.notebook.stacks.remove(stack);
					}
					//2.addを実行
					for(String stack: evernote_stacks) {
						Logcat.logINVALID(TAG, "ENNotebooks$EvernoteLoader", "execute", "EvernoteLoader-stack put:"+stack);
						data.notebook.stacks.put(stack, ExpandState.CLOSE.ordinal());
					}
					
					// Only this path sets NEXT. Every caught exception leaves next_type as RETRY.
					this.next_type = BaseTask.NextTaskType.NEXT;
					ret = Status.COMPLETE;
					
			}catch (TTransportException e) {
				Logcat.stackTrace(TAG, "ENNotebooks$EvernoteLoader", "execute", "TTransportException", e);
				//四つの例外処理まとめてもいいけど、とりあえず個別に処理出来るようにしておく。
				exp_type = BaseTask.ExceptionType.TRANS_EXP;
				ret = Status.FAILED;
			}catch (EDAMUserException e) {
				Logcat.stackTrace(TAG, "ENNotebooks$EvernoteLoader", "execute", "EDAMUserException", e);
				// An expired token clears the login and reports AUTHEXPIRED, which gets the
				// default 100 ms wait. Any other user error is treated as a system error with the
				// 5 s wait.
				if(ENAuth.isAuthExpired(e.getErrorCode())) {
					//AUTH EXPIRED認証切れ
					//ログイン状態をクリアする
					data.enauth.logout(context);
					ret = Status.AUTHEXPIRED;
					exp_type = BaseTask.ExceptionType.AUTHEXPIRED;
				}else {
					ret = Status.FAILED;
					exp_type = BaseTask.ExceptionType.SYS_EXP;
				}
			}catch (EDAMSystemException e) {
				Logcat.stackTrace(TAG, "ENNotebooks$EvernoteLoader", "execute", "EDAMSystemException", e);
				// A rate-limit error reports RATE_LIMIT_REACHED. getSleepTime has no case for
				// RATE_LIMIT_EXP, so it falls to the default 100 ms.
				if(ENAuth.isRateLimitReached(e.getErrorCode())) {
					ret = Status.RATE_LIMIT_REACHED;
					exp_type = BaseTask.ExceptionType.RATE_LIMIT_EXP;
				}else {
					ret = Status.FAILED;
					exp_type = BaseTask.ExceptionType.SYS_EXP;
				}
			}catch (TException e) {	
				Logcat.stackTrace(TAG, "ENNotebooks$EvernoteLoader", "execute", "TException", e);
				exp_type = BaseTask.ExceptionType.TRANS_EXP;
				ret = Status.FAILED;
			}
			return ret;
		}

		@Override public BaseTask.ExceptionType getExpType() {
			return this.exp_type;
		}

		@Override public BaseTask.NextTaskType getNextTaskType() {
			return this.next_type;
		}

		/**
		 * Starts at DEFAULT_SLEEP and raises the wait only for TRANS_EXP and SYS_EXP.
		 */
		@Override public int getSleepTime() {
			int sleep_time = DEFAULT_SLEEP;
			switch(exp_type) {
			case NON:
				break;
			case TRANS_EXP:
				sleep_time = RETRY_WAIT_TRANS_EXCEPTION;
				break;
			case SYS_EXP:
				sleep_time = RETRY_WAIT_SYS_EXCEPTION;
				break;
			case AUTHEXPIRED:
				break;
			default:
				break;
			}
			return sleep_time;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * Loader
	 */
	///////////////////////////////////////////////////////////////////////////////////
	public static class DBLoader extends ResourceData {
		private static final String NAME = "ENNotebooks-DBLoader";
		public DBLoader() {
			super(NAME);
		}

		@Override
		protected Status execute(Context context, ApplicationData data) {
			//注意、同じ名前、クラスタを走るすべてのActionはすべて同じorder列にふられる。
			//順番に実行される
			
			CreateDBService.Action action = new CreateDBService.Action(NAME, DBAccess.LoadNotebook);
			// Hands the LoadNotebook action to the DB service and reports COMPLETE without looking
			// at that action's outcome.
			CreateDBService.start(context, data, action);
			Logcat.log(TAG, "ENNotebooks$DBLoader", "execute", "復帰");
			return Status.COMPLETE;
		}

		@Override
		public BaseTask.NextTaskType getNextTaskType() {
			return BaseTask.NextTaskType.NEXT;
		}

		@Override
		public int getSleepTime() {
			// DBLoader always uses a fixed 10 ms wait and always moves on to the next task.
			return 10;
		}

		@Override
		public BaseTask.ExceptionType getExpType() {
			return BaseTask.ExceptionType.NON;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * Uploader
	 */
	///////////////////////////////////////////////////////////////////////////////////
	public static class DBUploader extends ResourceData {
		private static final String NAME = "ENNotebooks-DBUploader";
		public DBUploader() {
			super(NAME);
		}

		@Override
		protected Status execute(Context context, ApplicationData data) {
			//注意、同じ名前、クラスタを走るすべてのActionはすべて同じorder列にふられる。
			//順番に実行される
			
			CreateDBService.Action action = new CreateDBService.Action(NAME, DBAccess.UploadNotebook);
			// Hands the UploadNotebook action to the DB service, which deletes the cache and
			// rewrites it from data.notebook.
			CreateDBService.start(context, data, action);
			
			Logcat.log(TAG, "ENNotebooks$DBUploader", "execute", "復帰");
			return Status.COMPLETE;
		}

		@Override
		public BaseTask.NextTaskType getNextTaskType() {
			// DBUploader always continues to the next task and never retries.
			return BaseTask.NextTaskType.NEXT;
		}

		@Override
		public int getSleepTime() {
			return 10;
		}

		@Override
		public BaseTask.ExceptionType getExpType() {
			return BaseTask.ExceptionType.NON;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * Class ActionData
	 */
	///////////////////////////////////////////////////////////////////////////////////
	private static class ActionData extends CreateDBService.Action {
		private static final long serialVersionUID = 5868516565695822710L;
		/**
		 * Holds the stack name, not a notebook name. The action's own name is the enum constant's
		 * name, so every expand action shares one name.
		 */
		public String name;
		public boolean isExpand;
		public ActionData(DBAccess accesser) {
			super(accesser.name(), accesser);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * Enum DBAccessor
	 */
	///////////////////////////////////////////////////////////////////////////////////
	private enum DBAccess implements CreateDBService.DBAccess {
		/**
		 * Merges cached rows into the map without clearing it, so same-name entries are
		 * overwritten and the rest stay. The stack set, by contrast, is replaced by the one loaded
		 * from the cache.
		 */
		LoadNotebook() {
			@Override
			public void execute(final ApplicationData data, final CreateDBService.Action action){
				//action は今は使わない
				CacheNotebooksHelper cache = new CacheNotebooksHelper();
				List<Data> list = cache.load(data.create_db_helper);
				for(Data d : list) {
					data.notebook.datasetmap.put(d);
				}
				data.notebook.stacks = cache.loadStacks(data.create_db_helper);
				
				super.execute(data, action);
			}
		},
		UploadNotebook() {
			@Override
			public void execute(final ApplicationData data, final CreateDBService.Action action){
				//action は今は使わない
				CacheNotebooksHelper cache = new CacheNotebooksHelper();
				//1.いったん削除。 2.もう一度再インタへ出力とする。
				cache.deleteAll(data.create_db_helper);
				cache.deleteAllStacks(data.create_db_helper);
				
				for(Data d : data.notebook.getList()) {
					cache.insert(data.create_db_helper, d.guid, d.name, d.stack);
				}
				// Keys and values are read as parallel lists by the same index i, so each stack
				// name is paired with its own expand ordinal.
				for(int i=0; i<data.notebook.stacks.getKeys().size(); i++) {
					cache.insert(data.create_db_helper, data.notebook.stacks.getKeys().get(i), data.notebook.stacks.getList().get(i));
				}
				
				super.execute(data, action);
			}
		},
		expandNotebookCache() {
			@Override
			public void execute(final ApplicationData data, final CreateDBService.Action action){
				CacheNotebooksHelper cache = new CacheNotebooksHelper();
				// Only ActionData objects carry the stack name and flag this step needs.
				ActionData d = (ActionData)action;
				ExpandState e;
				if(d.isExpand) {
					e = ExpandState.OPEN;
				}else {
					e = ExpandState.CLOSE;
				}
				// The update's return value is only logged. The in-memory stack state below is set
				// whatever the database reports.
				long ret = cache.update(data.create_db_helper, d.name, e.ordinal());
				//結果に従ってdata内のデータセットも変更する
				data.notebook.stacks.put(d.name, e.ordinal()); //既にあるのにputしても大丈夫
				Logcat.log(TAG, "ENNotebooks$DBAccess$3", "execute", "name:"+d.name + " " + e.name() + " ret:" + ret);
					
				super.execute(data, action);
			}
		}
		,
		;
		/**
		 * Shared completion log. Each constant calls it last, so the message appears only after
		 * that constant's database work is done.
		 */
		@Override
		public void execute(final ApplicationData data, final CreateDBService.Action action){
			//完了をログに出力
			Logcat.log(TAG, "ENNotebooks", "execute", "complete:"+name());
		}
	}
	
	
	
	
	
	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * DataSet (データセット)
	 */
	///////////////////////////////////////////////////////////////////////////////////
	private static class DataSet extends TreeMap<String, Data> {
		private static final long serialVersionUID = 1L;
		public String server_default = null;
		public void put(Data data) {
			this.put(data.name, data);
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * Data (データ)
	 */
	///////////////////////////////////////////////////////////////////////////////////
	public static class Data extends BaseEN.BaseData {
		public String stack;
		private NotebookType type;
		
		/**
		 * Rebuilds the type from a stored ordinal, the reverse of getTypeInex, using the order of
		 * NotebookType.values().
		 */
		public void setType(int index) {
			this.type = (NotebookType) UtilityValidation.getEnumMode(index, NotebookType.values());
		}
		public void setType(NotebookType type) {
			this.type = type;
		}
		public NotebookType getType() {
			return this.type;
		}
		public int getTypeInex() {
			return this.type.ordinal();
		}
	}
	/**
	 * The ordinals are what getTypeInex returns and setType(int) reads back, so reordering these
	 * constants changes what stored numbers mean.
	 */
	public enum NotebookType {
		//EnNoteBook.isDefaultNotebook()で取得できるときSERVER_DEFAULT
		//通常時NORMAL
		NORMAL, SERVER_DEFAULT, NOTELINKER_PREV;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * StackSet (データセット)
	 */
	///////////////////////////////////////////////////////////////////////////////////
	public static class StackSet extends ListDataSet<Integer> {
		/**
		 * expand_index is an ExpandState ordinal. EvernoteLoader adds new stacks as CLOSE.
		 */
		public void put(String stack, int expand_index) {
			super.put(stack, expand_index);
		}
		
	}

}
