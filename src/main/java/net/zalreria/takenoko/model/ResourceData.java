/*
 * Runs one loading step and publishes its outcome to anyone waiting on it. A subclass supplies
 * execute(). start() stores the Status it returns, replaces it with AUTHEXPIRED when the login
 * check fails, and then broadcasts through the MessageNotifier built from target.
 * setLoadListener() lets callers wait: each call puts a one-shot CountDownLatch in the shared
 * requests list, and the notifier's receiver releases every latch at once. The listener is then
 * told the status as it stands at that moment, so the value left by start() is what listeners see.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.MessageNotifier;

/**
 * ResourceData 基本データの読み込みの処理を行う。
 *
 * 処理が完了しているか否かを外部から確認できるようにするためにEnumを用いて現在の処理状態
 * を管理する。完了時にはメッセージを送出し、完了を待っている側に通知する。
 *
 */
public abstract class ResourceData implements BaseTask {
	// クラス名
	private static final String	CLASS_NAME	= "ResourceData";
	// ログタグ
	private static final String	TAG			= "net.zalreria.takenoko.model";

	// リソース読み込み処理状態
	public static enum Status {
		IDLE, 					// 待機
		LOADING, 				// データ読み込み中
		FAILED, 				// 読み込み失敗
		AUTHEXPIRED, 			// 認証切れ
		RATE_LIMIT_REACHED, 	// 帯域制限に達した
		COMPLETE				// データ読み込み完了
	}
	// 処理状態
	protected Status	status	= Status.IDLE;

	// Receiverの登録解除設定
	private boolean		isAvailable = true;

	/**
	 * 処理完了待ちをしているリクエストのシグナルをIDごとに保持する
	 */
	private static class DataSet extends ListDataSet<CountDownLatch> {
		/**
		 * Both lists are synchronized wrappers because waiters add and remove their latches while
		 * the receiver callback reads them.
		 */
		public void init() {
			keys = Collections.synchronizedList(new ArrayList<String>());
			list = Collections.synchronizedList(new ArrayList<CountDownLatch>());
		}
	}
	// 受信完了待機中のリクエストのリスト
	private DataSet requests;

	// 処理レベルのnameタグ、通知や待機IDに利用する。
	private final String			target;
	// Notificationの受領や通知をまとめたクラス
	private final MessageNotifier	notifier;

	/**
	 * @param target 処理概要
	 */
	public ResourceData(String target) {
		// 各定義に応じたEnumの文字列をnameタグに登録する
		this.target = target;
		// リクエストリストを初期化する
		this.requests = new DataSet();
		this.requests.init();
		// MessageNotifierのインスタンスを生成
		this.notifier = new MessageNotifier(target);
	}

	/**
	 * 実処理を起動する
	 *
	 * @param context
	 * @param data
	 */
	public void start(Context context, ApplicationData data) {
		// 処理開始ログ
		Logcat.log(TAG, CLASS_NAME, "start", "task name:" + target + " start");
		// 処理を実行
		status = execute(context, data);
		// ログインが有効か否かを確認する
		if (!data.enauth.isLoggedIN(context)) {
			// This runs after execute(), so an expired login overrides whatever the subclass
			// returned, even COMPLETE.
			status = Status.AUTHEXPIRED;
		}
		// dataの読み込みが終了したことを通知する
		notifier.send(context);
		// 終了ログ
		Logcat.log(TAG, CLASS_NAME, "start", "task name:" + target + " end status:" + status.name());
	}

	/**
	 * ステータスを表示する
	 */
	public void dispStatus() {
		Logcat.log(TAG, CLASS_NAME, "dispStatus", "task name:" + target + " status:" + status.name());
	}

	/**
	 * 読み込み処理が終了しているか否か
	 *
	 * @return 完了・失敗・認証切れのいずれかであればtrue
	 */
	public boolean isLoaded() {
		// RATE_LIMIT_REACHED, IDLE and LOADING count as not loaded, so setLoadListener waits on
		// them instead of reporting at once.
		return (Status.COMPLETE == status || Status.FAILED == status || Status.AUTHEXPIRED == status);
	}

	@Override
	public boolean isComplete() {
		return (Status.COMPLETE == status);
	}

	@Override
	public void reset() {
		status = Status.IDLE;
	}

	@Override
	public void clearErrorStatus() {
		// Only a finished load survives; FAILED, AUTHEXPIRED, RATE_LIMIT_REACHED and LOADING all
		// return to IDLE so the step can run again.
		if (Status.COMPLETE != status) {
			status = Status.IDLE;
		}
	}

