/*
 * Runs a serializable DBAction against the shared ApplicationData on an IntentService worker
 * thread, then broadcasts that it is done. On the calling side, Accesser gives the action a
 * message target made from its name and a counter. It registers a MessageNotifier receiver for
 * that target, starts the service from an AsyncTaskEx, and blocks for up to 30 seconds. On the
 * service side, accessDB executes the action and sends to the same target, and that send releases
 * the waiting caller.
 */
package net.zalreria.takenoko.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.ApplicationShare;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.MessageNotifier;

public abstract class BaseQuuingService extends IntentService {
	private static final String TAG = "net.zalreria.takenoko.service";
	private static final String CLASS_NAME = "BaseQuuingService";
	private final String name;
	private static final String BASE_NAME = "-QuuingService";

	BaseQuuingService(String name) {
		// The worker thread name becomes, for example, "Browse-QuuingService".
		super(name + BASE_NAME);
		this.name = name;
	}

	public void accessDB(DBAction action) {
		if (action != null) {
			Logcat.log(TAG, CLASS_NAME, "accessDB", "service:" + name
					+ " target:" + action.getName());
		} else {
			// A null action sends no message, so a waiting Accesser returns only when its
			// 30-second wait runs out.
			return;
		}

		ApplicationShare app = (ApplicationShare) getApplication();
		action.execute(app.data);
		MessageNotifier.send(app.getApplicationContext(), action.getMessageTarget());
	}

	abstract public static class DBAction implements Serializable {
		private static final long serialVersionUID = 1L;
		private String meddage_target = null;
		abstract String getName();
		abstract protected void execute(ApplicationData data);
		abstract String getActionType();
		private void setMessageTarget(int counter) {
			// For example, name "books" with counter 3 gives "books-3", so requests with the same
			// name get different targets when their counters differ.
			meddage_target = getName() + "-" + Integer.toString(counter);
		}

		private String getMessageTarget() {
			return meddage_target;
		}
	}

	public interface Listener {
		public void onFinished();
	}

	static class Accesser {
		/**
		 * A count of one reaches zero once and never resets, so only the first start call on an
		 * instance really waits.
		 */
		CountDownLatch signal = new CountDownLatch(1);

		public Accesser() {
		}

		public void start(final Context context, int message_counter,
				final DBAction action, final Class<?> serviceClass) {
			// 実行結果受信リスナーセットアップ
			action.setMessageTarget(message_counter);
			// The receiver is registered before the service starts, so a fast reply is not missed.
			MessageNotifier notifier = new MessageNotifier(
					action.getMessageTarget());
			notifier.register(context, new MessageNotifier.ReceiveListener() {
				@Override
				public void onReceive() {
					signal.countDown();
				}
			});

			// サービス呼び出しの非同期タスク
			AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Intent intent = new Intent(context, serviceClass);
					// The extra key comes from getActionType, and it must match the key the
					// subclass reads in onHandleIntent.
					intent.putExtra(action.getActionType(), action);
					context.startService(intent);
					return super.doInBackground(params);
				}
			};
			task.executeAsyncTask(new Void[0]);

			// 結果受信待機
			try {
				// The calling thread blocks here; ret is false on timeout. Calling this on the UI
				// thread freezes it for up to 30 seconds.
				boolean ret = signal.await(30, TimeUnit.SECONDS);
				Logcat.log(TAG, CLASS_NAME + "$Accesser", "start",
						"signal is :" + ret);
			} catch (InterruptedException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "Accesser", "start", "", e);
			}
			// The receiver is unregistered after a signal, a timeout or an interrupt alike.
			notifier.unregisterReceiver(context);
		}
	}

}
