/*
 * Service named "Create" that runs database creation actions with the same blocking handshake as
 * the base class. start waits for the completion broadcast or the 30-second timeout.
 * startOtherThread moves that wait to a background task and then calls an optional listener.
 * Action pairs a target name with a DBAccess callback that does the work.
 */
package net.zalreria.takenoko.service;

import android.content.Context;
import android.content.Intent;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;

public class CreateDBService extends BaseQuuingService {
	private static final String TAG = "net.zalreria.takenoko.service";
	private static final String CLASS_NAME = "CreateDBService";
	private static final String INTENT_TYPE_ACTION = "CreateQuuingServiceAction";

	public CreateDBService() {
		super("Create");
	};

	public static void start(Context context,final ApplicationData data,
			final Action action){
		// The message counter from ApplicationData becomes part of the reply target that start
		// waits on.
		new Accesser().start(context, data.getMessageCounter(), action, CreateDBService.class);
		return;
	}
	
	public static void startOtherThread(final Context context,
			final ApplicationData data,
			final Action action, final Listener listener) {
		AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// This runs on the background thread, so the blocking wait does not hold up the
				// caller.
				CreateDBService.start(context, data, action);
				return super.doInBackground(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				// This runs once the wait has ended, but it does not report whether the action
				// succeeded or timed out.
				if (listener != null) {
					listener.onFinished();
				}
				super.onPostExecute(result);
			}
		};
		task.executeAsyncTask(new Void[0]);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logcat.log(TAG, CLASS_NAME, "onHandleIntent", "start");

		if (intent != null) {
			// The cast expects the Action that Accesser put under this same key; a missing extra
			// gives null, and accessDB then does nothing.
			super.accessDB((DBAction) intent
					.getSerializableExtra(INTENT_TYPE_ACTION));
		}
	}

	public static class Action extends DBAction {

		private static final long serialVersionUID = -8477110719733865864L;

		final String target;
		private DBAccess access;

		public Action(String target, DBAccess access) {
			this.target = target;
			this.access = access;
		}

		@Override
		String getName() {
			return target;
		}

		@Override
		protected void execute(ApplicationData data) {
			// All the database work lives in the DBAccess callback, which runs on the service
			// worker thread.
			access.execute(data, this);
		}

		@Override
		String getActionType() {
			return INTENT_TYPE_ACTION;
		}
	}

	public static interface DBAccess {
		void execute(ApplicationData data, Action action);
	}
}
