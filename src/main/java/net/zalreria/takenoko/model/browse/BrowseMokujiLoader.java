/*
 * Loads one note in an AsyncTaskEx and reports to a Listener in two steps. requestNote picks the
 * MOKUJI or PAGE slot, and loadNote resets it and runs a Loader, which fetches the note through
 * NoteAPI, converts it with ENMLConverter and writes the title, content and a result code into the
 * slot. The first status goes to onSimpleLoad. After a complete load whose converter reports large
 * images, those images are downloaded into the private imageDir and the content is replaced before
 * onCompleteLoad runs. Callers read results from the live slots that getMokujiData and getPageData
 * return.
 */
package net.zalreria.takenoko.model.browse;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.io.File;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.dao.evernote.ENMLConverter;
import net.zalreria.takenoko.dao.evernote.NoteAPI;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.BaseTask;
import net.zalreria.takenoko.model.ENAuth;
import net.zalreria.takenoko.model.ResourceData;
import net.zalreria.takenoko.util.AsyncTaskEx;
import net.zalreria.takenoko.util.Logcat;

/**
 * ノートの読み込みを別スレッドで行うクラス
 * 処理結果を(Activityなどの)リスナーにて受け取る
 */
public class BrowseMokujiLoader extends BaseEN {
	private static final String TAG = "net.zalreria.takenoko.model.browse";
	private static final String CLASS_NAME = "BrowseMokujiLoader";

	public enum Data {
		MOKUJI, PAGE;
	}

	/* コールバック I/F */
	public static interface Listener {
		void onSimpleLoad(ResourceData.Status status);
		void onCompleteLoad(String guid, ResourceData.Status status);
	}

	/* 内部保持 Load結果 格納クラス */
	public static class NoteData {
		public String guid = null;
		public String title = null;
		public String content = null;
		/**
		 * Reset to OK at the start of every execute and overwritten by the error handlers.
		 */
		public AppDef.Code result = AppDef.Code.OK;
		/**
		 * False from loadNote until onPostExecute, which sets it just before calling
		 * onCompleteLoad.
		 */
		public boolean isFinished = false;
	}

	/* Loadデータ 退避領域 */
	NoteData mokujiData = new NoteData();
	/**
	 * Each kind reuses its single slot, so a new request of that kind overwrites the fields filled
	 * by the previous one.
	 */
	NoteData pageData = new NoteData();

	/** 目次ノートのLoad結果(コピーではなく保持しているもの) */
	public NoteData getMokujiData() {
		return mokujiData;
	}

	/** ページノートのLoad結果(コピーではなく保持しているもの) */
	public NoteData getPageData() {
		return pageData;
	}

	/**
	 * kind must be non-null, because kind.name() and the switch dereference it.
	 */
	public void requestNote(Activity activity, Data kind, String guid, String title, Listener listener) {
		Logcat.log(kind.name() + ", guid:" + guid + ", name:" + title);

		final Context context = activity.getApplicationContext();
		final ApplicationData data = ApplicationData.getInstance(activity);

		switch (kind) {
		case MOKUJI:
			loadNote(context, data, mokujiData, guid, title, listener);
			break;

		case PAGE:
			loadNote(context, data, pageData, guid, title, listener);
			break;

		default:
			break;
		}
	}

	/**
	 * データ取得、イメージ ダウンロード、ENML変換処理呼び出し
	 */
	private void loadNote(final Context context, final ApplicationData data, final NoteData nd,
			final String guid, final String title, final Listener listener) {

		// Set before the task starts, because Loader.execute reads nd.guid and isFinished must
		// read false while the load runs.
		nd.guid = guid;
		nd.title = title;
		nd.isFinished = false;

		AsyncTaskEx<Void, ResourceData.Status, ResourceData.Status> task = new AsyncTaskEx<Void, ResourceData.Status, ResourceData.Status>() {

			@Override
			protected ResourceData.Status doInBackground(final Void... params) {
				// start is the ResourceData entry point. The status it leaves behind is read back
				// through getStatus.
				final Loader loader = new Loader(nd);
				loader.start(context, data);
				final ResourceData.Status loadStatus = loader.getStatus();
				// Sent before any image download, so the listener can show the converted content
				// early.
				publishProgress(loadStatus); // 途中の状況を通知

				// Stays null unless a large-image download ran. onPostExecute turns null into
				// COMPLETE, so the fetch outcome itself travels in this progress value and in
				// nd.result.
				ResourceData.Status status = null;
				// 途中の状況を通知可能として、完了はLoader終了時に一括で行う
				if (ResourceData.Status.COMPLETE == loadStatus) {
					if (loader.isLargeImage()) {
						// Context.getDir returns the app-private directory under this name and
						// creates it when it is absent.
						final File imageDir = new ContextWrapper(context.getApplicationContext())
								.getDir("imageDir", Context.MODE_PRIVATE);

						loader.downloadLargeImages(imageDir);

						Logcat.log();
						// 変換後の状態を改めて取得する
						status = loader.getStatus();
					}
				}
				return status;
			};

			@Override
			protected void onProgressUpdate(ResourceData.Status... result) {
				super.onProgressUpdate(result);
				// A null status reaches the listener as FAILED.
				if (result[0] == null) {
					listener.onSimpleLoad(ResourceData.Status.FAILED);

				} else {
					listener.onSimpleLoad(result[0]);
				}
			}

			@Override
			protected void onPostExecute(ResourceData.Status result) {
				Logcat.log();
				// Set before the callback so the listener already sees the slot as finished.
				nd.isFinished = true;

				if (result == null) {
					listener.onCompleteLoad(guid, ResourceData.Status.COMPLETE);

				} else {
					listener.onCompleteLoad(guid, result);
				}
			}
		};
		// データ取得と変換、引き続いての画像ファイル DL
		task.executeAsyncTask();

	}

