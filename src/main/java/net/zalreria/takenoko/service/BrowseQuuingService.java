/*
 * Service named "Browse" that runs browse actions through the base queue. start blocks the caller
 * until the action reports back or the wait times out. startOtherThread runs that same blocking
 * start in a background task, then calls the listener. Action holds a target name and a DBAccess
 * callback, and execute hands the work to that callback.
 */
package net.zalreria.takenoko.service;

import android.content.Context;
import android.content.Intent;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;

public class BrowseQuuingService extends BaseQuuingService {
	private static final String TAG = "net.zalreria.takenoko.service";
	private static final String CLASS_NAME = "BrowseQuuingService";
	private static final String INTENT_TYPE_ACTION = "BrowseQuuingServiceAction";

	public BrowseQuuingService() {
		super("Browse");
	};
	
	public static void start(Context context,final ApplicationData data,
			final Action action){
		// Blocks for up to 30 seconds, so call it off the UI thread or use startOtherThread.
		new Accesser().start(context, data.getMessageCounter(), action, BrowseQuuingService.class);
		return;
	}
	

	public static void startOtherThread(final Context context,final ApplicationData data, final Action action,final Listener listener) {
		AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				BrowseQuuingService.start(context, data, action);
				return super.doInBackground(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				// The listener is optional, and it is called after start returns, whether the
				// action finished or timed out.
				if(listener != null){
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
			// INTENT_TYPE_ACTION is the same key that Action.getActionType gives Accesser. A
			// missing extra yields null, which accessDB ignores.
			super.accessDB((DBAction)intent.getSerializableExtra(INTENT_TYPE_ACTION));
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
			// target is the name the message target is built from, so it also decides which
			// broadcast releases the caller.
			return target;
		}

		@Override
		protected void execute(ApplicationData data) {
			// The action passes itself so the callback can read its target.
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
