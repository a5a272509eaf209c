package net.zalreria.takenoko.model;

import android.content.Context;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.User;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.evernote.UserInfoAPI;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;

/** Evernoteユーザー情報 */
public class ENUserInfo extends BaseEN {
	private static final String CLASS_NAME = "ENUserInfo";
	
	private UserInfo info = null;
	
	public ENUserInfo() {
		
	}
	
	/** Evernoteユーザー情報を取得する */
	public UserInfo getUserData() {
		return info;
	}
	
	/**
	 * Shows the status for the user-info load, then starts the task sequence at USERINFO_DB_LOAD,
	 * reporting to the given listener.
	 */
	public void requestData(Context context, BaseEN.Listener listener) {
		dispStatus(TaskTable.USERINFO_DB_LOAD);
		requestData(context, TaskTable.USERINFO_DB_LOAD, listener);
	}
	
	public String getLinkURL(String guid) {
		StringBuilder strbuilder= new StringBuilder();
		attachLinkURL(strbuilder, guid);
		return strbuilder.toString();
	}
	
	private static final String LINK_HEADER = "evernote:///view";
	
	private final static String TAG = "net.zalreria.takenoko.model";
	
	public void attachLinkURL(StringBuilder strbuilder, String guid) {
		strbuilder.append(LINK_HEADER);
		strbuilder.append("/");
		strbuilder.append(info.userId_STR);
		strbuilder.append("/");
		strbuilder.append(info.shardId);
		strbuilder.append("/");
		strbuilder.append(guid);
		strbuilder.append("/");
		strbuilder.append(guid);
		strbuilder.append("/");
	}
	
	/////////////////////////////////////////////////
	
	public static class UserInfo {
		/**
		 * isEvernoteLoad is true only for values built from an Evernote User's int ID; DBUploader
		 * saves nothing unless it is set.
		 */
		public final String userId_STR;
		public final int userId_Int;
		public final boolean isEvernoteLoad;
		
		public String shardId = null;
		public String userName = null;
		
		/**
		 * Placeholder for when no user ID is stored: null string ID and numeric ID 0.
		 */
		public UserInfo() {
			userId_STR = null;
			userId_Int = 0;
			isEvernoteLoad = false;
		}
		
		public UserInfo(int userID) {
			userId_STR = Integer.toString(userID);
			userId_Int = userID;
			isEvernoteLoad = true;
		}
		
		/**
		 * Used for IDs read back from settings, so it is not marked as Evernote-loaded; "123"
		 * gives userId_Int 123, and a non-numeric or out-of-int-range string throws
		 * NumberFormatException.
		 */
		public UserInfo(String userID) {
			userId_STR = userID;
			userId_Int = Integer.parseInt(userID);
			isEvernoteLoad = false;
		}
	}
	
	/** ユーザー情報 DB読み込み */
	public static class DBLoader extends ResourceData {
		public DBLoader() {
			super(CLASS_NAME + "-DBLoader");
		}
		
		@Override
		protected Status execute(Context context, ApplicationData data) {
			// A missing ID yields the empty placeholder; a stored ID that fails to parse is only
			// logged, leaving data.user.info as it was, and the task still reports COMPLETE.
			String user_id_Str = PrivateSettings.StrItem.USER_ID.get(context);
			if (user_id_Str == null)
				data.user.info = new UserInfo();
			else {
				try {
					data.user.info = new UserInfo(user_id_Str);
					data.user.info.shardId = PrivateSettings.StrItem.USER_SHARD_ID.get(context);
					data.user.info.userName = PrivateSettings.StrItem.USER_NAME.get(context);
				} catch (NumberFormatException e) {
					Logcat.stackTrace(TAG, CLASS_NAME + "$DBLoader", "execute", 
							"PrivateSettings.StrItem.USER_SHARD_ID が壊れている可能性", e);
				}
			}
			return Status.COMPLETE;
		}
		
