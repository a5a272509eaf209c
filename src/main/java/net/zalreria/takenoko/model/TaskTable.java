/*
 * Drives the sync pipeline as a chain of enum constants, each wrapping one BaseTask that init()
 * creates from a TaskTableResources. A caller runs execute() on the current constant, which starts
 * the task and counts the error type it reports. It then asks getNext() for the constant to run
 * next: the same one to retry, its successor, or null to stop. Each constant keeps its own
 * counters and flags for the life of the process, so resetError() clears them before a fresh run.
 * The order loads the three databases, fetches and stores user info, notebooks and tags, then
 * cycles through CREATE_MOKUJI, INSERT_BACKLINK and MOVE_TO_HISTORYDB.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

import net.zalreria.takenoko.ApplicationShare;
import net.zalreria.takenoko.util.Logcat;

/**
 * 処理の順番を管理する列挙型。各要素が実行するタスクと次のタスクを持つ
 *
 */
public enum TaskTable {
	// UserInfo DB読み込み
	USERINFO_DB_LOAD {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getUserInfoDBLoader();
		}

		@Override
		TaskTable getNextTask() {
			return NOTEBOOK_DB_LOAD;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// ノートブックDB読み込み
	NOTEBOOK_DB_LOAD {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getENNotebooksDBLoader();
		}

		@Override
		TaskTable getNextTask() {
			return TAG_DB_LOAD;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// タグDB読み込み
	TAG_DB_LOAD {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getENTagDBLoader();
		}

		@Override
		TaskTable getNextTask() {
			return USERINFO_EVERNOTE_LOAD;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// 同期状態の確認
	EVERNOTE_SYNC_STATE {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getENSyncState();
		}

		@Override
		TaskTable getNextTask() {
			// Requires init() to have stored an ENSync.State, which getENSyncState provides; a
			// different task type would fail this cast.
			ENSync.State state = (ENSync.State) instance;
			// 更新があればEvernoteから読み込み直す
			return state.isNewUpdate() ? USERINFO_EVERNOTE_LOAD : CREATE_MOKUJI;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// UserInfo Evernote読み込み
	USERINFO_EVERNOTE_LOAD {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getENUserInfoEvernoteLoader();
		}

		@Override
		TaskTable getNextTask() {
			return USERINFO_DB_UPLOAD;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// UserInfo DB更新
	USERINFO_DB_UPLOAD {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getENUserInfoDBUploader();
		}

		@Override
		TaskTable getNextTask() {
			return NOTEBOOK_EVERNOTE_LOAD;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// ノートブック Evernote読み込み
	NOTEBOOK_EVERNOTE_LOAD {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getENNotebookEvernoteLoader();
		}

		@Override
		TaskTable getNextTask() {
			return NOTEBOOK_DB_UPLOAD;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// ノートブックDB更新
	NOTEBOOK_DB_UPLOAD {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getENNotebooksDBUpload();
		}

		@Override
		TaskTable getNextTask() {
			return TAG_EVERNOTE_LOAD;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// タグ Evernote読み込み
	TAG_EVERNOTE_LOAD {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getENTagEvernoteLoader();
		}

		@Override
		TaskTable getNextTask() {
			return TAG_DB_UPLOAD;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// タグDB更新
	TAG_DB_UPLOAD {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getENTagDBUpload();
		}

		@Override
		TaskTable getNextTask() {
			return CREATE_MOKUJI;
		}

		@Override
		boolean isComplete() {
			return instance.isComplete();
		}
	},
	// 目次作成
	CREATE_MOKUJI {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getBGMokujiCreator();
		}

		@Override
		TaskTable getNextTask() {
			return INSERT_BACKLINK;
		}

		@Override
		boolean isComplete() {
			// Always false, so execute() starts this task on every pass of the loop instead of
			// skipping it.
			return false;
		}
	},
	// バックリンク挿入
	INSERT_BACKLINK {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getBGInsertBackLinkUploader();
		}

		@Override
		TaskTable getNextTask() {
			return MOVE_TO_HISTORYDB;
		}

		@Override
		boolean isComplete() {
			return false;
		}
	},
	// 履歴DBへの移動
	MOVE_TO_HISTORYDB {
		@Override
		public void init(TaskTableResources rtask) {
			instance = rtask.getBGMoveToHistory();
		}

		@Override
		TaskTable getNextTask() {
			// Returning to CREATE_MOKUJI closes the loop, so from here getNext() yields null only
			// through auth expiry, a null instance or an unhandled NextTaskType.
			return CREATE_MOKUJI;
		}

		@Override
		boolean isComplete() {
			return false;
		}
	};

	// クラス名
	private static final String	CLASS_NAME	= "TaskTable";
	// ログタグ
	private static final String	TAG			= "net.zalreria.takenoko.model";

	// Exception系のリトライ上限
	public static final int	RETRY_LIMIT_COUNT_SYS_EXP	= 5;
	/**
	 * A limit is exceeded only when a count is strictly greater: the sixth SYS_EXP or the eleventh
	 * TRANS_EXP makes isLimitOver() true.
	 */
	public static final int	RETRY_LIMIT_COUNT_TRANS_EXP	= 10;

	// サーバエラーの発生回数
	int			mServerExpCount;
	// 通信エラーの発生回数
	int			mTransExpCount;
	// 実行するタスク
	BaseTask	instance		= null;
	// 致命的な例外が発生した時の管理フラグ
	boolean		isFatelExp		= false;
	// 帯域制限に達したか否か
	boolean		isRateLimitExp	= false;
	// 認証切れが返ってきたらすぐに止めるためのフラグ
	boolean		isAuthExpired	= false;

	/**
	 * 次に実行するTaskTableを取得する
	 *
	 * @return 次のTaskTable、終了または認証切れの場合はnull
	 */
	public TaskTable getNext() {
		TaskTable table = null;
		// Auth expiry is checked first and ends the chain with null, even if the retry limit is
		// also exceeded.
		if (isAuthExpired) {
			Logcat.log(TAG, CLASS_NAME, "getNext", "isAuthExpired is true");
		} else if (isLimitOver()) {
			// リトライ上限を超えたら次のタスクへ進む
			table = getNextTask();
		} else if (isInstance()) {
			// This is reached only below the limits: NEXT variants advance, RETRY variants return
			// this constant, and any other type leaves null, as does a null instance.
			BaseTask.NextTaskType type = instance.getNextTaskType();
			Logcat.log(TAG, CLASS_NAME, "getNext", "BaseTask.NextTaskType:" + type.name());
			switch (type) {
			case NEXT:
			case NEXT_CANCELABLE:
				table = getNextTask();
				break;
			case RETRY:
			case RETRY_CANCELABLE:
				// 現在のタスクを再実行
				table = this;
				break;
			default:
				break;
			}
		}
		return table;
	}

	@Deprecated
	public BaseTask getInstance() {
		return instance;
	}

	public boolean isInstance() {
		Logcat.logCheckNULL(TAG, CLASS_NAME, "isInstance", instance, "instance");
		return instance != null;
	}

	/**
	 * タスクを実行し、発生したExceptionの種類を記録する
	 *
	 * @param app
	 */
	public void execute(ApplicationShare app) {
		// The flag is cleared on every call so a rate limit skips ahead only once; the error
		// counts keep accumulating across retries.
		isRateLimitExp = false;
		if (isComplete()) {
			Logcat.log(TAG, CLASS_NAME, "execute", name() + " already isComplete true");
		} else {
			Logcat.log(TAG, CLASS_NAME, "execute", name() + " start!");
			// instance must have been set by init(), otherwise this dereference fails.
			instance.start(app.getApplicationContext(), app.data);
			// Example: a task reporting TRANS_EXP three times has mTransExpCount 3 and is still
			// retried if its NextTaskType asks for RETRY.
			switch (instance.getExpType()) {
			case TRANS_EXP:
				mTransExpCount++;
				break;
			case SYS_EXP:
				mServerExpCount++;
				break;
			case FATAL_EXP:
				isFatelExp = true;
				break;
			case AUTHEXPIRED:
				isAuthExpired = true;
				break;
			case RATE_LIMIT_EXP:
				isRateLimitExp = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 全タスクの初期化
	 */
	public static void reset() {
		TaskTable[] tables = values();
		for (TaskTable table : tables) {
			// Every constant's instance must be initialized, since all values are visited without
			// a null check.
			table.instance.reset();
		}
	}

	/**
	 * 全タスクのエラー状態の初期化
	 */
	public void resetError() {
		// Although called on one constant, this clears the counters and flags of every constant
		// and lets each task drop a non-complete status.
		for (TaskTable t : values()) {
			t.mTransExpCount = 0;
			t.mServerExpCount = 0;
			t.isFatelExp = false;
			t.isRateLimitExp = false;
			t.isAuthExpired = false;
			t.instance.clearErrorStatus();
		}
	}

	public long getSleepTime() {
		return instance.getSleepTime();
	}

	/**
	 * リトライ上限を超えたか否か
	 */
	private boolean isLimitOver() {
		Logcat.log(TAG, CLASS_NAME, "isLimitOver", name() + " isFatelExp:" + isFatelExp + " isRateLimitExp:"
				+ isRateLimitExp + " mTransExpCount:" + mTransExpCount + " mServerExpCount:" + mServerExpCount);
		// A rate limit counts as exceeding the limit, so getNext() moves to the successor rather
		// than retrying.
		return isRateLimitExp || mTransExpCount > RETRY_LIMIT_COUNT_TRANS_EXP
				|| mServerExpCount > RETRY_LIMIT_COUNT_SYS_EXP;
	}

	public boolean isRateLimitExp() {
		return isRateLimitExp;
	}

	/**
	 * 受信Receiverの解除をする
	 * @param context
	 */
	public void closeReceiver(Context context) {
		// Guarded by isInstance(), so constants that were never initialized are skipped.
		if (isInstance()) {
			Logcat.log(TAG, CLASS_NAME, "closeReceiver", name());
			instance.unregisterReceiver(context);
		}
	}

	// 次のタスクを取得する
	abstract TaskTable getNextTask();

	// タスクインスタンスを生成する
	public abstract void init(TaskTableResources rtask);

	// タスクが完了しているか否か
	abstract boolean isComplete();
}
