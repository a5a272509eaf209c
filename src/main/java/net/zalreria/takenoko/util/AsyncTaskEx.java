/*
 * Runs doInBackground on a shared cached thread pool as soon as executeAsyncTask is called, then
 * posts onPostExecute with its result to the main looper; publishProgress posts onProgressUpdate
 * there as well. All posts for a task go through one main-thread Handler, so progress published
 * before doInBackground returns arrives before the result.
 */
package net.zalreria.takenoko.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 非同期タスク。AsyncTaskを継承せずに包む(AsyncTask.Statusが呼び出し側のStatusを隠してしまうため)。
 * doInBackgroundはスレッドプールで即時に実行し、onProgressUpdate、onPostExecuteはメインスレッドで呼ぶ。
 * タスクの中で別のタスクの完了を待つものがあるので、直列には実行しない。
 */
public class AsyncTaskEx<Params, Progress, Result> {
	private static final String TAG = "net.zalreria.takenoko.util";
	private static final String CLASS_NAME = "AsyncTaskEx";

	/** 上限なしのスレッドプール(キューで待たせない) */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/** 結果の通知先(ワーカースレッドから起動されてもメインスレッドに戻す) */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** ワーカースレッドで実行する処理 */
	protected Result doInBackground(Params... params) {
		return null;
	}

	/** メインスレッドで、doInBackgroundの戻り値を受け取る */
	protected void onPostExecute(Result result) {
	}

	/** メインスレッドで、publishProgressの値を受け取る */
	protected void onProgressUpdate(Progress... values) {
	}

	/** 途中経過をメインスレッドのonProgressUpdateへ通知する */
	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	/** タスクを実行する。 */
	@SafeVarargs
	public final void executeAsyncTask(final Params... params) {
		Logcat.log(TAG, CLASS_NAME, "executeAsyncTask");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, the worker's run ends and onPostExecute is never
				// posted.
				final Result result = doInBackground(params);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
