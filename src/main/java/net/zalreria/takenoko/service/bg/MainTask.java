/*
 * Steps through a chain of TaskTable entries one at a time, starting at USERINFO_DB_LOAD. The
 * Handler posts message 0; handleMessage runs the current entry's execute off the handler thread
 * through AsyncTaskEx; onPostExecute moves current_task to getNext and posts again after the
 * finished entry's sleep time. When getNext returns null the Listener's onFinish ends the run.
 * start must come first, since it sets both the listener and current_task that the handler reads.
 */
package net.zalreria.takenoko.service.bg;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import net.zalreria.takenoko.ApplicationShare;
import net.zalreria.takenoko.model.TaskTable;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;

///////////////////////////////////////////////////////
// AsyncTaskをhandlerで制御する
///////////////////////////////////////////////////////
public class MainTask extends Handler {
	private static final String TAG = "net.zalreria.takenoko.service.bg";
	private static final String CLASS_NAME = "MainTask";
	private final ApplicationShare app;
	private Listener listener;

	public MainTask(Application app) {
		this.app = ApplicationShare.class.cast(app);
	}

	/**
	 * Entry to run when the next message is handled; it becomes null once the chain ends.
	 */
	private TaskTable current_task = null;

	public void start(Listener listener) {
		this.listener = listener;

		Logcat.log(TAG, CLASS_NAME, "start");
		current_task = TaskTable.USERINFO_DB_LOAD; // タスクの先頭からスタート
		// resetError is called only on the starting entry here, not on the later entries of the
		// chain.
		current_task.resetError();
		sleep(100);
	}

	private void sleep(long delayMills) {
		// Removing any pending message 0 first keeps at most one step queued, so a second call
		// replaces the earlier delay instead of running a step twice.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0),
				delayMills);
	}

	@Override
	public void handleMessage(Message msg) {
		AsyncTaskEx<Params, Params, Params> task = new AsyncTaskEx<Params, Params, Params>() {
			@Override
			protected Params doInBackground(Params... p) {
				Params params = p[0];
				// If isInstance is false nothing executes, and onPostExecute then posts nothing
				// and never calls onFinish, so the chain halts there.
				if (params.task.isInstance()) {
					Logcat.log(TAG, CLASS_NAME + "$1", "doInBackground",
							"start:" + params.task.name()); // NETワークのあるタスク処理名
					params.task.execute(app);
					Logcat.log(TAG, CLASS_NAME + "$1", "doInBackground",
							"end:" + params.task.name()); // NETワークのあるタスク処理名
				}
				return params;
			}

			@Override
			protected void onPostExecute(Params r) {
				if (r.task.isInstance()) {
					// The delay comes from the entry that just finished, not the next one; if that
					// entry's getSleepTime is 500, the next entry runs about 500 ms later.
					long delayMills = r.task.getSleepTime();
					current_task = r.task.getNext();
					if (current_task == null) {
						Logcat.log(TAG, CLASS_NAME + "$1", "onPostExecute",
								"task遷移:" + r.task.name() + " → END!");
						listener.onFinish();
					} else {
						Logcat.log(TAG, CLASS_NAME + "$1", "onPostExecute",
								"task遷移:" + r.task.name() + " → next:"
										+ current_task.name() + " delayMills:"
										+ delayMills);
						// The rate-limit toast is only requested here; the next step is still
						// scheduled below.
						if (r.task.isRateLimitExp()) {
							app.data.toast.requestDispRateLimitReachedToast(app.getApplicationContext(), 10*1000);
						}
						sleep(delayMills);
					}
				} else {
					Logcat.log(TAG, CLASS_NAME + "$1", "onPostExecute",
							"task instance is null");
				}
			}
		};
		// current_task is read now and travels in Params, so the callbacks act on the entry that
		// actually ran.
		task.executeAsyncTask(new Params(current_task));
	}

	static public interface Listener {
		public void onFinish();
	}

	public static class Params {
		public final TaskTable task;

		public Params(TaskTable task) {
			this.task = task;
		}
	}
}