	/**
	 * 待機時間の取得
	 *
	 * @return 秒単位のWAIT時間
	 */
	protected int getWaitSecond() {
		// This is the upper bound for each waiter in setLoadListener; when it passes, the listener
		// is called with whatever status is current.
		return 30;
	}

	/**
	 * 受信Receiverの解除をする
	 * @param context
	 */
	public void unregisterReceiver(Context context) {
		// The flag is cleared first so later waiters skip registering a new receiver and can only
		// be released by their timeout.
		isAvailable = false;
		notifier.unregisterReceiver(context);
	}

	/**
	 * 実行が終了したか否かを外部から確認するためのインタフェース
	 *
	 */
	public interface LoadListener {
		public abstract void onLoaded(Status status);
	}

	/**
	 * リソース読み込みの完了待ち。別スレッドで完了を待機し、終了後にlistenerへ通知する
	 *
	 * @param context Context
	 * @param listener 完了待ちのインスタンス
	 */
	public void setLoadListener(final Context context, final LoadListener listener) {
		// 別スレッドで実行
		AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// ResourceDataの読み込みが処理されていない時
				if (!isLoaded()) {
					Logcat.log(TAG, CLASS_NAME + "$1", "doInBackground", "実行待機:" + target);
					// Load完了を待機
					waitLoadedMessage(context);
				} else {
					Logcat.log(TAG, CLASS_NAME + "$1", "doInBackground", "実行済み:" + target);
				}
				return super.doInBackground(params);
			}

			/**
			 * 処理完了をNotificationで受け取る。このCountDownLatchはListとして待機中リクエストをまとめている
			 *
			 * @param context
			 */
			private void waitLoadedMessage(Context context) {
			    // 指定した回数カウントダウンを行うのがCountDownLatch。
				// カウントダウンが 0 になるまで待つのが await。
				// 1 回カウントダウンを行う間に、await で待っているスレッドすべてのブロックが解除される。
				CountDownLatch signal = new CountDownLatch(1);
				// Example: target "tags" with two latches already pending gives the ID "tags2";
				// the ID is the key used to remove this latch afterwards.
				StringBuilder buf = new StringBuilder();
				// targetの文字列と待機中リクエストの数を加算したID
				buf.append(target);
				buf.append(requests.size());
				String id = buf.toString();

				// 登録
				requests.put(id, signal);

				// A single receiver serves all waiters and is registered only while isAvailable
				// holds; later waiters are released through the latches in the requests list.
				Logcat.log(TAG, CLASS_NAME + "$1", "waitLoadedMessage", "待機ID:" + id);

				// MessageNotifierが未登録の場合のみ登録する
				if (!notifier.isRegister() && isAvailable) {
					// 読み込み完了のNotification受信
					notifier.register(context, new MessageNotifier.ReceiveListener() {
						// The loop runs over a copy of the list, so waiters removing their own
						// latch after waking do not disturb it; one broadcast releases all pending
						// waits.
						@Override
						public void onReceive() {
							// 登録されている全てのシグナルを解除する(待機中のリクエストに通知する)
							for (CountDownLatch signal : new ArrayList<CountDownLatch>(requests.getList())) {
								// 一つずつ実行待機を解除
								signal.countDown();
							}
						}
					});
				}

				// await returns true when the receiver counted down and false after
				// getWaitSecond() seconds; in both cases the latch is removed and the method
				// returns.
				try {
					// タイムアウトまで待機
					boolean ret = signal.await(getWaitSecond(), TimeUnit.SECONDS);
					// シグナルを外す
					requests.remove(id);

					String str = (ret) ? "" : ":タイムアウト";
					Logcat.log(TAG, CLASS_NAME + "$1", "waitLoadedMessage", "実行待機から復帰:" + target + str + " ret:"
							+ ret);
				} catch (InterruptedException e) {
					// On interruption the exception is only logged and waitLoadedMessage returns
					// normally.
					Logcat.stackTrace(TAG, CLASS_NAME + "$1", "waitLoadedMessage",
							"await InterruptedException", e);
				}
			}

			// Reports status as read now, so after a timeout the listener may receive IDLE or
			// LOADING rather than a finished state.
			@Override
			protected void onPostExecute(Void result) {
				// コンテンツの読み込み完了を通達
				listener.onLoaded(status);
				super.onPostExecute(result);
			}

		};
		// 実行
		task.executeAsyncTask();
	}

	@Override
	public String toString() {
		return target;
	}

	/**
	 * 処理を実行する
	 *
	 * @param context
	 * @param data
	 * @return 処理結果の状態
	 */
	protected abstract Status execute(Context context, ApplicationData data);
}
