/*
 * Collects small app-wide helpers: a blocking or background sleep, opening a URL or another app,
 * starting activities with one optional extra, and showing toasts. It also formats epoch
 * milliseconds as a local date string and reads an asset text file into one string. Failures to
 * start an outside activity are logged through Logcat.stackTrace and shown as a toast instead of
 * being thrown.
 */
package net.zalreria.takenoko.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Calendar;

import net.zalreria.takenoko.R;

/**
 * アプリケーション内で発生する処理のうちで、対象箇所が1クラスの場合、このクラスが引き受ける。
 */
public class Utility {
	private static final String TAG = Logcat.PKG + ".util"; // パス
	private static final String CLASS_NAME = "Utility"; // コンポーネント名

	public interface SleepListener{
		public void onPostExecute();
	}

	/** 指定ミリ秒待機する。*/
	public static void sleepTimer(int sleep){
		try{
			Logcat.log(TAG, CLASS_NAME, "sleepTimer", "待機:" + sleep + "s");
			// sleep is in milliseconds; an interrupt is logged and swallowed, so the method
			// returns early without rethrowing.
			Thread.sleep(sleep);
		} catch(InterruptedException e){
			Logcat.stackTrace(TAG, CLASS_NAME, "sleepTimer", "", e);
	    }
	}

	/** バックグラウンドで指定ミリ秒待機し、完了後にリスナーを呼び出す。*/
	public static void sleepTimer(final int sleep, final SleepListener listener){
		// doInBackground blocks through the synchronous sleepTimer, and onPostExecute then calls
		// the listener, which must be non-null.
		AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params){
				Utility.sleepTimer(sleep);
				return super.doInBackground(params);
			}

			@Override
			protected void onPostExecute(Void result){
				// The listener is called before the superclass's onPostExecute runs.
				listener.onPostExecute();
				super.onPostExecute(result);
			}
		};
		task.executeAsyncTask();
	}

	/**
	 * ブラウザが無い場合、エラーメッセージを表示します
	 * @param packagecontext
	 * @param url
	 */
	public static void openBrowser(Context packagecontext, String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		try{
			intent.setData(uri);
			// startActivity throws ActivityNotFoundException when nothing handles ACTION_VIEW for
			// this URI; that case becomes the browser-not-found toast.
			packagecontext.startActivity(intent);
		}catch(ActivityNotFoundException e){
			Logcat.stackTrace(TAG, CLASS_NAME, "openBrowser", "", e);
			// ブラウザを立ち上げられないことを通知
			Utility.showToast(packagecontext, R.string.error_browser_not_found);
		}
	}

	/**
	 * すんなり切り替えできるようにお手伝いします。
	 * @param act 呼び出し元のActivity
	 * @param hookCls 起動先Activityのクラス
	 * @param key enumなど識別用キー
	 * @param value enumなど識別用ID
	 */
	public static void startLocalActivity(Activity act, Class<?> hookCls, String key, Serializable value){
		Intent intent = new Intent(act, hookCls);
		// The extra is added only when key is non-null, so the two-argument overload starts the
		// activity with no extras.
		if(key != null){
			intent.putExtra(key, value);
		}
		act.startActivity(intent);
	}

	/**
	 * 値を渡さずにActivityを起動します
	 * @param act
	 * @param hookCls
	 */
	public static void startLocalActivity(Activity act, Class<?> hookCls){
		startLocalActivity(act, hookCls, null, null);
	}

	/**
	 * メッセージを表示するお手伝い
	 * @param context
	 * @param msg_id
	 */
	public static void showToast(Context context, int msg_id){
		Utility.showToast(context , context.getResources().getString(msg_id));
	}

	public static void showToast(Context context, String msg){
	    // Always uses LENGTH_LONG; openEvernoteApp shows its own toast with LENGTH_SHORT.
	    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static String getUnixTimeToStr(long unixtime){
        //指定日時計算
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone and locale, so the same millis format
        // differently on devices set to other zones.
        cal.setTimeInMillis(unixtime);

        // Calendar.MONTH starts at 0, hence the +1; the hour is not padded, so hour 9, minute 5
        // prints as "9:05".
        return String.format(
        		"%04d/%02d/%02d %d:%02d",
        		cal.get(Calendar.YEAR),
        		cal.get(Calendar.MONTH) + 1,
        		cal.get(Calendar.DAY_OF_MONTH),
        		cal.get(Calendar.HOUR_OF_DAY),
        		cal.get(Calendar.MINUTE));
	}

	public static String loadLocalTextFile(AssetManager assets, String textpath) throws IOException{
		// textpath is relative to the assets folder; assets.open throws IOException if it does not
		// exist.
		InputStream in = assets.open(textpath);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringBuilder strs = new StringBuilder();
		String str;
		// readLine drops line breaks and none are added back, so lines "a" and "b" come back as
		// "ab".
		while((str = br.readLine()) != null){
			strs.append(str);
		}
		br.close();
		return strs.toString();
	}

	private static final String ACTION_VIEW_NOTE = "com.evernote.action.VIEW_NOTE";
	private static final String EXTRA_NOTE_GUID = "NOTE_GUID";

	/**
	 * エバーノートのアプリ側を起動させます。
	 * @param guid ノートのGUID
	 * @param msg_id 起動できない場合のエラーメッセージID
	 */
	public static void openEvernoteApp(Context context, String guid, int msg_id){
		// Builds an implicit intent with only the action and the GUID extra, so any activity
		// registered for that action can handle it.
		Intent intent = new Intent();
		intent.setAction(ACTION_VIEW_NOTE);
		intent.putExtra(EXTRA_NOTE_GUID, guid);
		try{
			context.startActivity(intent);
		}catch(android.content.ActivityNotFoundException e){
			Logcat.stackTrace(TAG, CLASS_NAME, "openEvernoteApp", "ActivityNotFoundException", e);
			// エバーノートを起動できない場合
			String msg = context.getResources().getString(msg_id);
	    	Toast.makeText(
	    			context,
	    			msg,
	    			Toast.LENGTH_SHORT).show();
		}
	}
}