	private static class Loader extends ResourceData {
		/**
		 * One converter per Loader, so isLargeImage and downloadLargeImages work on the state left
		 * by this note's conversion.
		 */
		final ENMLConverter converter = new ENMLConverter();
		final NoteData nd;

		public Loader(NoteData nd) {
			super("BrowseMokujiLoader-Loader");
			this.nd = nd;
		}

		ResourceData.Status getStatus() {
			return status;
		}

		boolean isLargeImage() {
			return converter.isLargeImage();
		}

		public void downloadLargeImages(final File imageDir) {
			// nd.content is replaced by the text the converter returns after downloading into
			// imageDir.
			nd.content = converter.downloadLargeImages(imageDir, nd.content);
		}

		@Override
		public BaseTask.ExceptionType getExpType() {
			return null;
		}

		@Override
		public int getSleepTime() {
			return 0;
		}

		@Override
		public BaseTask.NextTaskType getNextTaskType() {
			return null;
		}

		@Override
		protected ResourceData.Status execute(final Context context, final ApplicationData data) {
			Logcat.log(TAG, CLASS_NAME + "$Loader", "execute", "start");
			// Defaults to FAILED. It becomes COMPLETE only when conversion yields content, or
			// AUTHEXPIRED or RATE_LIMIT_REACHED for those errors; for example,
			// EDAMNotFoundException returns FAILED with EDAM_NOTFOUND_EXCEPTION.
			ResourceData.Status status = ResourceData.Status.FAILED;
			nd.result = AppDef.Code.OK;

			final NoteAPI api = new NoteAPI();
			try {
				api.load(data.enauth, nd.guid, false);
				final Note note = api.getNote();
				// The converter receives the auth token and the user's shard id along with the
				// note.
				final String content = converter.convert(
						note, data.enauth.getAuthToken(), data.user.getUserData().shardId);

				nd.title = note.getTitle();
				// A null conversion keeps status FAILED while nd.result stays OK and nd.content
				// keeps its earlier value.
				if (content != null) {
					nd.content = content;
					status = ResourceData.Status.COMPLETE;
				}
				Logcat.log(TAG, CLASS_NAME + "$Loader", "execute", "complete");

			} catch (final TTransportException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$Loader", "execute", "TTransportException", e);
				nd.result = AppDef.Code.T_TRANSPORT_EXCEPTION;

			} catch (final EDAMUserException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$Loader", "execute", "EDAMUserException", e);
				nd.result = AppDef.getResultCode(e.getErrorCode());
				// Expired authentication also logs the user out, and replaces the mapped result
				// code with the auth-expired code.
				if (ENAuth.isAuthExpired(e.getErrorCode())) {
					data.enauth.logout(context);
					status = ResourceData.Status.AUTHEXPIRED;
					nd.result= AppDef.Code.EDAM_USER_EXCEPTION_AUTH_EXPIRED;
				}

			} catch (final EDAMSystemException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$Loader", "execute", "EDAMSystemException", e);
				nd.result = AppDef.Code.EDAM_SYSTEM_EXCEPTION;
				if (ENAuth.isRateLimitReached(e.getErrorCode())) {
					status = ResourceData.Status.RATE_LIMIT_REACHED;
					nd.result= AppDef.Code.RATE_LIMIT_REACHED;
				}

			} catch (final EDAMNotFoundException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$Loader", "execute", "EDAMNotFoundException", e);
				nd.result = AppDef.Code.EDAM_NOTFOUND_EXCEPTION;

			} catch (final TException e) {
				Logcat.stackTrace(TAG, CLASS_NAME + "$Loader", "execute", "TException", e);
				nd.result = AppDef.Code.T_EXCEPTION;
			}

			return status;
		}
	}
}