		@Override
		public BaseTask.NextTaskType getNextTaskType() {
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
	
	/** ユーザー情報 DB書き込み */
	public static class DBUploader extends ResourceData {
		private static final String NAME = CLASS_NAME + "-DBUploader";
		
		public DBUploader() {
			super(NAME);
		}
		
		@Override
		protected Status execute(Context context, ApplicationData data) {
			Logcat.log(TAG, CLASS_NAME + "$DBUploader", "execute");
			UserInfo info = data.user.info;
			// Only Evernote-fetched info is written back, so the placeholder or values just read
			// from settings never overwrite the stored ones; data.user.info must be non-null here.
			if (info.isEvernoteLoad) {
				PrivateSettings.StrItem.USER_ID.save(context, info.userId_STR);
				PrivateSettings.StrItem.USER_SHARD_ID.save(context, info.shardId);
				PrivateSettings.StrItem.USER_NAME.save(context, info.userName);
			}
			return Status.COMPLETE;
		}
		
		@Override
		public BaseTask.NextTaskType getNextTaskType() {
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
	
	/** Evernote通信 */
	public static class EvernoteLoader extends ResourceData {
		public EvernoteLoader() {
			super(CLASS_NAME + "-EvernoteLoader");
		}
		
		/**
		 * Set by each execute; null until the first run.
		 */
		private BaseTask.NextTaskType next_type = null;
		@Override
		public BaseTask.NextTaskType getNextTaskType() {
			return next_type;
		}
		
		private BaseTask.ExceptionType exp_type = BaseTask.ExceptionType.NON;
		@Override
		public BaseTask.ExceptionType getExpType() {
			return exp_type; 
		}
		
		////////////////////
		
		public static final int DEFAULT_SLEEP = 100;
		public static final int RETRY_WAIT_TRANS_EXCEPTION = 2000;
		public static final int RETRY_WAIT_SYS_EXCEPTION = 5000;
		
		/**
		 * The wait follows how the last execute ended: 2000 after a transport error, 5000 after a
		 * system or user error that is neither a rate limit nor expired auth, otherwise 100,
		 * including after a rate limit or expired auth.
		 */
		@Override
		public int getSleepTime() {
			int sleep_time = DEFAULT_SLEEP;
			switch (exp_type ) {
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
		
		@Override
		protected Status execute(Context context, ApplicationData data) {
			Status ret = Status.FAILED;
			// Reset so that a wait chosen for an earlier failure does not carry into this run.
			exp_type = BaseTask.ExceptionType.NON;
			String user_id_Str = PrivateSettings.StrItem.USER_ID.get(context);
			if (user_id_Str == null) {
				// Set to RETRY up front so that every failure path below leaves the task to be
				// retried; only a successful load switches it to NEXT.
				next_type = BaseTask.NextTaskType.RETRY;
				Logcat.log(TAG, CLASS_NAME + "$EvernoteLoader", "execute", 
						"data.user.info is null");
				UserInfoAPI api = data.enapis.user;
				try {
					User user;
					user = api.load(data.enauth);
					data.user.info = new UserInfo(user.getId());
					data.user.info.shardId = user.getShardId();
					data.user.info.userName = user.getUsername();
					next_type = BaseTask.NextTaskType.NEXT;
					ret = Status.COMPLETE;
				} catch (TTransportException e) {
					Logcat.stackTrace(TAG, CLASS_NAME + "$EvernoteLoader", "execute", 
							"TTransportException", e);
					exp_type = BaseTask.ExceptionType.TRANS_EXP;
				} catch (EDAMUserException e) {
					Logcat.stackTrace(TAG, CLASS_NAME + "$EvernoteLoader", "execute", 
							"EDAMUserException", e);
					// An expired token logs the user out and reports AUTHEXPIRED instead of a
					// plain failure.
					if(ENAuth.isAuthExpired(e.getErrorCode())) {
						data.enauth.logout(context);
						ret = Status.AUTHEXPIRED;
						exp_type = BaseTask.ExceptionType.AUTHEXPIRED;
					} else {
						ret = Status.FAILED;
						exp_type = BaseTask.ExceptionType.SYS_EXP;
					}
				} catch (EDAMSystemException e) {
					Logcat.stackTrace(TAG, CLASS_NAME + "$EvernoteLoader", "execute", 
							"EDAMSystemException", e);
					if(ENAuth.isRateLimitReached(e.getErrorCode())) {
						ret = Status.RATE_LIMIT_REACHED;
						exp_type = BaseTask.ExceptionType.RATE_LIMIT_EXP;
					} else {
						ret = Status.FAILED;
						exp_type = BaseTask.ExceptionType.SYS_EXP;
					}
				} catch (TException e) {
					Logcat.stackTrace(TAG, CLASS_NAME + "$EvernoteLoader", "execute", 
							"TException", e);
					exp_type = BaseTask.ExceptionType.TRANS_EXP;
				}
			} else {
				// A user ID is already stored, so no request is made and the stored values are
				// left to DBLoader.
				next_type = BaseTask.NextTaskType.NEXT;
				Logcat.log(TAG, CLASS_NAME + "$EvernoteLoader", "execute", 
						"data.user.info already exist!");
				ret = Status.COMPLETE;
			}
			return ret;
		}
	}
}
